// Stand-in for the PDF SDK's editing text view on a page: an AppCompat EditText that watches its own text.
package editing

import android.content.Context
import android.graphics.Matrix
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText

open class EditTextBase(context: Context) : AppCompatEditText(context), TextWatcher {
    init {
        addTextChangedListener(this)
    }

    /** The page was zoomed or moved. */
    open fun onPageMatrixChanged(pageScaleFactor: Float, pdfToViewMatrix: Matrix) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) =
        super<AppCompatEditText>.onTextChanged(text, start, lengthBefore, lengthAfter)

    override fun afterTextChanged(s: Editable?) = Unit
}
