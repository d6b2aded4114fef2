package annotation.zorder

import android.view.View
import com.pspdfkit.annotations.Annotation

/**
 * The editing side of a page view: redraws the page when an edit changes one of its annotations.
 */
internal class AnnotationPageEditor(
    private val pageView: View,
    private val pageIndex: Int,
    val annotationEditingController: AnnotationEditingController
) {
    fun refreshAnnotation(annotation: Annotation) {
        if (annotation.pageIndex == pageIndex) pageView.invalidate()
    }
}
