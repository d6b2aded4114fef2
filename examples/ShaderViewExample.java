/*
 * Mounts RNShaderView through ShaderPackage's first view manager in a set-up Activity, with a
 * fragment shader and three uniforms: a texture from a PNG, a float and a time value. It lets the
 * view draw for 100 ms of looper time. It then sends a saveImage command with a size, a flip, a
 * quality and a brightness override, and drains the looper. The onSaveImage events are printed,
 * and the written file is decoded so its byte size and pixel dimensions can be printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.zalnevan.ShaderPackage;
import com.zalnevan.ShaderView;
import com.zalnevan.ShaderViewManager;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * JavaScript's side of RNShaderView: mounts it with a fragment shader and uniforms, lets it draw,
 * then asks for a saved image with one uniform overridden and waits for onSaveImage.
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderViewExample {
  /**
   * The output is the texture sample times brightness times 0.5+0.5*sin(time), a factor between 0
   * and 1. At time 0, sin is 0, so the factor is 0.5, and with brightness 0.8 each channel comes
   * out at 0.4 of the texture's.
   */
  private static final String FRAG = "precision mediump float;\n"
      + "varying vec2 uv;\n"
      + "uniform sampler2D image;\n"
      + "uniform float brightness;\n"
      + "uniform float time;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(image, uv) * brightness * (0.5 + 0.5 * sin(time));\n"
      + "}\n";

  /**
   * Builds one entry of the uniforms array in the shape the view's props take: a type tag, the
   * GLSL name and the value.
   */
  private static JavaOnlyMap uniform(String utype, String uname, Object value) {
    return JavaOnlyMap.of("utype", utype, "uname", uname, "value", value);
  }

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Wraps the activity in both contexts, so the view and its events are tied to this activity.
    ThemedReactContext context = new ThemedReactContext(new ReactApplicationContext(activity), activity);
    ShaderViewManager manager =
        new ShaderPackage().createViewManagers(context.getReactApplicationContext()).get(0);

    File picture = new File(activity.getCacheDir(), "picture.png");
    try (FileOutputStream os = new FileOutputStream(picture)) {
      // Writes a fresh 64x32 bitmap as the "image" texture. PNG is lossless, so the quality
      // argument of 100 has no effect.
      Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
    }

    // <RNShaderView fragmentSourceGLSL={FRAG} uniforms={[...]} onSaveImage={...} />
    ShaderView view = manager.createView(1, context, new ReactStylesDiffMap(JavaOnlyMap.of(
        "fragmentSourceGLSL", FRAG,
        "uniforms", JavaOnlyArray.of(
            uniform("UTYPE_TEXTURE2D", "image", picture.getPath()),
            uniform("UTYPE_FLOAT", "brightness", 0.8),
            uniform("UTYPE_TIME", "time", 0.0)))), null, null);
    // The view gets a window here, and the 100 ms idle then runs the draw work it posts.
    activity.setContentView(view);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    File out = new File(activity.getCacheDir(), "shader.jpg");
    // The command's single argument is a map: a 320x240 output size given as doubles, flipY, a
    // quality of 0.9 and a brightness of 1.0 in place of the mounted 0.8.
    manager.receiveCommand(view, "saveImage", JavaOnlyArray.of(JavaOnlyMap.of(
        "filename", out.getPath(), "width", 320.0, "height", 240.0, "flipY", true, "quality", 0.9,
        "uniforms", JavaOnlyArray.of(uniform("UTYPE_FLOAT", "brightness", 1.0)))));
    // Drains the looper so the save runs and onSaveImage is recorded before it is read.
    shadowOf(Looper.getMainLooper()).idle();

    for (ShadowReactContext.JsCall call : ShadowReactContext.events("onSaveImage")) {
      System.out.println("event " + call.eventName() + " -> " + call.data());
    }
    // decodeFile returns null when the file is missing or cannot be decoded, in which case
    // getWidth throws.
    Bitmap written = BitmapFactory.decodeFile(out.getPath());
    System.out.println("wrote " + out.getPath() + " (" + out.length() + " bytes, JPEG "
        + written.getWidth() + "x" + written.getHeight() + ")");
  }
}
