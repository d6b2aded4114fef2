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

  /** The picture in front of the camera, or null when no scene is set or it can't be read. */
  public static Bitmap scene() {
    String scene = System.getProperty(SCENE_PROPERTY);
    return scene == null ? null : BitmapFactory.decodeFile(scene);
  }

  /** Clockwise turn of the sensor's image for a use case's target rotation (a Surface.ROTATION_*). */
  static int imageRotation(int targetRotation) {
    int screenDegrees = 90 * (targetRotation - Surface.ROTATION_0);
    return (SENSOR_ORIENTATION - screenDegrees + 360) % 360;
  }

  @RealObject private ImageCapture realImageCapture;

  @Implementation
  protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
    if (!ShadowProcessCameraProvider.boundUseCases().contains(realImageCapture)) {
      executor.execute(() -> callback.onError(new ImageCaptureException(
          ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)));
      return;
    }
    Bitmap frame = scene();
    if (frame == null) {
      executor.execute(() -> callback.onError(new ImageCaptureException(
          ImageCapture.ERROR_CAPTURE_FAILED, "No frame from the camera", null)));
      return;
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    int rotation = imageRotation(realImageCapture.getTargetRotation());
    SceneImageProxy proxy = new SceneImageProxy(jpeg.toByteArray(), frame.getWidth(), frame.getHeight(), rotation);
    executor.execute(() -> callback.onCaptureSuccess(proxy));
  }
}
