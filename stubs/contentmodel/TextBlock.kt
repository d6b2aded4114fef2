// Stand-in for the PDF SDK's content-editing model: a text block of lines of styled runs, with a selection.
package contentmodel

import android.graphics.RectF
import java.util.UUID

class TextRun(var text: String, var style: StyleInfo)

class TextLine(val runs: MutableList<TextRun>)

class TextLines(val all: List<TextLine>)

class TextFrame(val pageRect: RectF)

class EditState(val frame: TextFrame, val lines: TextLines) {
    var selection: IntRange = 0 until 0
    /** The style of the selection, as last read. */
    var selectionStyle = StyleInfo()
    /** The style that typed text takes, when one is set at the cursor. */
    var typingStyle: StyleInfo? = null

    fun runs(): List<TextRun> = lines.all.flatMap { it.runs }

    fun text(): String = runs().joinToString("") { it.text }

    /** The selection, when it is not empty. */
    fun selectionOrNull(): IntRange? = selection.takeUnless { it.isEmpty() }

    fun applyChange(change: TextChange) {
        typingStyle = change.style.over(StyleInfo(faceName = change.faceName, fontSize = change.fontSize))
    }

    /** The style shared by the runs in [range]; for a cursor, the style of the character before it. */
    fun styleAt(range: IntRange): StyleInfo {
        val chars = if (range.isEmpty()) maxOf(range.first - 1, 0)..maxOf(range.first - 1, 0) else range
        var pos = 0
        var style: StyleInfo? = null
        for (run in runs()) {
            if (pos <= chars.last && pos + run.text.length > chars.first) style = style?.common(run.style) ?: run.style
            pos += run.text.length
        }
        return style ?: runs().lastOrNull()?.style ?: StyleInfo()
    }

    /** Lays [style] over the runs in [range]. */
    fun restyle(range: IntRange, style: StyleInfo) {
        split(range.first)
        split(range.last + 1)
        var pos = 0
        for (run in runs()) {
            if (pos in range) run.style = style.over(run.style)
            pos += run.text.length
        }
    }

    /** Replaces the text from [start] to [end] with [text], in the typing style when one is set. */
    fun replace(start: Int, end: Int, text: String) {
        val style = typingStyle?.over(styleAt(start until start)) ?: styleAt(start until start)
        split(start)
        split(end)
        var pos = 0
        var at: Pair<TextLine, Int>? = null
        for (line in lines.all) {
            val runs = line.runs.listIterator()
            while (runs.hasNext()) {
                val run = runs.next()
                if (pos == start && at == null) at = line to runs.previousIndex()
                if (pos >= start && pos < end) runs.remove()
                pos += run.text.length
            }
        }
        val (line, index) = at ?: (lines.all.last() to lines.all.last().runs.size)
        if (text.isNotEmpty()) line.runs.add(minOf(index, line.runs.size), TextRun(text, style))
    }

    /** Splits the run that spans [offset], so that a run starts there. */
    private fun split(offset: Int) {
        var pos = 0
        for (line in lines.all) {
            val runs = line.runs.listIterator()
            while (runs.hasNext()) {
                val run = runs.next()
                if (offset > pos && offset < pos + run.text.length) {
                    runs.add(TextRun(run.text.substring(offset - pos), run.style))
                    run.text = run.text.substring(0, offset - pos)
                    return
                }
                pos += run.text.length
            }
        }
    }
}

class TextBlock(val id: UUID, pageRect: RectF, lines: List<List<TextRun>>) {
    val editState = EditState(TextFrame(pageRect), TextLines(lines.map { TextLine(it.toMutableList()) }))

    /** The selection, kept with each change. */
    fun selection(): IntRange = editState.selection

    /** The line that holds the character at [offset]. */
    fun lineAt(offset: Int): Int {
        var end = 0
        editState.lines.all.forEachIndexed { i, line ->
            end += line.runs.sumOf { it.text.length }
            if (offset < end) return i
        }
        return editState.lines.all.size - 1
    }

    fun setSelectionStyle(style: StyleInfo) {
        editState.selectionStyle = style
    }

    /** The style to show for [style] at the selection: the typing style laid over it. */
    fun withTypingStyle(style: StyleInfo): StyleInfo = editState.typingStyle?.over(style) ?: style

    /** The selection's style changed by [style]. */
    fun selectionStyleWith(style: StyleInfo): StyleInfo = style.over(editState.selectionStyle)

    fun activeStyle(): StyleInfo = withTypingStyle(editState.selectionStyle)
}
