/*
 * Tests the observer that is subscribed to an annotation's z-order change. observe() puts two ink
 * annotations on page 1, with bottom added first so its starting index is 0. It then clears the
 * page view's invalidated flag, so that only the observer's redraw counts. Finally it builds the
 * observer with that starting index. When the reorder completes, the observer shows the page,
 * invalidates it and records an edit from index 0 to 1. When the reorder fails, it still shows the
 * page but only logs the error under the annotations log tag.
 */
package annotation.zorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.view.View;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.AnnotationType;
import io.reactivex.rxjava3.core.Completable;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnnotationZOrderObserverTest {
  private final AnnotationProvider document = new AnnotationProvider();
  private final Annotation bottom = new Annotation(AnnotationType.INK, 1, new RectF(0, 0, 5, 5));
  private final View pageView = new View(RuntimeEnvironment.getApplication());
  private final AnnotationEditingController controller = new AnnotationEditingController();
  private final AnnotationPageEditor editor = new AnnotationPageEditor(pageView, 1, controller);

  private AnnotationZOrderObserver observe() {
    document.addAnnotationToPage(bottom);
    document.addAnnotationToPage(new Annotation(AnnotationType.INK, 1, new RectF(0, 0, 5, 5)));
    shadowOf(pageView).clearWasInvalidated();
    // The starting index is read before the Completable runs, so the recorded edit has 0 as the
    // old index.
    return new AnnotationZOrderObserver(editor, bottom, document.getZIndex(bottom), document);
  }

  @Test
  public void bringingToFrontShowsThePageRefreshesAndRecordsTheEdit() {
    Completable.fromAction(() -> document.setZIndex(bottom, 1)).subscribe(observe());

    assertEquals(1, controller.getShownPageIndex());
    assertTrue(shadowOf(pageView).wasInvalidated());
    assertEquals(List.of(new AnnotationEditingController.ZIndexEdit(bottom, 0, 1)), controller.getZIndexEdits());
  }

  @Test
  public void aFailedReorderIsOnlyLogged() {
    Completable.error(new IllegalStateException("locked")).subscribe(observe());

    assertEquals(1, controller.getShownPageIndex());
    // A failed reorder leaves the page unredrawn, and no edit is recorded.
    assertFalse(shadowOf(pageView).wasInvalidated());
    assertTrue(controller.getZIndexEdits().isEmpty());
    ShadowLog.LogItem log = ShadowLog.getLogsForTag("PSPDFKit.Annotations").get(0);
    // The error itself is logged as the throwable of the first entry under that tag.
    assertEquals("locked", log.throwable.getMessage());
  }
}
