// Stand-in for the PDF SDK's handler of text edits: keeps the style and selection that the editing view last reported.
package texthandling

import contentmodel.StyleInfo
import contentmodel.TextBlock
import lorlatia.EditListener

open class TextChangeHandler : EditListener {
    var activeStyle: StyleInfo? = null
        private set
    var selection: IntRange? = null
        private set
    var editedBlock: TextBlock? = null
        private set

    /** The style at the selection of [block]; [changed] when it differs from the one reported before. */
    open fun onSelectionStyle(block: TextBlock, style: StyleInfo, selectionStart: Int, selectionEnd: Int, changed: Boolean) {
        activeStyle = style
        selection = selectionStart until selectionEnd
    }

    /** [block] now reads as [edited]. */
    open fun onTextBlockEdited(block: TextBlock, edited: TextBlock, typed: Boolean) {
        editedBlock = edited
    }
}
