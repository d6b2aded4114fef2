// Stand-in for the PDF SDK's text style of content editing; a null field is a value left as it is.
package contentmodel

data class StyleInfo(
    val faceName: String? = null,
    val fontSize: Float? = null,
    val fontColor: Int? = null,
    val isBold: Boolean? = null,
    val italic: Boolean? = null
) {
    /** Whether this style changes the font face (its name, weight or slant). */
    fun changesFace(): Boolean = faceName != null || isBold != null || italic != null

    /** This style's values, the missing ones taken from [base]. */
    fun over(base: StyleInfo) = StyleInfo(faceName ?: base.faceName, fontSize ?: base.fontSize,
        fontColor ?: base.fontColor, isBold ?: base.isBold, italic ?: base.italic)

    /** The values this style shares with [other]; those that differ become null. */
    fun common(other: StyleInfo) = StyleInfo(faceName.takeIf { it == other.faceName },
        fontSize.takeIf { it == other.fontSize }, fontColor.takeIf { it == other.fontColor },
        isBold.takeIf { it == other.isBold }, italic.takeIf { it == other.italic })
}

/** A typing style, with the face and size to use where the style leaves them out. */
data class TextChange(val style: StyleInfo, val faceName: String?, val fontSize: Float?)
