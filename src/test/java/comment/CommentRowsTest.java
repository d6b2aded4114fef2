/*
 * Tests the rows of a comment list: NoteAnnotationItem around an annotation, NoteDraft and
 * CommentItem. The tests check ids, icon names, contents, colours, menu states and equality. The
 * ink annotation is added to the page first and the note second, and the note's item id is 1. The
 * note's colour changes from RED to BLUE after all rows are made, which shows which rows keep a
 * colour and which read it when asked.
 */
package comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.RectF;

import app.annotation.note.NoteAnnotationItem;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import commentdata.CommentData;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import menu.ContextualMenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentRowsTest {
  @Test
  public void rowsOfAnAnnotationADraftAndAComment() {
    AnnotationProvider document = new AnnotationProvider();
    NoteAnnotation note = new NoteAnnotation(0, new RectF(0, 0, 10, 10), "Check the beam", "Comment");
    Annotation ink = new Annotation(AnnotationType.INK, 0, new RectF(0, 0, 5, 5));
    note.setColor(Color.RED);
    document.addAnnotationToPage(ink);
    document.addAnnotationToPage(note);

    // Two items made from the same note with the same arguments, so they can be checked for
    // equality.
    NoteAnnotationItem item = new NoteAnnotationItem(note, null, true);
    NoteAnnotationItem sameItem = new NoteAnnotationItem(note, null, true);
    NoteDraft draft = new NoteDraft(note, "Bob", 42);
    CommentItem comment = new CommentItem(new CommentData("c1", "Done", "Cy", new Date(0)), note);
    note.setColor(Color.BLUE);

    assertEquals(1, item.getId());
    assertEquals("Comment", item.getIconName());
    assertEquals("Check the beam", item.getContents());
    // The item still reports RED, the colour at the time it was made, while the draft at the next
    // check reports the later BLUE.
    assertEquals(Color.RED, item.getColor());
    assertEquals(item, sameItem);
    // An annotation that is not a note has no icon name.
    assertNull(new NoteAnnotationItem(ink, null, true).getIconName());

    assertEquals(42, draft.getId());
    assertEquals(Color.BLUE, draft.getColor());
    // Clearing the set returned by getStates leaves the draft's states unchanged.
    draft.setStates(new HashSet<>(EnumSet.of(ContextualMenuItem.EDIT)));
    draft.getStates().clear();
    assertEquals(EnumSet.of(ContextualMenuItem.EDIT), draft.getStates());

    // A comment's id is the hash of its id string. Its icon name comes from the note, and it
    // cannot be edited.
    assertEquals("c1".hashCode(), comment.getId());
    assertEquals("Done", comment.getText());
    assertEquals("Comment", comment.getIconName());
    assertFalse(comment.isEditable());
    comment.setContextualMenuItems(new HashSet<>(EnumSet.of(ContextualMenuItem.DELETE)));
    assertEquals(EnumSet.of(ContextualMenuItem.DELETE), comment.getContextualMenuItems());

    // The flag takes part in equality, so flagging one of two equal items makes them unequal.
    item.setFlagged(true);
    assertNotEquals(item, sameItem);
  }
}
