/*
 * Shows one PDF text block as an editable Android text view in content-editing mode. reloadText
 * rebuilds the displayed text from the block's edit state, one span per run, and refreshes the
 * cached metrics and bounding box. onSelectionChanged asks the editor for the style at the
 * selection and reports it to the listener. Key presses and context-menu actions snapshot the
 * block into pendingState before they run, and a pending change set from outside is passed to the
 * style callback once the text has changed. The style setters all go through applyStyle.
 */
package lorlatia

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat
import contentmodel.StyleInfo
import contentmodel.TextBlock
import contentmodel.TextChange
import editing.EditTextBase
import com.pspdfkit.internal.specialMode.handler.ContentEditingSpecialModeHandler
import com.pspdfkit.utils.PdfLog
import history.StyleChangeListener
import changes.PendingChange
import changes.PendingState
import changes.PendingStateFactory
import util.DimensionUtils
import specialmode.SpecialModeEditor
import texthandling.TextChangeHandler
import java.util.UUID

/**
 * matrixScale starts from the constructor value and is replaced whenever onPageMatrixChanged runs.
 */
internal class ContentEditView(
    context: Context,
    editor: ContentEditingSpecialModeHandler,
    val pageIndex: Int,
    val textBlock: TextBlock,
    val listener: EditListener,
    private val styleCallback: StyleChangeListener?,
    private var matrixScale: Float
) : EditTextBase(context), ContentEditListener, OnReceiveContentListener {
    val editor: SpecialModeEditor = editor
    val textblockId: UUID = textBlock.id
    /**
     * Both paddings are converted from dp to pixels, 12 and 32, and are read only as the bounds in
     * updateRotation.
     */
    private val horizontalPadding = DimensionUtils.dpToPx(context, 12)
    private val verticalPadding = DimensionUtils.dpToPx(context, 32)
    /**
     * Set before a key press or menu action; other code reads it through getPendingState and
     * resets it with clearPendingState.
     */
    private var pendingState: PendingState? = null
    private var pendingChange: PendingChange? = null
    val textMetrics = TextMetrics(textBlock, matrixScale)
    private var lastStyleInfo: StyleInfo? = null
    private var boundingBox = RectF()

    init {
        // Registering these image MIME types routes pasted or keyboard-committed images to
        // onReceiveContent instead of inserting them.
        ViewCompat.setOnReceiveContentListener(this, arrayOf("image/*", "image/png", "image/gif", "image/jpeg"), this)
        refreshText()
        // The filter is installed after the first refreshText, so the initial setText is not
        // passed through ContentInputFilter.
        filters = arrayOf<InputFilter>(ContentInputFilter(this))
    }

    /**
     * Built by FontSizeProvider on first access and cached afterwards.
     */
    val availableFontSizes: List<Int> by lazy(FontSizeProvider(context))

    /**
     * Returns a copy so callers cannot change the cached box.
     */
    override fun getBoundingBox(): RectF = RectF(boundingBox)

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Stops the keyboard from switching to a fullscreen extract editor, so editing stays in
        // place on the page.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        return super.onCreateInputConnection(outAttrs)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Snapshot the text block before the key event changes it.
        pendingState = PendingStateFactory.create(textBlock)
        return super.onKeyDown(keyCode, event)
    }

    override fun onReceiveContent(view: View, payload: ContentInfoCompat): ContentInfoCompat? {
        // Either half of the split may be null. Items with a URI are only logged and then dropped.
        // The remainder, such as plain text, is returned for default handling.
        val split = payload.partition { it.uri != null }
        val uriContent = split.first
        val remaining = split.second
        if (uriContent != null) {
            for (i in 0 until uriContent.clip.itemCount) {
                val uri = uriContent.clip.getItemAt(i).uri
                PdfLog.d(TAG, "Inserting ${view.context.contentResolver.getType(uri)} not supported")
            }
        }
        return remaining
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        val t = System.currentTimeMillis()
        updateSelectionState(textBlock, selStart, selEnd)
        val d = System.currentTimeMillis() - t
        PdfLog.d(TAG, "new cursor position = $selStart - $selEnd (${d}ms)")
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Snapshot the text block before the menu action changes it.
        pendingState = PendingStateFactory.create(textBlock)
        return super.onTextContextMenuItem(id)
    }

    override fun afterTextChanged(s: Editable?) {
        // Forwarded once and then cleared, so the same change is not reported again on the next
        // edit.
        pendingChange?.let { change ->
            styleCallback?.onChange(change)
            pendingChange = null
        }
    }

    override fun scrollTo(x: Int, y: Int) {
        // Requested offsets are ignored and the content stays at the origin.
        super.scrollTo(0, 0)
    }

    internal fun getMatrixScale() = matrixScale

    internal fun getPendingState() = pendingState

    internal fun clearPendingState() {
        pendingState = null
    }

    internal fun setPendingChange(change: PendingChange?) {
        pendingChange = change
    }

    internal fun refreshText() {
        reloadText()
    }

    /**
     * With keepState true, setTextKeepState keeps the current selection; otherwise setText
     * replaces it.
     */
    fun reloadText(keepState: Boolean = false) {
        val editState = textBlock.editState

        // Refresh the cached text metrics.
        textMetrics.lines = textMetrics.measureLines()
        textMetrics.height = textMetrics.measureHeight()

        boundingBox = editState.frame.pageRect

        val text = editState.text()

        val builder = StyledTextBuilder(text, text.length)

        fun applySpanToText(startPos: Int, endPos: Int) {
            builder.setSpan(ContentSpan(this), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Mark each text run with its own span.
        var currentPosition = 0

        for (line in editState.lines.all) {
            for (t in line.runs) {
                applySpanToText(currentPosition, currentPosition + t.text.length)
                currentPosition += t.text.length
            }
        }
        if (keepState) {
            setTextKeepState(builder)
        } else {
            setText(builder)
        }

        updateRotation()
    }

    fun updateRotation() {
        val lineCount = textBlock.editState.lines.all.size
        // if there is only one line, select first.
        val lineIndex = if (lineCount <= 1) {
            0
        } else {
            textBlock.lineAt(selectionStart)
        }
        val lineHeight = textMetrics.line(lineIndex).height
        // Example: at a density of 2 the bounds are 24 and 64 pixels. A line height of 40 gives 0,
        // and 70 gives Float.MIN_VALUE, the smallest positive float.
        rotation = when {
            lineHeight <= verticalPadding && horizontalPadding <= lineHeight -> 0F
            else -> Float.MIN_VALUE
        }
    }

    override fun onPageMatrixChanged(pageScaleFactor: Float, pdfToViewMatrix: Matrix) {
        super.onPageMatrixChanged(pageScaleFactor, pdfToViewMatrix)
        val matrixValues = FloatArray(9)
        pdfToViewMatrix.getValues(matrixValues)

        // Index 0 is the matrix's x scale; rotation and skew terms are ignored.
        matrixScale = matrixValues[0]
        textMetrics.rescale(matrixScale)

        PdfLog.d(TAG, "EditText MatrixScale = $matrixScale, PageScale = $pageScaleFactor")
        updateRotation()
    }

    fun setItalic(value: Boolean) {
        applyStyle(StyleInfo(italic = value))
    }

    fun setBold(value: Boolean) {
        applyStyle(StyleInfo(isBold = value))
    }

    fun setFontColor(value: Int) {
        applyStyle(StyleInfo(fontColor = value))
    }

    fun setFontSize(value: Float) {
        applyStyle(StyleInfo(fontSize = value))
    }

    fun setFaceName(faceName: String) {
        applyStyle(StyleInfo(faceName = faceName))
    }

    fun updateSelectionState(textBlock: TextBlock?, selectionStart: Int, selectionEnd: Int) {
        // May be called from the superclass constructor, before the text block is assigned.
        if (textBlock == null) {
            return
        }

        // The cast holds because the constructor only accepts a ContentEditingSpecialModeHandler.
        val styleInfo = (editor as ContentEditingSpecialModeHandler).select(textBlock, selectionStart, selectionEnd).value
        val activeStyle = textBlock.withTypingStyle(styleInfo)
        PdfLog.d(TAG, "active = $activeStyle")
        (listener as TextChangeHandler).onSelectionStyle(textBlock, activeStyle, selectionStart, selectionEnd, activeStyle != lastStyleInfo)
        textBlock.setSelectionStyle(styleInfo)
        lastStyleInfo = activeStyle
    }

    fun applyStyle(styleInfo: StyleInfo) {
        PdfLog.d(TAG, "Applying new style $styleInfo")

        // With a selection, the editor restyles it and an undoable change is recorded; without
        // one, only the block's selection style for new typing changes.
        if (textBlock.editState.selectionOrNull() != null) {
            val oldState = PendingStateFactory.create(textBlock)
            val new = (editor as ContentEditingSpecialModeHandler).applyStyle(textBlock, styleInfo).value
            (listener as TextChangeHandler).onTextBlockEdited(textBlock, new, false)
            val newState = PendingStateFactory.create(new)
            // The before and after snapshots make up the change, which is sent at once;
            // pendingChange is cleared so afterTextChanged cannot forward an older one.
            val change = PendingChange(pageIndex, textblockId, oldState, newState, textBlock.selection())
            styleCallback?.onChange(change)
            pendingChange = null
        } else {
            // Apply changes directly on the TextBlock
            val editState = textBlock.editState
            val textBlockWithStyle = textBlock.selectionStyleWith(styleInfo)
            // The face is left out, as null, whenever styleInfo changes the face.
            val face = editState.selectionStyle.faceName.takeIf { !styleInfo.changesFace() }
            val size = editState.selectionStyle.fontSize

            editState.applyChange(TextChange(textBlockWithStyle, face, size))

            val activeStyle = textBlock.activeStyle()
            (listener as TextChangeHandler).onSelectionStyle(textBlock, activeStyle, selectionStart, selectionEnd, true)
        }
    }

    companion object {
        private const val TAG = "PSPDFKit.LorlaTia"
    }
}
