/*
 * Adapts one CommentData record and the annotation it belongs to into a CommentItemBase entry for
 * a comment list. Text, author and date come from the comment, while id, color, type and icon come
 * from, or are derived from, the comment and its root annotation. The editing, hiding, resolving
 * and deleting queries all return false, and setLabel and setHidden do nothing. Only the
 * contextual menu set can change: it is replaced as a whole and handed out as a copy.
 */
package comment

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.NoteAnnotation
import com.pspdfkit.annotations.note.AnnotationReviewSummary
import commentdata.CommentData
import commentlist.CommentItemBase
import menu.ContextualMenuItem
import util.Preconditions
import java.text.DateFormat
import java.util.EnumSet
import java.util.HashSet

internal class CommentItem(private val comment: CommentData, private val rootAnnotation: Annotation) : CommentItemBase {

    /**
     * Formatted once at construction, using the default locale's medium date and short time
     * styles; later changes to the locale are not picked up.
     */
    private val dateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(comment.date)
    private val contextualMenuItems = EnumSet.noneOf(ContextualMenuItem::class.java)

    init {
        Preconditions.checkNotNull(comment,"comment")
        Preconditions.checkNotNull(rootAnnotation,"rootAnnotation")
    }

    override fun getAnnotation() = rootAnnotation

    /**
     * Derived from a 32-bit hash, so comments whose id is equal share an id.
     */
    override fun getId(): Long = comment.id.hashCode().toLong()

    override fun getColor(): Int = rootAnnotation.color

    override fun isEditing(): Boolean = false

    override fun isEditable(): Boolean = false

    override fun isReadOnly(): Boolean = false

    override fun isDeletable(): Boolean = false

    override fun isResolved(): Boolean = false

    override fun setLabel(newLabel: String?) = Unit

    override fun getText(): String = comment.text

    override fun getDateText(): String = dateText

    /**
     * The smart cast to NoteAnnotation works because rootAnnotation is a private val and cannot
     * change between the check and the read.
     */
    override fun getIconName(): String? = if (rootAnnotation is NoteAnnotation) {
        rootAnnotation.iconName
    } else {
        null
    }

    override fun isHidden(): Boolean = false

    override fun getAuthor(): String = comment.author

    override fun setHidden(hidden: Boolean) = Unit

    override fun getReviewSummary(): AnnotationReviewSummary? = null

    override fun getAnnotationType(): AnnotationType = rootAnnotation.type

    /**
     * A copy is returned so callers cannot change the stored set; copying from an EnumSet also
     * works when the set is empty.
     */
    override fun getContextualMenuItems(): Set<ContextualMenuItem?> = EnumSet.copyOf(contextualMenuItems)

    /**
     * Replaces rather than merges: clearing first drops every item that is not in menuItems, and
     * duplicates collapse because the target is a set.
     */
    override fun setContextualMenuItems(menuItems: HashSet<ContextualMenuItem>?) {
        Preconditions.checkNotNull(menuItems, "contextualMenuItems", null)
        contextualMenuItems.clear()
        contextualMenuItems.addAll(menuItems!!)
    }
}
