/*
 * Robolectric tests of the RNShaderView view manager from ShaderPackage. The tests create views
 * from a fragment source and a uniform list, attach them to an activity so GL work runs, and call
 * saveImage, which writes a JPEG and emits onSaveImage. Uniforms parsing is also tested directly.
 * GLES20 calls go through RecordingGLES20, which keeps shader sources, float uniform values and
 * texture sizes in static lists. Rendering proceeds as the main looper is idled. Because the
 * recorded state is static, each test clears it or slices past older entries.
 */
package com.zalnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.View;
import com.facebook.react.PackageList;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.zalnevan.glcore.Uniforms;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShaderViewTest.RecordingGLES20.class)
public class ShaderViewTest {
  /** Records the shader sources, float uniform values and texture sizes that reach GL. */
  @Implements(GLES20.class)
  public static class RecordingGLES20 extends ShadowGLES20 {
    /**
     * These lists are static and live across tests. setUp clears sources and floats, and
     * textureSizes is cleared only by the test that reads it.
     */
    static final List<String> sources = new ArrayList<>();
    static final List<Float> floats = new ArrayList<>();
    static final List<String> textureSizes = new ArrayList<>();

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
        int border, int format, int type, Buffer pixels) {
      // Only the dimensions are recorded. The pixel data is ignored.
      textureSizes.add(width + "x" + height);
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
      sources.add(source);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
      floats.add(x);
    }
  }

  /**
   * The single float uniform f is what the float recordings follow.
   */
  private static final String FRAG = "uniform float f; void main() { gl_FragColor = vec4(f); }";

  /**
   * Field initialisers run for each test instance, so every test gets its own activity, React
   * context and output file.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final ThemedReactContext context =
      new ThemedReactContext(new ReactApplicationContext(activity), activity);
  private final File out = new File(activity.getCacheDir(), "out.jpg");
  private ShaderViewManager manager;
  private int earlierEvents;

  @Before
  public void findManager() {
    RecordingGLES20.sources.clear();
    RecordingGLES20.floats.clear();
    // ShadowReactContext keeps events from earlier tests, so this count marks where this test's
    // events begin.
    earlierEvents = ShadowReactContext.events("onSaveImage").size();
    // The manager is found by scanning the app's package list for ShaderPackage. If none is found,
    // manager stays null and the getName check fails.
    for (ReactPackage p : new PackageList(activity.getApplication()).getPackages()) {
      if (p instanceof ShaderPackage) {
        manager = ((ShaderPackage) p).createViewManagers(context.getReactApplicationContext()).get(0);
      }
    }
    assertEquals("RNShaderView", manager.getName());
  }

  /** The onSaveImage events of this test (the recorded calls outlive a test). */
  private List<ShadowReactContext.JsCall> saveEvents() {
    List<ShadowReactContext.JsCall> events = ShadowReactContext.events("onSaveImage");
    return events.subList(earlierEvents, events.size());
  }

  private static JavaOnlyMap uniform(String utype, String uname, Object value) {
    return JavaOnlyMap.of("utype", utype, "uname", uname, "value", value);
  }

  private ShaderView create(String fragment, JavaOnlyArray uniforms) {
    // Tag 7 is the view id that comes back as the first argument of onSaveImage.
    return manager.createView(7, context, new ReactStylesDiffMap(
        JavaOnlyMap.of("fragmentSourceGLSL", fragment, "uniforms", uniforms)), null, null);
  }

  private void show(ShaderView view) {
    // Attaching the view starts GL rendering, and the 50 ms idle lets the first frames run.
    activity.setContentView(view);
    idleFor(50);
  }

  private static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void saveImage(ShaderView view, Object arg) {
    // A null argument sends no argument array. Anything else is wrapped as a one-element array.
    manager.receiveCommand(view, "saveImage", arg == null ? null : JavaOnlyArray.of(arg));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String picture() throws IOException {
    File file = new File(activity.getCacheDir(), "picture.png");
    try (FileOutputStream os = new FileOutputStream(file)) {
      // A 4x2 PNG, so an uploaded texture from it is recorded as "4x2".
      Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    return file.getPath();
  }

  @Test
  public void savesAnImageOfTheAskedSizeAndTellsJs() throws IOException {
    // One uniform of each kind. The INT value is given as the double 3.0, MAT2 takes four values
    // and VEC2 takes two.
    ShaderView view = create(FRAG, JavaOnlyArray.of(
        uniform("UTYPE_FLOAT", "f", 0.5),
        uniform("UTYPE_VEC2", "v", JavaOnlyArray.of(1.0, 2.0)),
        uniform("UTYPE_INT", "i", 3.0),
        uniform("UTYPE_BOOL", "b", true),
        uniform("UTYPE_MAT2", "m", JavaOnlyArray.of(1.0, 0.0, 0.0, 1.0)),
        uniform("UTYPE_TIME", "t", 0.0),
        uniform("UTYPE_TEXTURE2D", "tex", picture())));
    show(view);

    // Width and height are passed as doubles. The uniforms entry overrides f for this save only.
    saveImage(view, JavaOnlyMap.of("filename", out.getPath(), "width", 40.0, "height", 30.0,
        "flipY", true, "quality", 0.9, "uniforms", JavaOnlyArray.of(uniform("UTYPE_FLOAT", "f", 1.0))));

    byte[] bytes = Files.readAllBytes(out.toPath());
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertEquals((byte) 0xFF, bytes[0]);
    assertEquals((byte) 0xD8, bytes[1]);
    Bitmap written = BitmapFactory.decodeFile(out.getPath());
    assertEquals(40, written.getWidth());
    assertEquals(30, written.getHeight());
    List<ShadowReactContext.JsCall> events = saveEvents();
    assertEquals(1, events.size());
    // The event's first argument is the view tag, and its data map echoes the filename.
    assertEquals(7, events.get(0).args.get(0));
    assertEquals(out.getPath(), ((ReadableMap) events.get(0).data()).getString("filename"));
  }

  @Test
  public void badUniformEntriesAreSkippedAndTheRestApplied() throws IOException {
    Uniforms uniforms = new Uniforms();
    // The first four entries are dropped: a non-map, one with no uname, one with no utype, and
    // UTYPE_NONE. The last two are kept in order, and the INT value 4.0 prints as 4.
    uniforms.update(JavaOnlyArray.of(
        "not a map",
        JavaOnlyMap.of("utype", "UTYPE_FLOAT", "value", 1.0),
        JavaOnlyMap.of("uname", "x", "value", 1.0),
        uniform("UTYPE_NONE", "y", 1.0),
        uniform("UTYPE_FLOAT", "f", 1.5),
        uniform("UTYPE_INT", "i", 4.0)), action -> Unit.INSTANCE);
    assertEquals("[UTYPE_FLOAT:f] 1.5, [UTYPE_INT:i] 4", uniforms.toString());
  }

  @Test
  public void textureUnitsGoInOrderToTextureUniformsOnly() throws IOException {
    String path = picture();
    Uniforms uniforms = new Uniforms();
    uniforms.update(JavaOnlyArray.of(
        uniform("UTYPE_TEXTURE2D", "a", path),
        uniform("UTYPE_FLOAT", "f", 1.0),
        uniform("UTYPE_TEXTURE2D", "b", path)), action -> Unit.INSTANCE);
    // Texture units are numbered 0 and 1 in order across texture uniforms only. The float between
    // them takes no unit.
    assertEquals("[UTYPE_TEXTURE2D:a] (0) \"" + path + "\", [UTYPE_FLOAT:f] 1.0, "
        + "[UTYPE_TEXTURE2D:b] (1) \"" + path + "\"", uniforms.toString());
  }

  @Test
  public void saveImageUsesTheOverridesThenDropsThem() {
    ShaderView view = create(FRAG, JavaOnlyArray.of(uniform("UTYPE_FLOAT", "f", 1.0)));
    show(view);
    // Clearing after the first frames leaves only the floats set from here on.
    RecordingGLES20.floats.clear();

    saveImage(view, JavaOnlyMap.of("filename", out.getPath(), "width", 8.0, "height", 8.0,
        "uniforms", JavaOnlyArray.of(uniform("UTYPE_FLOAT", "f", 2.0))));
    // The save render sets f once, with the override value 2.0.
    assertEquals(List.of(2f), RecordingGLES20.floats);

    RecordingGLES20.floats.clear();
    // Later frames go back to the view's own value, so 2.0 does not appear again.
    idleFor(20);
    assertFalse(RecordingGLES20.floats.isEmpty());
    assertFalse(RecordingGLES20.floats.contains(2f));
  }

  @Test
  public void saveImageWithMissingOrWrongArgumentsWritesNothing() {
    ShaderView view = create(FRAG, JavaOnlyArray.of());
    show(view);
    File out = new File(activity.getCacheDir(), "none.jpg");

    // Six malformed calls: no arguments, an empty array, a bare string, a missing height, a width
    // given as a string, and a numeric filename.
    saveImage(view, null);
    manager.receiveCommand(view, "saveImage", JavaOnlyArray.of());
    saveImage(view, out.getPath());
    saveImage(view, JavaOnlyMap.of("filename", out.getPath(), "width", 8.0));
    saveImage(view, JavaOnlyMap.of("filename", out.getPath(), "width", "8", "height", 8.0));
    saveImage(view, JavaOnlyMap.of("filename", 1.0, "width", 8.0, "height", 8.0));
    // The extra idle gives any deferred write time to happen before the checks.
    idleFor(50);

    assertFalse(out.exists());
    assertTrue(saveEvents().isEmpty());
  }

  @Test
  public void aViewAttachedAgainMakesItsProgramAndTexturesInTheNewContext() throws IOException {
    ShaderView view = create(FRAG, JavaOnlyArray.of(uniform("UTYPE_TEXTURE2D", "tex", picture())));
    show(view);
    // Replacing the content view detaches the shader view, ending its GL context.
    activity.setContentView(new View(activity));
    idleFor(50);
    RecordingGLES20.sources.clear();
    RecordingGLES20.textureSizes.clear();

    show(view);
    // After reattaching, both shaders are compiled again exactly once and the texture is uploaded
    // again.
    assertEquals(List.of(ShaderView.SRC_VERT, FRAG), RecordingGLES20.sources);
    assertEquals("4x2", RecordingGLES20.textureSizes.get(RecordingGLES20.textureSizes.size() - 1));
  }

  @Test
  public void onlyTheFirstFragmentSourceIsUsed() {
    ShaderView view = create(FRAG, JavaOnlyArray.of());
    // Changing fragmentSourceGLSL after creation has no effect, so only FRAG is compiled.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("fragmentSourceGLSL", "void main() {}")));
    show(view);

    assertEquals(List.of(ShaderView.SRC_VERT, FRAG), RecordingGLES20.sources);
  }
}
