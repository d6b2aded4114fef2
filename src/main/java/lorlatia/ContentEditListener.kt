package lorlatia

import android.graphics.RectF

/**
 * A view that edits content on a page.
 */
interface ContentEditListener {
    /** The box being edited, in page coordinates. */
    fun getBoundingBox(): RectF
}
