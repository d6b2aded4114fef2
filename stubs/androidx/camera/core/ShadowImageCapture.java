// Stand-in for the camera hardware under CameraX: a still capture delivers the scene picture named by the camera.scene property, cut to the capture's aspect ratio, as the sensor's JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Surface;

import androidx.camera.core.impl.ImageOutputConfig;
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

  /** The centre of a sensor frame of this size cut to the aspect ratio the use case asks for (4:3 unless it asks for 16:9). */
  static Rect crop(int width, int height, UseCase useCase) {
    ImageOutputConfig config = (ImageOutputConfig) useCase.getCurrentConfig();
    float ratio = config.hasTargetAspectRatio() && config.getTargetAspectRatio() == AspectRatio.RATIO_16_9 ? 16f / 9 : 4f / 3;
    int w = Math.min(width, Math.round(height * ratio)), h = Math.min(height, Math.round(width / ratio));
    int left = (width - w) / 2, top = (height - h) / 2;
    return new Rect(left, top, left + w, top + h);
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
    Rect crop = crop(frame.getWidth(), frame.getHeight(), realImageCapture);
    frame = Bitmap.createBitmap(frame, crop.left, crop.top, crop.width(), crop.height());
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    int rotation = imageRotation(realImageCapture.getTargetRotation());
    SceneImageProxy proxy = new SceneImageProxy(jpeg.toByteArray(), frame.getWidth(), frame.getHeight(), rotation);
    executor.execute(() -> callback.onCaptureSuccess(proxy));
  }
}
