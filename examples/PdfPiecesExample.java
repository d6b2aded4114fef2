/*
 * Exercises several PDF-UI pieces on their own. It builds a page-0 annotation provider holding an
 * ink annotation and a note, wraps the note in three comment-row types and prints each row's id
 * and editability. Three screen touches are then hit-tested through a 2x page matrix with
 * AnnotationSelector. Next, a two-run text block is put in a ContentEditView, its second run is
 * selected, and that run's style is printed and recoloured. Finally a sound plays for one second
 * of looper time while a listener prints its status.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import app.annotation.note.NoteAnnotationItem;
import app.annotations.AnnotationProvider;
import app.annotations.AnnotationSelector;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.internal.specialMode.handler.ContentEditingSpecialModeHandler;
import comment.CommentItem;
import comment.NoteDraft;
import commentdata.CommentData;
import commentlist.CommentItemBase;
import contentmodel.StyleInfo;
import contentmodel.TextBlock;
import contentmodel.TextRun;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import lorlatia.ContentEditView;
import media.playback.AudioPlayer;
import media.playback.AudioPlayerTest;
import media.playback.PlaybackListener;
import media.playback.PlaybackStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import texthandling.TextChangeHandler;

/** A PDF UI's use of the pieces: comment rows, a touch that selects, a restyled text block, a sound. */
@RunWith(RobolectricTestRunner.class)
public class PdfPiecesExample {
  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Fully qualified because the imported app.annotations.AnnotationProvider has the same simple
    // name and wraps this one below.
    com.pspdfkit.annotations.AnnotationProvider document = new com.pspdfkit.annotations.AnnotationProvider();
    NoteAnnotation note = new NoteAnnotation(0, new RectF(50, 50, 80, 80), "Check the beam", "Comment");
    note.setCreator("Ann");
    // The ink annotation, with box (0,0,200,200), is added before the note, so getAnnotationsAt
    // lists it first when topmostFirst is false.
    document.addAnnotationToPage(new Annotation(AnnotationType.INK, 0, new RectF(0, 0, 200, 200)));
    document.addAnnotationToPage(note);

    // Three row types are built over the same note, so their printed ids and editability can be
    // compared side by side.
    List<CommentItemBase> rows = List.of(new NoteAnnotationItem(note, null, true),
        new CommentItem(new CommentData("c1", "Fixed on site", "Bob", new Date()), note), new NoteDraft(note, "Cy", 99));
    for (CommentItemBase row : rows) {
      System.out.println(row.getClass().getSimpleName() + ": id " + row.getId() + ", editable " + row.isEditable());
    }

    Matrix pdfToScreen = new Matrix();
    // A scale of 2 maps page point (x,y) to screen point (2x,2y). getAnnotationsAt inverts the
    // matrix, so screen touches are halved back into page space.
    pdfToScreen.setScale(2, 2);
    AnnotationSelector selector = new AnnotationSelector(new AnnotationProvider(document, 0));
    // Traced: (130,130) becomes (65,65), inside the ink box and the note's rect (50,50,80,80).
    // (300,300) becomes (150,150), inside the ink box only. (500,500) becomes (250,250), inside
    // neither, so "nothing" is printed.
    for (float[] touch : new float[][] {{130, 130}, {300, 300}, {500, 500}}) {
      Annotation found = selector.findAnnotation(
          MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touch[0], touch[1], 0), pdfToScreen, false);
      System.out.println("touch " + touch[0] + "," + touch[1] + " -> " + (found == null ? "nothing" : found.getType()));
    }

    StyleInfo style = new StyleInfo("Helvetica", 12f, Color.BLACK, false, false);
    // One line made of two runs: "Beam " has 5 characters and "cracked" has 7, so the range 5 to
    // 12 covers exactly "cracked".
    TextBlock block = new TextBlock(UUID.randomUUID(), new RectF(10, 10, 200, 40),
        List.of(List.of(new TextRun("Beam ", style), new TextRun("cracked", style))));
    TextChangeHandler handler = new TextChangeHandler();
    // The lambda prints each pending change's before and after values as the view reports them.
    ContentEditView view = new ContentEditView(context, new ContentEditingSpecialModeHandler(), 0, block, handler,
        change -> System.out.println("pending change: " + change.getBefore() + " -> " + change.getAfter()), 1f);
    view.setSelection(5, 12);
    System.out.println("style of \"cracked\": " + handler.getActiveStyle());
    // Applied after setSelection, so the red colour targets the selected "cracked" run.
    view.setFontColor(Color.RED);

    // AudioPlayerTest.soundFile supplies the sound played here.
    AudioPlayer player = new AudioPlayer(context, AudioPlayerTest.soundFile(context));
    player.setListener(new PlaybackListener() {
      @Override public void updateStatus(PlaybackStatus status) { System.out.println("sound: " + status); }
      @Override public void reportPlaying() {}
      @Override public void reportPaused() {}
      @Override public void reportPlayingPaused() {}
    });
    player.play();
    // Moves the main looper forward one second so that playback status updates posted during play
    // reach the listener.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }
}
