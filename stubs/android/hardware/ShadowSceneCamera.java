// Stand-in for the camera hardware under android.hardware.Camera: Robolectric's camera shadow, whose takePicture delivers the camera.scene picture as the sensor's JPEG.
package android.hardware;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.ShadowImageCapture;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {
  private static Camera lastOpened;

  @RealObject private Camera camera;

  @Implementation
  protected static Camera open(int cameraId) {
    lastOpened = ShadowCamera.open(cameraId);
    return lastOpened;
  }

  public static Camera lastOpened() {
    return lastOpened;
  }

  /**
   * Like a driver, the shot stops the preview and fails when it isn't running; the scene is
   * scaled to the picture size and its JPEG arrives later on the main looper. No scene: the
   * capture fails.
   */
  @Implementation
  protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    Bitmap frame = ShadowImageCapture.scene();
    if (frame == null || !isPreviewing()) {
      throw new RuntimeException("takePicture failed");
    }
    Camera.Size size = getParameters().getPictureSize();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createScaledBitmap(frame, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 95, out);
    camera.stopPreview();
    if (shutter != null) shutter.onShutter();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (raw != null) raw.onPictureTaken(null, camera);
      if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
    });
  }

  /** Forgets the cameras and the parameters that Robolectric's shadow keeps between tests. */
  @Resetter
  public static void reset() {
    lastOpened = null;
    clearCameraInfo();
    ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
  }
}
