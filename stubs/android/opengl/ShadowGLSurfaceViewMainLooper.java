// Stand-in for GLSurfaceView's GL thread: no GPU driver or EGL here; frames run on the main looper.
package android.opengl;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for GLSurfaceView's GL thread and EGL surface, which need a GPU driver: no thread
 * starts; queued events and the renderer's frames run on the main looper, a frame every 16 ms in
 * continuous mode, while the view is attached to a window and laid out (the surface is the view's
 * size).
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewMainLooper extends ShadowGLSurfaceView {
  private static final long FRAME_MS = 16;

  @RealObject private GLSurfaceView view;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable frame = this::drawFrame;
  /** The GL10 handed to the renderer: there is no GL context, so it answers nothing. */
  private final GL10 gl = (GL10) Proxy.newProxyInstance(
      GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
  private GLSurfaceView.Renderer renderer;
  private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
  private int surfaceWidth = -1;
  private int surfaceHeight = -1;

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    this.renderer = renderer;
    // Detached, the GL thread ends and its EGL context with it: the next attach makes a new one.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {}
      @Override public void onViewDetachedFromWindow(View v) { surfaceWidth = -1; }
    });
    main.post(frame);
  }

  @Implementation
  protected void setRenderMode(int renderMode) {
    this.renderMode = renderMode;
  }

  @Implementation
  protected void queueEvent(Runnable r) {
    main.post(r);
  }

  private void drawFrame() {
    main.removeCallbacks(frame);
    if (view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0) {
      if (surfaceWidth < 0) {
        renderer.onSurfaceCreated(gl, new EGLConfig() {});
      }
      if (surfaceWidth != view.getWidth() || surfaceHeight != view.getHeight()) {
        surfaceWidth = view.getWidth();
        surfaceHeight = view.getHeight();
        renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
      }
      renderer.onDrawFrame(gl);
    }
    if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
      main.postDelayed(frame, FRAME_MS);
    }
  }
}
