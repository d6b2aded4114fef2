package annotation.zorder

import com.pspdfkit.annotations.Annotation

/**
 * Keeps the page that the document shows for an edit, and the z-order edits made, for undo.
 */
internal class AnnotationEditingController {
    var shownPageIndex = -1
        private set
    val zIndexEdits = mutableListOf<ZIndexEdit>()

    fun showEditedAnnotationPositionOnThePage(pageIndex: Int) {
        shownPageIndex = pageIndex
    }

    fun recordAnnotationZIndexEdit(annotation: Annotation, oldZIndex: Int, newZIndex: Int) {
        zIndexEdits.add(ZIndexEdit(annotation, oldZIndex, newZIndex))
    }

    data class ZIndexEdit(val annotation: Annotation, val oldZIndex: Int, val newZIndex: Int)
}
