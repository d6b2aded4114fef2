/*
 * Tests, under Robolectric, a ContentEditView built over one text block of two runs that differ
 * only in size. Selection and style calls go through the shared TextChangeHandler, and each edit
 * the view reports lands in changes through the consumer passed to it. The tests cover how runs
 * map to spans, that styling a selection is reported as one before/after change, that a style set
 * at a bare cursor waits for typed text, and that a paste inserts only the clip's text.
 */
package lorlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.RectF;
import android.net.Uri;
import android.text.Spanned;

import changes.PendingChange;
import com.pspdfkit.internal.specialMode.handler.ContentEditingSpecialModeHandler;
import com.selnezo.companycam.react_bridges.GetPhotosModuleTest;
import contentmodel.StyleInfo;
import contentmodel.TextBlock;
import contentmodel.TextRun;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import texthandling.TextChangeHandler;

@RunWith(RobolectricTestRunner.class)
public class ContentEditViewTest {
  private final StyleInfo plain = new StyleInfo("Helvetica", 12f, 0xff000000, false, false);
  private final TextBlock block = new TextBlock(UUID.randomUUID(), new RectF(10, 10, 200, 40),
      List.of(List.of(new TextRun("Hello", plain), new TextRun(" world", new StyleInfo("Helvetica", 14f, 0xff000000, false, false)))));
  private final TextChangeHandler handler = new TextChangeHandler();
  private final List<PendingChange> changes = new ArrayList<>();
  /**
   * The 2 comes back as the page index of each reported change, and changes::add collects every
   * PendingChange the view reports.
   */
  private final ContentEditView view = new ContentEditView(RuntimeEnvironment.getApplication(),
      new ContentEditingSpecialModeHandler(), 2, block, handler, changes::add, 1f);

  @Test
  public void boldingTheSelectionReportsTheChange() {
    Spanned text = view.getText();
    ContentSpan[] spans = text.getSpans(0, text.length(), ContentSpan.class);
    assertEquals("Hello world", text.toString());
    // Each run gets its own ContentSpan: "Hello" covers 0–5 and " world" covers 5–11.
    assertEquals(List.of(0, 5, 5, 11), List.of(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0]),
        text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])));

    view.setSelection(3, 8);
    // Selection 3–8 crosses both runs, so the active style has a null size because 12 and 14
    // differ, while the shared fields are kept.
    assertEquals(new StyleInfo("Helvetica", null, 0xff000000, false, false), handler.getActiveStyle());

    view.setBold(true);
    PendingChange change = changes.get(0);
    assertEquals(1, changes.size());
    assertEquals(2, change.getPageIndex());
    assertEquals(block.getId(), change.getTextBlockId());
    assertEquals("Hello world", change.getAfter().getText());
    // Bolding 3–8 splits the text at 3 and 8 into "Hel", "lo", " wo" and "rld", and only the
    // middle two are bold.
    assertEquals(List.of(false, true, true, false), change.getAfter().getStyles().stream().map(StyleInfo::isBold).toList());
    // The before state still holds the two original runs, neither of them bold.
    assertEquals(List.of(false, false), change.getBefore().getStyles().stream().map(StyleInfo::isBold).toList());
  }

  @Test
  public void styleAtTheCursorGoesToTypedTextReportedOnce() {
    view.setSelection(5);
    view.setFontSize(20f);
    // A style set at an empty selection changes no text, so nothing is reported yet.
    assertTrue(changes.isEmpty());
    assertEquals(new StyleInfo("Helvetica", 20f, 0xff000000, false, false), handler.getActiveStyle());

    view.getText().insert(5, "!");
    assertEquals(1, changes.size());
    assertEquals("Hello! world", changes.get(0).getAfter().getText());
    // The "!" at offset 5 becomes its own run between "Hello" and " world", so style index 1
    // carries the pending 20pt size.
    assertEquals(20f, changes.get(0).getAfter().getStyles().get(1).getFontSize(), 0f);
    view.afterTextChanged(view.getText());
    // Calling afterTextChanged again on the same text must not report the insertion a second time.
    assertEquals(1, changes.size());
    assertNull(block.getEditState().selectionOrNull());
  }

  @Test
  public void aPastedImageIsLoggedAndOnlyItsTextInserted() {
    // Registers the media provider so the content URI in the clip resolves to a JPEG.
    Robolectric.setupContentProvider(GetPhotosModuleTest.MediaProvider.class, "media");
    ClipData clip = new ClipData("paste", new String[] {"image/jpeg", "text/plain"},
        new ClipData.Item(Uri.parse("content://media/external/images/media/1")));
    clip.addItem(new ClipData.Item("NOTE: "));
    RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).setPrimaryClip(clip);
    view.setSelection(0);

    assertTrue(view.onTextContextMenuItem(android.R.id.paste));

    // Only the text item is inserted at cursor 0, and the image item is logged as unsupported.
    assertEquals("NOTE: Hello world", view.getText().toString());
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Inserting image/jpeg not supported")));
  }
}
