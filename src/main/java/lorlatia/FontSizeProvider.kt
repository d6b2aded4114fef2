package lorlatia

import android.content.Context

/**
 * The font sizes, in points, offered for a text block.
 */
internal class FontSizeProvider(@Suppress("UNUSED_PARAMETER") context: Context) : () -> List<Int> {
    override fun invoke(): List<Int> = listOf(6, 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 64, 72)
}
