/*
 * Watches a completable z-order change of one annotation: subscribing shows the annotation's page
 * in the editor, completion refreshes it and records the edit, and an error is only logged, so no
 * edit is recorded.
 */
package annotation.zorder

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationProvider
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.disposables.Disposable

internal class AnnotationZOrderObserver(private val editingController: AnnotationPageEditor, private val annotation: Annotation, private val zIndex: Int,
                                        private val annotationProvider: AnnotationProvider) : CompletableObserver {

  override fun onSubscribe(d: Disposable) {
    editingController.annotationEditingController.showEditedAnnotationPositionOnThePage(annotation.pageIndex)
  }

  override fun onComplete() {
    editingController.refreshAnnotation(annotation)

    // The provider is read only after completion, so the second index is the one the reorder left
    // in place, paired with the requested zIndex.
    editingController.annotationEditingController.recordAnnotationZIndexEdit(annotation, zIndex, annotationProvider.getZIndex(annotation))
  }

  override fun onError(e: Throwable) {
    PdfLog.e("PSPDFKit.Annotations", "Annotation z-index reordering action could not be performed", e)
  }
}
