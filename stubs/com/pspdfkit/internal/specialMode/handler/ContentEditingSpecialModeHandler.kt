// Stand-in for the PDF SDK's content-editing mode handler: reads and sets the style of a text block's selection.
package com.pspdfkit.internal.specialMode.handler

import contentmodel.StyleInfo
import contentmodel.TextBlock
import specialmode.SpecialModeEditor

class ContentEditingSpecialModeHandler : SpecialModeEditor {
    /** Selects [start] to [end] in [block]; gives the selection's style. Moving the cursor drops a typing style. */
    fun select(block: TextBlock, start: Int, end: Int): EditResult<StyleInfo> {
        val range = minOf(start, end) until maxOf(start, end)
        if (range.first != block.editState.selection.first || range.last != block.editState.selection.last) {
            block.editState.selection = range
            block.editState.typingStyle = null
        }
        return EditResult(block.editState.styleAt(range))
    }

    /** Lays [style] over the selection of [block]; gives the block. */
    fun applyStyle(block: TextBlock, style: StyleInfo): EditResult<TextBlock> {
        block.editState.restyle(block.editState.selection, style)
        return EditResult(block)
    }
}

class EditResult<T>(val value: T)
