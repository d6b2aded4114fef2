package lorlatia

import android.text.SpannableStringBuilder

/**
 * The text of a block up to [end], to be marked with spans.
 */
internal class StyledTextBuilder(text: CharSequence, end: Int) : SpannableStringBuilder(text, 0, end)
