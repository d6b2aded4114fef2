/*
 * Robolectric tests that drive the camera package's photo editor through its React Native editor
 * module, its camera view and its GL renderer, with the native editor, camera and React context
 * replaced by shadows. setUp builds one back camera, a green scene, the camera module writing into
 * a temporary folder, the editor module and a camera view attached to an activity. Each test sends
 * commands, advances the main looper with frames() so queued work runs, and reads the outcome from
 * events recorded by ShadowReactContext, the shadow editor's state or a promise's answer. The
 * remaining tests check the renderer's action queue, event deduplication, the bitmap guards on
 * saving, ReadableMap parsing, raw-resource copying and one- versus two-finger touch routing.
 */
package com.alvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.camera.core.ShadowImageCapture;
import androidx.camera.lifecycle.ShadowProcessCameraProvider;

import com.alvitro.gl.GLRenderer;
import com.alvitro.jniexports.JNIExportsGL;
import com.alvitro.jniexports.ShadowJNIExportsGL;
import com.alvitro.utils.MultitouchHandler;
import com.alvitro.utils.ReadableMapUtils;
import com.alvitro.utils.ResourcesFromDisk;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The photo editor: a capture opens it, JS commands edit and save; then the rules under that. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
  /**
   * Holds both the scene file and the storage path, so every saved photo lands here and the
   * asserts can find it; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final CCCameraPackage cameraPackage = new CCCameraPackage();
  private final ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  private CCCameraModule cameraModule;
  private CCEditorModule editor;
  private CCCameraView view;

  @Before
  public void setUp() throws Exception {
    // Events and bound cameras live in static shadow state; without these resets, history() and
    // the event lists would still hold entries from an earlier test.
    ShadowReactContext.reset();
    ShadowProcessCameraProvider.reset();
    CameraJobsTest.addCamera("0", CameraMetadata.LENS_FACING_BACK, false, 1f, 4f);
    // The casts rely on the order of the list the package returns: index 0 is the camera module
    // and index 2 the editor module.
    cameraModule = (CCCameraModule) cameraPackage.createNativeModules(app).get(0);
    // saveImage writes under this root, which the photo test checks on the saved file's parent
    // folder.
    cameraModule.setStoragePath(tmp.getRoot().getPath());
    editor = (CCEditorModule) cameraPackage.createNativeModules(app).get(2);
    // A plain green 1200x900 scene, so the saved image can be checked for green where no stroke
    // was drawn.
    Bitmap scene = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
    scene.eraseColor(Color.GREEN);
    CameraJobsTest.setScene(scene, tmp.newFile("scene.png"));
    // View tag 21 with a full camera (not preview only) at normal resolution; the two trailing
    // arguments are passed as null.
    view = ((CCCameraManager) cameraPackage.createViewManagers(app).get(0)).createView(21,
        new ThemedReactContext(app, app), new ReactStylesDiffMap(JavaOnlyMap.of("previewOnly", false, "resolution", "normal")), null, null);
    // Setting the view as an activity's content gives it a window, so it can lay out and receive
    // touches.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
    frames();
  }

  @After
  public void tearDown() {
    // setScene stores the scene file in this system property; clearing it keeps the next test from
    // capturing this test's scene.
    System.clearProperty(ShadowImageCapture.SCENE_PROPERTY);
  }

  private static void frames() {
    // Runs whatever the main looper has due within 50 ms, enough for one round of posted work and
    // renderer frames.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  /**
   * Arguments come in triples of action, x and y, e.g. DOWN,100,100 then MOVE,150,120; a length
   * that isn't a multiple of three runs past the array's end.
   */
  private void touches(int... actionsAndPoints) {
    for (int i = 0; i < actionsAndPoints.length; i += 3) {
      view.dispatchTouchEvent(CameraJobsTest.touch(actionsAndPoints[i], actionsAndPoints[i + 1], actionsAndPoints[i + 2]));
    }
    frames();
  }

  private static String history() {
    // Throws if no history event was ever sent, so it must only follow an edit.
    List<ShadowReactContext.JsCall> calls = ShadowReactContext.events(CCCameraView.EVENT_EDITOR_HISTORY);
    ReadableMap history = (ReadableMap) calls.get(calls.size() - 1).data();
    return "undo " + history.getBoolean("undoAvailable") + ", redo " + history.getBoolean("redoAvailable");
  }

  /** The resolved value, or the rejection's code. */
  private static Object answer(Consumer<Promise> call) {
    List<Object> answers = new ArrayList<>();
    call.accept(new PromiseImpl(a -> answers.add(a[0]), a -> answers.add(((ReadableMap) a[0]).getString("code"))));
    frames();
    return answers.get(0);
  }

  @Test
  public void photoOpensTheEditorWhereStrokesElementsStickersAndStyleAreUndoableAndSaved() throws Exception {
    // A capture opens the editor: the 1200x900 landscape scene comes back as a 768x1024 portrait
    // image.
    view.onCaptureButtonPress();
    frames();
    ShadowJNIExportsGL.Editor state = ShadowJNIExportsGL.latest();
    assertEquals(768, state.imageWidth);
    assertEquals(1024, state.imageHeight);
    // The editor is given a font copied from raw resources; over 100 000 bytes shows the whole
    // file arrived.
    assertTrue(new File(state.fontPath).length() > 100_000);
    // Orientation changes reach the editor state after a frame; it is reset to 0 so the rest of
    // the test runs upright.
    cameraModule.updateOrientation(90);
    frames();
    assertEquals(90, state.orientation);
    cameraModule.updateOrientation(0);

    // Channels go in as 0–255 and come out of saveJSON divided down, so 255,0,0 is stored as
    // [1,0,0] with thickness 6.
    editor.setActiveStyle(JavaOnlyMap.of("color", JavaOnlyArray.of(255, 0, 0), "thickness", 6.0), false);
    editor.setSketchModeEnabled(true);
    // With sketch mode on, one drag from (100,100) to (150,120) makes one undoable stroke.
    touches(MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 150, 120, MotionEvent.ACTION_UP, 150, 120);
    assertEquals("undo true, redo false", history());
    // History now holds a stroke and a text; undoing both leaves only redo, and two redos return
    // to the end where only undo is left.
    editor.addElement("text", JavaOnlyArray.of("Crack in wall"));
    editor.undo();
    frames();
    assertEquals("undo true, redo true", history());
    editor.undo();
    frames();
    assertEquals("undo false, redo true", history());
    editor.redo();
    editor.redo();
    frames();
    assertEquals("undo true, redo false", history());

    // The sticker JSON and its "head" resource have no local file yet, so the editor asks JS for
    // both URLs, listing the resource before the sticker itself.
    editor.addSticker("https://stickers.test/arrow.json", null,
        JavaOnlyArray.of(JavaOnlyMap.of("key", "head", "url", "https://stickers.test/head.png", "src", null)));
    frames();
    List<ShadowReactContext.JsCall> requests = ShadowReactContext.events(CCCameraView.EVENT_EDITOR_STICKER_URLS);
    assertEquals(JavaOnlyArray.of("https://stickers.test/head.png", "https://stickers.test/arrow.json"),
        ((ReadableMap) requests.get(0).data()).getArray("urls"));
    // Answers the request; saveJSON then lists this mapping under localPaths.
    editor.setURLLocalPath("https://stickers.test/head.png", "/cache/head.png");

    // Elements are saved in the order they were added: stroke, text, sticker.
    JSONObject json = new JSONObject((String) answer(editor::saveJSON));
    JSONArray elements = json.getJSONArray("elements");
    JSONObject strokeStyle = elements.getJSONObject(0).getJSONObject("style");
    assertEquals("[1,0,0] 6", strokeStyle.getJSONArray("color") + " " + strokeStyle.getInt("thickness"));
    assertEquals("Crack in wall", elements.getJSONObject(1).getJSONArray("params").getString(0));
    assertEquals("sticker", elements.getJSONObject(2).getString("type"));
    assertEquals("/cache/head.png", json.getJSONObject("localPaths").getString("https://stickers.test/head.png"));

    ReadableMap saved = (ReadableMap) answer(editor::saveImage);
    File jpeg = new File(saved.getString("filename").substring("file://".length()));
    assertEquals(tmp.getRoot(), jpeg.getParentFile());
    Bitmap written = BitmapFactory.decodeFile(jpeg.getPath());
    assertEquals(768, written.getWidth());
    assertEquals(1024, saved.getInt("height"));
    // (300,500) lies away from the stroke drawn near (100..150, 100..120), so it shows the green
    // scene.
    int pixel = written.getPixel(300, 500);
    assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);

    // Closing the editor drops its renderer from the view.
    editor.closeEditor();
    frames();
    assertNull(view.getEditorRenderer());
  }

  @Test
  public void closingTheEditorFreesItsNativeEditorAndTheNextOneStillEditsAndSaves() {
    // Counts the native editors alive before the loop; each open must add exactly one and each
    // close must free it.
    int alive = ShadowJNIExportsGL.alive();
    for (int i = 0; i < 2; i++) {
      // The second round shows that an editor opened after one was freed still draws and saves; a
      // 400x300 bitmap saves at width 400.
      view.enterEditorMode(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), true);
      frames();
      assertEquals(alive + 1, ShadowJNIExportsGL.alive());
      editor.setSketchModeEnabled(true);
      touches(MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 150, 120, MotionEvent.ACTION_UP, 150, 120);
      assertEquals("undo true, redo false", history());
      assertEquals(400, ((ReadableMap) answer(editor::saveImage)).getInt("width"));
      editor.closeEditor();
      frames();
      assertEquals(alive, ShadowJNIExportsGL.alive());
    }
  }

  @Test
  public void actionsWaitForTheSurfaceThenRunInOrderOnTheNextFrame() {
    List<String> ran = new ArrayList<>();
    // A bare renderer, not yet attached to a surface.
    GLRenderer renderer = new GLRenderer(app, view);
    renderer.queueAction(ptr -> ran.add("a"));
    // Actions queued before onSurfaceCreated stay queued through a frame.
    renderer.onDrawFrame(null);
    assertEquals(List.of(), ran);

    renderer.onSurfaceCreated(null, null);
    // "c" is queued while "b" runs; it must wait for the following frame, not run in the same
    // pass.
    renderer.queueAction(ptr -> {
      ran.add("b");
      renderer.queueAction(p -> ran.add("c"));
    });
    renderer.onDrawFrame(null);
    assertEquals(List.of("a", "b"), ran);
    renderer.onDrawFrame(null);
    assertEquals(List.of("a", "b", "c"), ran);
  }

  /**
   * Joins the name and data of every onEditor* call in send order, each followed by a space.
   */
  private static String events() {
    StringBuilder text = new StringBuilder();
    for (ShadowReactContext.JsCall call : ShadowReactContext.jsCalls()) {
      if (call.eventName().startsWith("onEditor")) text.append(call.eventName()).append(call.data()).append(' ');
    }
    return text.toString();
  }

  @Test
  public void editorEventsReachJsOnlyWhenSomethingChanged() {
    GLRenderer renderer = new GLRenderer(app, view);
    renderer.onSurfaceCreated(null, null);
    // With nothing changed, a first frame sends no editor events.
    renderer.onDrawFrame(null);
    assertEquals("", events());

    renderer.queueAction(ptr -> JNIExportsGL.addElement(ptr, "text", new String[] {"Leak", "here"}));
    // A tap at (5,5) over the new text selects it, which sends the text-button event with the
    // element's strings.
    renderer.touchSingleStart(5, 5);
    renderer.touchSingleEnd();
    renderer.onDrawFrame(null);
    renderer.onDrawFrame(null);
    String added = "onEditorHistoryChanged{redoAvailable=false, undoAvailable=true} "
        + "onEditorColorAdjustChanged{saturation=0.0, brightness=0.0, contrast=0.0} onEditorSelectionChanged{} ";
    String text = "onEditorTextButtonPressed{texts=[Leak, here]} ";
    assertEquals(added + text, events());

    // The second deselect and the sticker share the same frames; the expected string holds one
    // history, colour and selection triple after the sticker request, so unchanged state is not
    // sent again.
    renderer.queueAction(JNIExportsGL::deselect);
    renderer.queueAction(JNIExportsGL::deselect);
    renderer.queueAction(ptr -> JNIExportsGL.addElementSticker(ptr, "https://stickers.test/a.json", null));
    renderer.onDrawFrame(null);
    renderer.onDrawFrame(null);
    assertEquals(added + text + "onEditorStickerURLsRequested{urls=[https://stickers.test/a.json]} " + added, events());
  }

  @Test
  public void onlyArgb8888ImagesAreShownAndNothingIsSavedWithoutEditorOrImage() {
    // No editor open yet.
    assertEquals("E_NO_EDITOR", answer(editor::saveImage));
    // An RGB_565 image opens no image in the editor, so saving is refused with E_NO_IMAGE.
    view.enterEditorMode(Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565), true);
    assertEquals("E_NO_IMAGE", answer(editor::saveImage));
    view.enterEditorMode(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), true);
    assertEquals(4, ((ReadableMap) answer(editor::saveImage)).getInt("width"));
  }

  @Test
  public void readableMapsParseWithFallbacksAndDropBadEntries() {
    // A two-channel colour falls back to (255,0,255); thickness given as the string "3" and
    // fillPath given as 1.0 are wrong types and become null.
    assertEquals("[ElementStyle] color: (255, 0, 255), thickness: null, highlighterMode: yes, closePath: null, fillPath: null",
        ReadableMapUtils.styleFromReadableMap(JavaOnlyMap.of("color", JavaOnlyArray.of(10, 20),
            "thickness", "3", "highlighterMode", true, "fillPath", 1.0)).toString());
    // Only the first three of four colour channels are kept; thickness 2.5 passes through and
    // closePath false prints as "no".
    assertEquals("[ElementStyle] color: (10, 20, 30), thickness: 2.5, highlighterMode: null, closePath: no, fillPath: null",
        ReadableMapUtils.styleFromReadableMap(JavaOnlyMap.of("color", JavaOnlyArray.of(10, 20, 30, 40),
            "thickness", 2.5, "closePath", false)).toString());
    // Resources without a key or a url are dropped; a null src is allowed.
    assertEquals("[Resource {a: \"https://s.test/a\"}]", ReadableMapUtils.resourcesFromReadableArray(JavaOnlyArray.of(
        JavaOnlyMap.of("key", "a", "url", "https://s.test/a", "src", null),
        JavaOnlyMap.of("key", null, "url", "https://s.test/b", "src", "/b.png"),
        JavaOnlyMap.of("key", "c", "url", null, "src", null))).toString());
    // Non-numeric and null items are skipped, not turned into zeros.
    assertArrayEquals(new float[] {1f, 2.5f}, ReadableMapUtils.floatsFromReadableArray(JavaOnlyArray.of(1.0, "x", null, 2.5)), 0f);
    assertArrayEquals(new String[] {"x", "y"}, ReadableMapUtils.stringsFromReadableArray(JavaOnlyArray.of("x", null, 3.0, "y")));
  }

  @Test
  public void resourcesAreCopiedOnceAndFailedCopiesLeaveNoFile() throws IOException {
    // The first call copies the raw resource byte for byte into a file named font.ttf.
    File font = ResourcesFromDisk.fetchResourceAsFile(app, R.raw.roboto_bold, "font.ttf");
    try (InputStream in = app.getResources().openRawResource(R.raw.roboto_bold)) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(font.toPath()));
    }
    // Overwriting the copy and fetching again returns the overwritten text, so an existing file is
    // reused rather than copied again.
    Files.writeString(font.toPath(), "earlier copy");
    assertEquals("earlier copy", Files.readString(ResourcesFromDisk.fetchResourceAsFile(app, R.raw.roboto_bold, "font.ttf").toPath()));

    // For an id the test expects to have no resource, the call returns null and leaves no file
    // behind.
    assertNull(ResourcesFromDisk.fetchResourceAsFile(app, R.raw.roboto_bold + 1, "missing.bin"));
    assertFalse(new File(app.getFilesDir(), "missing.bin").exists());

    Resources res = app.getResources();
    Context failing = new ContextWrapper(app) {
      @Override
      public Resources getResources() {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
          @Override
          public InputStream openRawResource(int id) {
            // A stream that yields ten bytes and then fails, so the copy breaks partway through.
            return new InputStream() {
              int read;

              @Override
              public int read() throws IOException {
                if (read++ < 10) return 1;
                throw new IOException("read error");
              }
            };
          }
        };
      }
    };
    // After the failed read the call returns null and the partly written file is gone.
    assertNull(ResourcesFromDisk.fetchResourceAsFile(failing, R.raw.icon_text_64, "icon.png"));
    assertFalse(new File(app.getFilesDir(), "icon.png").exists());
  }

  @Test
  public void oneFingerGesturesGiveWayToTwoFingerOnesUntilAllFingersAreUp() {
    List<String> calls = new ArrayList<>();
    // A proxy listener records each call as its method name plus its arguments, if any.
    MultitouchHandler handler = new MultitouchHandler((MultitouchHandler.MultitouchListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {MultitouchHandler.MultitouchListener.class},
        (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)))));
    // Shifting a pointer index by ACTION_POINTER_INDEX_SHIFT puts it into the action word: second
    // is pointer 1, 2 * second is pointer 2.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    for (MotionEvent event : new MotionEvent[] {
        CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 10, 10),
        CameraJobsTest.touch(MotionEvent.ACTION_MOVE, 12, 10),
        CameraJobsTest.touch(MotionEvent.ACTION_POINTER_DOWN | second, 12, 10, 50, 50),
        CameraJobsTest.touch(MotionEvent.ACTION_MOVE, 14, 10, 60, 60),
        CameraJobsTest.touch(MotionEvent.ACTION_POINTER_DOWN | 2 * second, 14, 10, 60, 60, 90, 90),
        CameraJobsTest.touch(MotionEvent.ACTION_POINTER_UP | second, 14, 10, 60, 60, 90, 90),
        CameraJobsTest.touch(MotionEvent.ACTION_MOVE, 20, 20, 90, 90),
        CameraJobsTest.touch(MotionEvent.ACTION_UP, 20, 20)}) {
      handler.onTouchEvent(event);
    }
    // The second finger ends the one-finger gesture and starts a two-finger one; the third finger
    // adds no call, and after a finger lifts no single gesture restarts and nothing more is
    // reported before the last finger is up.
    assertEquals(List.of("touchSingleStart[10.0, 10.0]", "touchSingleMove[12.0, 10.0]", "touchSingleEnd",
        "touchDoubleStart[12.0, 10.0, 50.0, 50.0]", "touchDoubleMove[14.0, 10.0, 60.0, 60.0]", "touchDoubleEnd"), calls);
  }
}
