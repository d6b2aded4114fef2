/*
 * Tests hit-testing of touches against one page's annotations. The note lies inside the ink box
 * and was added after it, so the note is the topmost annotation where the two overlap. The screen
 * matrix scales by 2, so touch points are in screen pixels at twice the page coordinates.
 */
package app.annotations;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import java.util.EnumSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnotationSelectorTest {
  private final Annotation ink = new Annotation(AnnotationType.INK, 0, new RectF(0, 0, 50, 50));
  private final Annotation note = new NoteAnnotation(0, new RectF(10, 10, 30, 30), "n", "Note");
  private final Matrix pdfToScreen = new Matrix();
  private AnnotationProvider provider;
  private AnnotationSelector selector;

  @Before
  public void setUp() {
    com.pspdfkit.annotations.AnnotationProvider document = new com.pspdfkit.annotations.AnnotationProvider();
    document.addAnnotationToPage(ink);
    document.addAnnotationToPage(note);
    provider = new AnnotationProvider(document, 0);
    selector = new AnnotationSelector(provider);
    pdfToScreen.setScale(2, 2);
  }

  private Annotation touch(float x, float y, boolean shouldSkip) {
    return selector.findAnnotation(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), pdfToScreen, shouldSkip);
  }

  @Test
  public void topmostAnnotationUnderTheTouch() {
    // (40,40) maps to page (20,20), inside both boxes; (80,80) maps to (40,40), inside only the
    // ink; (150,150) maps to (75,75), outside both.
    assertSame(note, touch(40, 40, false));
    assertSame(ink, touch(80, 80, false));
    assertNull(touch(150, 150, false));
  }

  @Test
  public void filterDisabledAndUnselectableAnnotationsAreSkipped() {
    selector.setFilter(annotation -> annotation.getType() != AnnotationType.NOTE);
    // The filter rejects notes, so the ink beneath is found.
    assertSame(ink, touch(40, 40, false));
    selector.setFilter(null);

    provider.setAnnotationEnabled(note, false);
    // With shouldSkip true, the disabled note is passed over.
    assertSame(ink, touch(40, 40, true));
    provider.setAnnotationEnabled(note, true);

    selector.setEnabledTypes(EnumSet.of(AnnotationType.INK));
    assertSame(ink, touch(40, 40, false));
    // With only ink enabled, the note is passed over when shouldSkip is false but is returned when
    // it is true.
    assertSame(note, touch(40, 40, true));
  }
}
