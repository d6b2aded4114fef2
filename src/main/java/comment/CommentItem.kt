package comment

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.NoteAnnotation
import com.pspdfkit.annotations.note.AnnotationReviewSummary
import commentdata.CommentData
import contextmenu.ContextualMenuItem
import commentlist.CommentItemBase
import utils.Preconditions
import java.text.DateFormat
import java.util.EnumSet
import java.util.HashSet

/**
 * Read-only comment entry: every edit and state flag is false, and the setters do nothing.
 */
internal class CommentItem(private val comment: CommentData, private val rootAnnotation: Annotation) : CommentItemBase {

    /**
     * Formatted once with the default locale. Later locale changes do not affect it.
     */
    private val dateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(comment.a())
    private val contextualMenuItems = EnumSet.noneOf(ContextualMenuItem::class.java)

    init {
        Preconditions.a(comment,"comment")
        Preconditions.a(rootAnnotation,"rootAnnotation")
    }

    override fun getAnnotation() = rootAnnotation

    /**
     * Derived from a 32-bit hash, so comments whose a is equal share an id.
     */
    override fun getId(): Long = comment.a.hashCode().toLong()

    override fun getColor(): Int = rootAnnotation.color

    override fun isEditing(): Boolean = false

    override fun isEditable(): Boolean = false

    override fun isReadOnly(): Boolean = false

    override fun isDeletable(): Boolean = false

    override fun isResolved(): Boolean = false

    override fun setLabel(newLabel: String?) = Unit

    override fun getText(): String = comment.b

    override fun getDateText(): String = dateText

    override fun getIconName2(): String? = if (rootAnnotation is NoteAnnotation) {
        (rootAnnotation as NoteAnnotation).iconName
    } else {
        null
    }

    override fun isHidden(): Boolean = false

    override fun getAuthor(): String = comment.c

    override fun setHidden(hidden: Boolean) = Unit

    override fun getReviewSummary(): AnnotationReviewSummary? = null

    override fun getAnnotationType(): AnnotationType = rootAnnotation.type

    /**
     * Returns a copy. Copying an EnumSet works even when it is empty.
     */
    override fun getContextualMenuItems(): Set<ContextualMenuItem?> = EnumSet.copyOf(contextualMenuItems)

    override fun setContextualMenuItems(menuItems: HashSet<ContextualMenuItem>?) {
        Preconditions.a(menuItems, "contextualMenuItems", null)
        // Replaces the stored items instead of merging with them.
        contextualMenuItems.clear()
        contextualMenuItems.addAll(menuItems!!)
    }
}
