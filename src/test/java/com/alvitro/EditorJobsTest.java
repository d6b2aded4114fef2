package com.alvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.camera.core.ShadowImageCapture;
import androidx.camera.lifecycle.ShadowProcessCameraProvider;

import com.alvitro.captureButton.CaptureButtonManager;
import com.alvitro.captureButton.CaptureButtonView;
import com.alvitro.jniexports.ShadowJNIExportsGL;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

/** The photo editor's jobs, as React Native drives them: a capture opens it, JS commands edit and save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final CCCameraPackage cameraPackage = new CCCameraPackage();
  private ReactApplicationContext app;
  private CCCameraModule cameraModule;
  private CCEditorModule editor;
  private CCCameraView view;
  private File storage;

  @Before
  public void setUp() throws Exception {
    ShadowReactContext.reset();
    ShadowProcessCameraProvider.reset();
    app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    CameraJobsTest.addCamera("0", CameraMetadata.LENS_FACING_BACK, false, 1f, 4f);
    storage = tmp.newFolder("photos");
    cameraModule = (CCCameraModule) cameraPackage.createNativeModules(app).get(0);
    cameraModule.setStoragePath(storage.getPath());
    editor = (CCEditorModule) cameraPackage.createNativeModules(app).get(2);
    Bitmap scene = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
    scene.eraseColor(Color.GREEN);
    File sceneFile = tmp.newFile("scene.png");
    try (FileOutputStream out = new FileOutputStream(sceneFile)) {
      scene.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.setProperty(ShadowImageCapture.SCENE_PROPERTY, sceneFile.getPath());
    ThemedReactContext context = new ThemedReactContext(app, app);
    view = ((CCCameraManager) cameraPackage.createViewManagers(app).get(0))
        .createView(21, context, new ReactStylesDiffMap(JavaOnlyMap.of("previewOnly", false, "resolution", "normal")), null, null);
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
    frames();
  }

  @After
  public void tearDown() {
    System.clearProperty(ShadowImageCapture.SCENE_PROPERTY);
  }

  private static void frames() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  private void takePhoto() {
    CaptureButtonView button = ((CaptureButtonManager) cameraPackage.createViewManagers(app).get(1))
        .createView(22, new ThemedReactContext(app, app), new ReactStylesDiffMap(JavaOnlyMap.of()), null, null);
    button.layout(0, 0, 100, 100);
    button.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 50, 50));
    button.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, 50, 50));
    frames();
  }

  private void stroke(float... xy) {
    view.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]));
    for (int i = 2; i < xy.length; i += 2) {
      view.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]));
    }
    view.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
    frames();
  }

  private static ReadableMap lastEvent(String name) {
    List<ShadowReactContext.JsCall> calls = ShadowReactContext.events(name);
    assertFalse("no " + name, calls.isEmpty());
    return (ReadableMap) calls.get(calls.size() - 1).data();
  }

  private static String history() {
    ReadableMap history = lastEvent(CCCameraView.EVENT_EDITOR_HISTORY);
    return "undo " + history.getBoolean("undoAvailable") + ", redo " + history.getBoolean("redoAvailable");
  }

  /** Resolved value, or the rejection's code. */
  private static Object answer(java.util.function.Consumer<PromiseImpl> call) {
    List<Object> answers = new ArrayList<>();
    call.accept(new PromiseImpl(a -> answers.add(a[0]), a -> answers.add(((ReadableMap) a[0]).getString("code"))));
    frames();
    assertEquals(1, answers.size());
    return answers.get(0);
  }

  @Test
  public void photoOpensTheEditorWhereStrokesElementsStickersAndStyleAreUndoableAndSaved() throws Exception {
    takePhoto();
    ShadowJNIExportsGL.Editor state = ShadowJNIExportsGL.latest();
    assertEquals(768, state.imageWidth);
    assertEquals(1024, state.imageHeight);
    assertTrue(new File(state.fontPath).length() > 100_000);
    cameraModule.updateOrientation(90);
    frames();
    assertEquals(90, state.orientation);
    cameraModule.updateOrientation(0);

    editor.setActiveStyle(JavaOnlyMap.of("color", JavaOnlyArray.of(255, 0, 0), "thickness", 6.0), false);
    editor.setSketchModeEnabled(true);
    stroke(100, 100, 150, 120, 200, 160);
    assertEquals("undo true, redo false", history());
    editor.addElement("text", JavaOnlyArray.of("Crack in wall"));
    frames();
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

    editor.addSticker("https://stickers.test/arrow.json", null,
        JavaOnlyArray.of(JavaOnlyMap.of("key", "head", "url", "https://stickers.test/head.png", "src", null)));
    frames();
    assertEquals(JavaOnlyArray.of("https://stickers.test/head.png", "https://stickers.test/arrow.json"),
        lastEvent(CCCameraView.EVENT_EDITOR_STICKER_URLS).getArray("urls"));
    editor.setURLLocalPath("https://stickers.test/head.png", "/cache/head.png");

    JSONObject json = new JSONObject((String) answer(editor::saveJSON));
    JSONArray elements = json.getJSONArray("elements");
    assertEquals("stroke", elements.getJSONObject(0).getString("type"));
    assertEquals("[1,0,0]", elements.getJSONObject(0).getJSONObject("style").getJSONArray("color").toString());
    assertEquals(6, elements.getJSONObject(0).getJSONObject("style").getDouble("thickness"), 1e-6);
    assertEquals("Crack in wall", elements.getJSONObject(1).getJSONArray("params").getString(0));
    assertEquals("sticker", elements.getJSONObject(2).getString("type"));
    assertEquals("/cache/head.png", json.getJSONObject("localPaths").getString("https://stickers.test/head.png"));

    ReadableMap saved = (ReadableMap) answer(editor::saveImage);
    File jpeg = new File(saved.getString("filename").substring("file://".length()));
    assertEquals(storage, jpeg.getParentFile());
    Bitmap written = BitmapFactory.decodeFile(jpeg.getPath());
    assertEquals(768, written.getWidth());
    assertEquals(1024, saved.getInt("height"));
    int pixel = written.getPixel(300, 500);
    assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);

    editor.closeEditor();
    frames();
    assertNull(view.getEditorRenderer());
  }
}
