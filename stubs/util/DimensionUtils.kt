// Stand-in for the PDF SDK's dimension helpers: dp to pixels.
package util

import android.content.Context

object DimensionUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
