// Stand-in for the PDF SDK's content-editing model: a text block of lines of styled runs, with a selection.
package contentmodel

import android.graphics.RectF
import java.util.UUID

class TextRun(var d: String, var style: StyleInfo)

class TextLine(val a: MutableList<TextRun>)

class TextLines(val a: List<TextLine>)

class TextFrame(val pageRect: RectF)

class EditState(val a: TextFrame, val f: TextLines) {
    var selection: IntRange = 0 until 0
    /** The style of the selection, as last read. */
    var selectionStyle = StyleInfo()
    /** The style that typed text takes, when one is set at the cursor. */
    var typingStyle: StyleInfo? = null

    fun runs(): List<TextRun> = f.a.flatMap { it.a }

    fun b(): String = runs().joinToString("") { it.d }

    fun c(): StyleInfo = selectionStyle

    /** The selection, when it is not empty. */
    fun e(): IntRange? = selection.takeUnless { it.isEmpty() }

    fun a(change: TextChange) {
        typingStyle = change.style.over(StyleInfo(faceName = change.faceName, fontSize = change.fontSize))
    }

    /** The style shared by the runs in [range]; for a cursor, the style of the character before it. */
    fun styleAt(range: IntRange): StyleInfo {
        val chars = if (range.isEmpty()) maxOf(range.first - 1, 0)..maxOf(range.first - 1, 0) else range
        var pos = 0
        var style: StyleInfo? = null
        for (run in runs()) {
            if (pos <= chars.last && pos + run.d.length > chars.first) style = style?.common(run.style) ?: run.style
            pos += run.d.length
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
            pos += run.d.length
        }
    }

    /** Replaces the text from [start] to [end] with [text], in the typing style when one is set. */
    fun replace(start: Int, end: Int, text: String) {
        val style = typingStyle?.over(styleAt(start until start)) ?: styleAt(start until start)
        split(start)
        split(end)
        var pos = 0
        var at: Pair<TextLine, Int>? = null
        for (line in f.a) {
            val runs = line.a.listIterator()
            while (runs.hasNext()) {
                val run = runs.next()
                if (pos == start && at == null) at = line to runs.previousIndex()
                if (pos >= start && pos < end) runs.remove()
                pos += run.d.length
            }
        }
        val (line, index) = at ?: (f.a.last() to f.a.last().a.size)
        if (text.isNotEmpty()) line.a.add(minOf(index, line.a.size), TextRun(text, style))
    }

    /** Splits the run that spans [offset], so that a run starts there. */
    private fun split(offset: Int) {
        var pos = 0
        for (line in f.a) {
            val runs = line.a.listIterator()
            while (runs.hasNext()) {
                val run = runs.next()
                if (offset > pos && offset < pos + run.d.length) {
                    runs.add(TextRun(run.d.substring(offset - pos), run.style))
                    run.d = run.d.substring(0, offset - pos)
                    return
                }
                pos += run.d.length
            }
        }
    }
}

class TextBlock(private val id: UUID, pageRect: RectF, lines: List<List<TextRun>>) {
    val c = EditState(TextFrame(pageRect), TextLines(lines.map { TextLine(it.toMutableList()) }))

    fun a(): UUID = id

    fun j(): EditState = c

    /** The selection, kept with each change. */
    fun g(): IntRange = c.selection

    /** The line that holds the character at [offset]. */
    fun b(offset: Int): Int {
        var end = 0
        c.f.a.forEachIndexed { i, line ->
            end += line.a.sumOf { it.d.length }
            if (offset < end) return i
        }
        return c.f.a.size - 1
    }

    fun b(style: StyleInfo) {
        c.selectionStyle = style
    }

    /** The style to show for [style] at the selection: the typing style laid over it. */
    fun c(style: StyleInfo): StyleInfo = c.typingStyle?.over(style) ?: style

    /** The selection's style changed by [style]. */
    fun a(style: StyleInfo): StyleInfo = style.over(c.selectionStyle)

    fun f(): StyleInfo = c(c.selectionStyle)
}
