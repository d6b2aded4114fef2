// Stand-in for the camera hardware under CameraX: a still capture delivers the scene picture named by the camera.scene property as the sensor's JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Surface;

import androidx.camera.lifecycle.ShadowProcessCameraProvider;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ImageCapture.class)
public class ShadowImageCapture {
  /** System property holding the path of the picture in front of the camera. */
  public static final String SCENE_PROPERTY = "camera.scene";
  /** The sensor is mounted as phones mount their back camera: a quarter turn from the screen. */
  static final int SENSOR_ORIENTATION = 90;

  @RealObject private ImageCapture realImageCapture;

  @Implementation
  protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
    if (!ShadowProcessCameraProvider.boundUseCases().contains(realImageCapture)) {
      executor.execute(() -> callback.onError(new ImageCaptureException(
          ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)));
      return;
    }
    String scene = System.getProperty(SCENE_PROPERTY);
    Bitmap frame = scene == null ? null : BitmapFactory.decodeFile(scene);
    if (frame == null) {
      executor.execute(() -> callback.onError(new ImageCaptureException(
          ImageCapture.ERROR_CAPTURE_FAILED, "No frame from the camera", null)));
      return;
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    int screenDegrees = 90 * (realImageCapture.getTargetRotation() - Surface.ROTATION_0);
    int rotation = (SENSOR_ORIENTATION - screenDegrees + 360) % 360;
    SceneImageProxy proxy = new SceneImageProxy(jpeg.toByteArray(), frame.getWidth(), frame.getHeight(), rotation);
    executor.execute(() -> callback.onCaptureSuccess(proxy));
  }
}
