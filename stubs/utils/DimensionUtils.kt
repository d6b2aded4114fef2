// Stand-in for the PDF SDK's dimension helpers: dp to pixels.
package utils

import android.content.Context

object DimensionUtils {
    @JvmStatic
    fun a(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
