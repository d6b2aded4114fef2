// Stand-in for the PDF SDK's row of a comment list. Rows of different kinds hold different members;
// a member that a row does not hold is unsupported there.
package commentlist;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;

import java.util.HashSet;
import java.util.Set;

import menu.ContextualMenuItem;

/**
 * Describes one row of a comment list: every implementer must supply the annotation, id, colour,
 * editability, review summary and icon name, while every other member throws
 * UnsupportedOperationException carrying the implementing class's simple name unless that row
 * overrides it.
 */
public interface CommentItemBase {
    Annotation getAnnotation();
    long getId();
    int getColor();
    boolean isEditable();
    AnnotationReviewSummary getReviewSummary();

    String getIconName();

    // Rows of comments.
    default boolean isEditing() { throw unsupported(); }
    default boolean isReadOnly() { throw unsupported(); }
    default boolean isDeletable() { throw unsupported(); }
    default boolean isResolved() { throw unsupported(); }
    default void setLabel(String label) { throw unsupported(); }
    default String getText() { throw unsupported(); }
    default String getDateText() { throw unsupported(); }
    default boolean isHidden() { throw unsupported(); }
    default void setHidden(boolean hidden) { throw unsupported(); }
    default String getAuthor() { throw unsupported(); }
    default AnnotationType getAnnotationType() { throw unsupported(); }
    default Set<ContextualMenuItem> getContextualMenuItems() { throw unsupported(); }
    default void setContextualMenuItems(HashSet<ContextualMenuItem> items) { throw unsupported(); }

    // Rows of notes and drafts.
    default Set<ContextualMenuItem> getStates() { throw unsupported(); }
    default void setStates(HashSet<ContextualMenuItem> states) { throw unsupported(); }
    default String getFormattedDate() { throw unsupported(); }
    default AnnotationType getType() { throw unsupported(); }
    default String getContents() { throw unsupported(); }
    default void setContents(String contents) { throw unsupported(); }
    default String getAuthorName() { throw unsupported(); }
    default boolean isLocked() { throw unsupported(); }
    default boolean canReply() { throw unsupported(); }
    default boolean isSelectable() { throw unsupported(); }
    default boolean isFlagged() { throw unsupported(); }
    default void setFlagged(boolean flagged) { throw unsupported(); }
    default boolean isStandalone() { throw unsupported(); }

    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException(getClass().getSimpleName());
    }
}
