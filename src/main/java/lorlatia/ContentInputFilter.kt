package lorlatia

import android.text.InputFilter
import android.text.Spanned
import changes.PendingChange
import changes.PendingStateFactory

/**
 * Carries each edit of the view's text into its text block and sets the edit as the view's pending
 * change, from the state saved before the key or menu action. Text that the view loads from the
 * block is not an edit.
 */
internal class ContentInputFilter(private val view: ContentEditView) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        if (dest !== view.text) return null
        val block = view.textBlock
        val before = view.getPendingState() ?: PendingStateFactory.create(block)
        block.editState.replace(dstart, dend, source.subSequence(start, end).toString())
        view.setPendingChange(PendingChange(view.pageIndex, view.textblockId, before, PendingStateFactory.create(block), block.selection()))
        view.clearPendingState()
        return null
    }
}
