package lorlatia

import contentmodel.TextBlock

/**
 * Heights of a text block's lines in view pixels at the page's scale. The view caches the line
 * metrics in [d] and the block's height in [c].
 */
internal class TextMetrics(private val textBlock: TextBlock, private var scale: Float) {
    var c: Float = 0f
    var d: List<LineMetrics> = emptyList()

    /** The block's height: its lines' heights added up. */
    fun a(): Float = d.sumOf { it.c.toDouble() }.toFloat()

    /** Each line's height: its largest font size, scaled. */
    fun b(): List<LineMetrics> =
        textBlock.c.f.a.map { line -> LineMetrics(line.a.maxOfOrNull { it.style.fontSize ?: 0f }?.times(scale) ?: 0f) }

    fun b(line: Int): LineMetrics = d[line]

    /** Rescales the cached metrics. */
    fun a(scale: Float) {
        this.scale = scale
        d = b()
        c = a()
    }
}

/** A line's height [c] in view pixels. */
internal class LineMetrics(val c: Float)
