/*
 * Wraps one annotation as a row of a comment list, copying its object number, subject, creator,
 * contents, color, type, creation date and, for note annotations, icon name when it is
 * constructed. Later changes to the annotation do not reach the copied fields. Contents, color,
 * review summary, states and the flagged mark can still be changed on the item itself, through
 * setters or public fields. Equality and hashing compare these copied and mutable values rather
 * than the annotation reference.
 */
package app.annotation.note;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import menu.ContextualMenuItem;
import commentlist.CommentItemBase;

/** View data for a single annotation. */
public final class NoteAnnotationItem implements CommentItemBase {
    /**
     * The annotation is kept by reference, while every field below is read from it once in the
     * constructor.
     */
    public final Annotation annotation;
    public final int objectNumber;
    public final boolean editable;
    @Nullable
    public final String formattedDate;
    @Nullable
    public final String subject;
    @Nullable
    public final String creator;
    @Nullable
    public String contents;
    @Nullable
    public AnnotationReviewSummary reviewSummary;
    /**
     * Starts as an empty EnumSet; setStates replaces it with whatever set the caller passes.
     */
    public Set<ContextualMenuItem> states = EnumSet.noneOf(ContextualMenuItem.class);
    public int color;
    public final AnnotationType type;
    @Nullable
    public String iconName = null;
    public boolean flagged = false;

    public NoteAnnotationItem(@NonNull Annotation annotation, @Nullable AnnotationReviewSummary reviewSummary, boolean editable) {
        this.annotation = annotation;
        objectNumber = annotation.getObjectNumber();
        subject = annotation.getSubject();
        creator = annotation.getCreator();
        contents = annotation.getContents();
        color = annotation.getColor();
        type = annotation.getType();
        // Only note annotations carry an icon name, so for any other annotation type iconName
        // stays null.
        if (annotation instanceof NoteAnnotation) {
            final NoteAnnotation noteAnnotation = (NoteAnnotation)annotation;
            iconName = noteAnnotation.getIconName();
        }

        // A missing creation date leaves formattedDate null, and getFormattedDate then returns
        // null.
        final Date createdDate = annotation.getCreatedDate();
        if (createdDate != null) {
            // Formatted once in the default locale, with a medium date style and a short time
            // style, so the text does not follow later locale changes.
            formattedDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(createdDate);
        } else {
            formattedDate = null;
        }

        this.reviewSummary = reviewSummary;
        this.editable = editable;
    }

    @Override
    public int getColor() {
        return color;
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

    @Nullable
    @Override
    public String getAuthorName() {
        return creator;
    }

    @Nullable
    @Override
    public String getFormattedDate() {
        return formattedDate;
    }
    @Nullable
    @Override
    public AnnotationType getType() {
        return type;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public long getId() {
        // The int object number is widened to long to serve as the item id.
        return objectNumber;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    @Nullable
    @Override
    public AnnotationReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    @Override
    public Annotation getAnnotation() {
        return annotation;
    }

    @Override
    public Set<ContextualMenuItem> getStates() {
        return states;
    }

    @Override
    public void setStates(HashSet<ContextualMenuItem> states) {
        // Stores the caller's set itself rather than a copy, so the caller's later changes show
        // through getStates.
        this.states = states;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean canReply() {
        return true;
    }

    @Nullable
    @Override
    public String getIconName() {
        return iconName;
    }

    @Override
    public boolean isStandalone() {
        return false;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) return true;
        if (!(o instanceof NoteAnnotationItem)) return false;
        final NoteAnnotationItem that = (NoteAnnotationItem) o;
        // Two items built from different annotations are equal when all these values match. An
        // item also stops equaling a previous equal item once its contents, color, states or
        // flagged mark change.
        return objectNumber == that.objectNumber &&
                color == that.color &&
                flagged == that.flagged &&
                editable == that.editable &&
                Objects.equals(subject, that.subject) &&
                Objects.equals(creator, that.creator) &&
                Objects.equals(formattedDate, that.formattedDate) &&
                Objects.equals(contents, that.contents) &&
                Objects.equals(reviewSummary, that.reviewSummary) &&
                Objects.equals(states, that.states) &&
                type == that.type &&
                Objects.equals(iconName, that.iconName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal items always produce equal
        // hashes.
        return Objects.hash(objectNumber, subject, creator, formattedDate, contents, reviewSummary,
                states, color, type, iconName, flagged, editable);
    }
}
