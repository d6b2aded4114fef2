/*
 * Stands in a comment list for a comment that has not been saved yet, tied to an existing root
 * annotation. Color and type are read from that annotation on every call. The date is formatted
 * from the current time on every call. The draft always reports itself as editable, standalone and
 * unflagged, with no review summary and no replies. Its states live in one EnumSet that is copied
 * on the way out and refilled in place on the way in.
 */
package comment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import menu.ContextualMenuItem;
import commentlist.CommentItemBase;
import util.Preconditions;

/**
 * Draft item that represents not-yet-saved comment.
 */
public final class NoteDraft implements CommentItemBase {
    @NonNull
    public final String iconName;
    @NonNull
    public final EnumSet<ContextualMenuItem> states;
    @NonNull
    public final Annotation rootAnnotation;
    @NonNull
    public final String authorName;
    /**
     * Becomes the draft's id and is supplied by the caller, not taken from the root annotation.
     */
    public final long objectNumber;
    @Nullable
    public String contents;

    public NoteDraft(@NonNull Annotation rootAnnotation, @NonNull String authorName, long objectNumber) {
        Preconditions.checkNotNull("Note", "iconName");
        Preconditions.checkNotNull(rootAnnotation, "rootAnnotation");
        Preconditions.checkNotNull(authorName, "authorName");
        this.iconName = "Note";
        this.rootAnnotation = rootAnnotation;
        this.authorName = authorName;
        this.objectNumber = objectNumber;
        // The final set is never replaced, and setStates clears and refills this same instance.
        this.states = EnumSet.noneOf(ContextualMenuItem.class);
    }

    @NonNull
    @Override
    public Set<ContextualMenuItem> getStates() {
        // Hands out a copy, so callers cannot change the draft's states except through setStates.
        return EnumSet.copyOf(states);
    }

    @NonNull
    @Override
    public String getFormattedDate() {
        // Uses the current time on every call, so two calls can return different text.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date());
    }

    @Override
    public int getColor() {
        // Read live from the root annotation, so the draft's color follows changes to that
        // annotation.
        return rootAnnotation.getColor();
    }

    @Nullable
    @Override
    public AnnotationType getType() {
        return rootAnnotation.getType();
    }

    @Override
    public void setStates(HashSet<ContextualMenuItem> states) {
        this.states.clear();
        this.states.addAll(states);
    }

    @NonNull
    @Override
    public String getIconName() {
        return iconName;
    }

    @Nullable
    @Override
    public String getContents() {
        return contents;
    }

    @Override
    public void setContents(@Nullable String contents) {
        this.contents = contents;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Nullable
    @Override
    public AnnotationReviewSummary getReviewSummary() {
        return null;
    }

    @NonNull
    @Override
    public Annotation getAnnotation() {
        return rootAnnotation;
    }

    @Override
    public boolean canReply() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public long getId() {
        return objectNumber;
    }

    @NonNull
    @Override
    public String getAuthorName() {
        return authorName;
    }

    /**
     * Flagging is ignored; isFlagged always reports false.
     */
    @Override
    public void setFlagged(boolean flagged) {

    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public boolean isStandalone() {
        return true;
    }
}
