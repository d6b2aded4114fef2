package lorlatia

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Draws one run of a text block with the run's colour, size (at the page's scale), weight and slant.
 */
internal class ContentSpan(private val view: ContentEditView) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        updateMeasureState(paint)
        style()?.fontColor?.let { paint.color = it }
    }

    override fun updateMeasureState(paint: TextPaint) {
        val style = style() ?: return
        style.fontSize?.let { paint.textSize = it * view.getMatrixScale() }
        paint.isFakeBoldText = style.isBold == true
        paint.textSkewX = if (style.italic == true) -0.25f else 0f
    }

    private fun style() = view.text?.getSpanStart(this)?.takeIf { it >= 0 }?.let { view.textBlock.editState.styleAt(it..it) }
}
