package com.alvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import com.alvitro.gl.GLRenderer;
import com.alvitro.jniexports.JNIExportsGL;
import com.alvitro.jniexports.ShadowJNIExportsGL;
import com.alvitro.utils.MultitouchHandler;
import com.alvitro.utils.ReadableMapUtils;
import com.alvitro.utils.ResourcesFromDisk;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the editor's jobs: the renderer's action queue and events, input checks, parsing, resources, touches. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {
  private final ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  private final CCCameraView view = new CCCameraView(new ThemedReactContext(app, app));

  private static String events() {
    StringBuilder text = new StringBuilder();
    for (ShadowReactContext.JsCall call : ShadowReactContext.jsCalls()) {
      if (call.eventName().startsWith("onEditor")) text.append(call.eventName()).append(call.data()).append(' ');
    }
    return text.toString().trim();
  }

  @Test
  public void actionsWaitForTheSurfaceThenRunInOrderOnTheNextFrame() {
    List<String> ran = new ArrayList<>();
    GLRenderer renderer = new GLRenderer(app, view);
    renderer.queueAction(ptr -> ran.add("a"));
    renderer.onDrawFrame(null);
    assertEquals(List.of(), ran);

    renderer.onSurfaceCreated(null, null);
    renderer.queueAction(ptr -> {
      ran.add("b");
      renderer.queueAction(p -> ran.add("c"));
    });
    renderer.onDrawFrame(null);
    assertEquals(List.of("a", "b"), ran);
    renderer.onDrawFrame(null);
    assertEquals(List.of("a", "b", "c"), ran);
  }

  @Test
  public void editorEventsReachJsOnlyWhenSomethingChanged() {
    ShadowReactContext.reset();
    GLRenderer renderer = new GLRenderer(app, view);
    renderer.onSurfaceCreated(null, null);
    renderer.onDrawFrame(null);
    assertEquals("", events());

    renderer.queueAction(ptr -> JNIExportsGL.addElement(ptr, "text", new String[] {"Leak", "here"}));
    renderer.touchSingleStart(5, 5);
    renderer.touchSingleEnd();
    renderer.onDrawFrame(null);
    renderer.onDrawFrame(null);
    String added = "onEditorHistoryChanged{redoAvailable=false, undoAvailable=true} "
        + "onEditorColorAdjustChanged{saturation=0.0, brightness=0.0, contrast=0.0} onEditorSelectionChanged{}";
    assertEquals(added + " onEditorTextButtonPressed{texts=[Leak, here]}", events());

    renderer.queueAction(JNIExportsGL::deselect);
    renderer.queueAction(JNIExportsGL::deselect);
    renderer.queueAction(ptr -> JNIExportsGL.addElementSticker(ptr, "https://stickers.test/a.json", null));
    renderer.onDrawFrame(null);
    renderer.onDrawFrame(null);
    assertEquals(added + " onEditorTextButtonPressed{texts=[Leak, here]} "
        + "onEditorStickerURLsRequested{urls=[https://stickers.test/a.json]} " + added, events());
  }

  private static Object save(CCEditorModule editor) {
    List<Object> answers = new ArrayList<>();
    editor.saveImage(new PromiseImpl(a -> answers.add(a[0]), a -> answers.add(((ReadableMap) a[0]).getString("code"))));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    return answers.get(0);
  }

  @Test
  public void onlyArgb8888ImagesAreShownAndNothingIsSavedWithoutEditorOrImage() {
    CCEditorModule editor = new CCEditorModule(app);
    CCCameraManager.latestView = view;
    CCCameraModule.storagePath = app.getCacheDir();
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("E_NO_EDITOR", save(editor));

    view.enterEditorMode(Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565), true);
    assertEquals("E_NO_IMAGE", save(editor));

    view.enterEditorMode(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), true);
    assertEquals(4, ((ReadableMap) save(editor)).getInt("width"));
    CCCameraManager.latestView = null;
  }

  @Test
  public void readableMapsParseWithFallbacksAndDropBadEntries() {
    assertEquals("[ElementStyle] color: (255, 0, 255), thickness: null, highlighterMode: yes, closePath: null, fillPath: null",
        ReadableMapUtils.styleFromReadableMap(JavaOnlyMap.of("color", JavaOnlyArray.of(10, 20),
            "thickness", "3", "highlighterMode", true, "fillPath", 1.0)).toString());
    assertEquals("[ElementStyle] color: (10, 20, 30), thickness: 2.5, highlighterMode: null, closePath: no, fillPath: null",
        ReadableMapUtils.styleFromReadableMap(JavaOnlyMap.of("color", JavaOnlyArray.of(10, 20, 30, 40),
            "thickness", 2.5, "closePath", false)).toString());
    assertEquals("[Resource {a: \"https://s.test/a\"}]", ReadableMapUtils.resourcesFromReadableArray(JavaOnlyArray.of(
        JavaOnlyMap.of("key", "a", "url", "https://s.test/a", "src", null),
        JavaOnlyMap.of("key", null, "url", "https://s.test/b", "src", "/b.png"),
        JavaOnlyMap.of("key", "c", "url", null, "src", null))).toString());
    assertArrayEquals(new float[] {1f, 2.5f}, ReadableMapUtils.floatsFromReadableArray(JavaOnlyArray.of(1.0, "x", null, 2.5)), 0f);
    assertArrayEquals(new String[] {"x", "y"}, ReadableMapUtils.stringsFromReadableArray(JavaOnlyArray.of("x", null, 3.0, "y")));
  }

  @Test
  public void resourcesAreCopiedOnceAndFailedCopiesLeaveNoFile() throws IOException {
    File font = ResourcesFromDisk.fetchResourceAsFile(app, R.raw.roboto_bold, "font.ttf");
    try (InputStream in = app.getResources().openRawResource(R.raw.roboto_bold)) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(font.toPath()));
    }
    Files.writeString(font.toPath(), "earlier copy");
    assertEquals("earlier copy", Files.readString(ResourcesFromDisk.fetchResourceAsFile(app, R.raw.roboto_bold, "font.ttf").toPath()));

    assertNull(ResourcesFromDisk.fetchResourceAsFile(app, R.raw.roboto_bold + 1, "missing.bin"));
    assertFalse(new File(app.getFilesDir(), "missing.bin").exists());

    Resources res = app.getResources();
    Context failing = new ContextWrapper(app) {
      @Override
      public Resources getResources() {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
          @Override
          public InputStream openRawResource(int id) {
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
    assertNull(ResourcesFromDisk.fetchResourceAsFile(failing, R.raw.icon_text_64, "icon.png"));
    assertFalse(new File(app.getFilesDir(), "icon.png").exists());
  }

  @Test
  public void oneFingerGesturesGiveWayToTwoFingerOnesUntilAllFingersAreUp() {
    List<String> calls = new ArrayList<>();
    MultitouchHandler handler = new MultitouchHandler((MultitouchHandler.MultitouchListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {MultitouchHandler.MultitouchListener.class},
        (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)))));
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    for (MotionEvent event : new MotionEvent[] {
        CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 10, 10),
        CameraJobsTest.touch(MotionEvent.ACTION_MOVE, 12, 10),
        CameraJobsTest.touch(MotionEvent.ACTION_POINTER_DOWN | second, 12, 10, 50, 50),
        CameraJobsTest.touch(MotionEvent.ACTION_MOVE, 14, 10, 60, 60),
        CameraJobsTest.touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 14, 10, 60, 60, 90, 90),
        CameraJobsTest.touch(MotionEvent.ACTION_POINTER_UP | second, 14, 10, 60, 60, 90, 90),
        CameraJobsTest.touch(MotionEvent.ACTION_MOVE, 20, 20, 90, 90),
        CameraJobsTest.touch(MotionEvent.ACTION_UP, 20, 20)}) {
      handler.onTouchEvent(event);
    }
    assertEquals(List.of("touchSingleStart[10.0, 10.0]", "touchSingleMove[12.0, 10.0]", "touchSingleEnd",
        "touchDoubleStart[12.0, 10.0, 50.0, 50.0]", "touchDoubleMove[14.0, 10.0, 60.0, 60.0]", "touchDoubleEnd"), calls);
  }
}
