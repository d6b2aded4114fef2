// Stand-in for the PDF SDK's content-editing mode handler: reads and sets the style of a text block's selection.
package com.pspdfkit.internal.specialMode.handler

import contentmodel.StyleInfo
import contentmodel.TextBlock
import specialmode.SpecialModeEditor

class ContentEditingSpecialModeHandler : SpecialModeEditor {
    /** Selects [start] to [end] in [block]; gives the selection's style. Moving the cursor drops a typing style. */
    fun b(block: TextBlock, start: Int, end: Int): EditResult<StyleInfo> {
        val range = minOf(start, end) until maxOf(start, end)
        if (range.first != block.c.selection.first || range.last != block.c.selection.last) {
            block.c.selection = range
            block.c.typingStyle = null
        }
        return EditResult(block.c.styleAt(range))
    }

    /** Lays [style] over the selection of [block]; gives the block. */
    fun a(block: TextBlock, style: StyleInfo): EditResult<TextBlock> {
        block.c.restyle(block.c.selection, style)
        return EditResult(block)
    }
}

class EditResult<T>(private val value: T) {
    fun a(): T = value
}
