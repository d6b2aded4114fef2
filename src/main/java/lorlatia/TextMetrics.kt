package lorlatia

import contentmodel.TextBlock

/**
 * Heights of a text block's lines in view pixels at the page's scale. The view caches the line
 * metrics in [lines] and the block's height in [height].
 */
internal class TextMetrics(private val textBlock: TextBlock, private var scale: Float) {
    var height: Float = 0f
    var lines: List<LineMetrics> = emptyList()

    /** The block's height: its lines' heights added up. */
    fun measureHeight(): Float = lines.sumOf { it.height.toDouble() }.toFloat()

    /** Each line's height: its largest font size, scaled. */
    fun measureLines(): List<LineMetrics> =
        textBlock.editState.lines.all.map { line -> LineMetrics(line.runs.maxOfOrNull { it.style.fontSize ?: 0f }?.times(scale) ?: 0f) }

    fun line(index: Int): LineMetrics = lines[index]

    /** Rescales the cached metrics. */
    fun rescale(scale: Float) {
        this.scale = scale
        lines = measureLines()
        height = measureHeight()
    }
}

/** A line's [height] in view pixels. */
internal class LineMetrics(val height: Float)
