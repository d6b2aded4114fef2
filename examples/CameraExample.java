/*
 * Drives one photo capture end to end under Robolectric, the way JavaScript would. It registers a
 * fake back camera, renders a synthetic scene to a PNG and hands that PNG's path to
 * ShadowImageCapture through a system property. It then builds the camera view and the capture
 * button from the package's view managers. A tap on the button is replayed as down and up touch
 * events, and the main looper is drained so that queued work and bridge events run. The recorded
 * JS calls are printed, the photo-taken event's file is opened as a JPEG, and its size, dimensions
 * and EXIF GPS and time tags are printed before the view is dropped.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.ShadowImageCapture;
import androidx.exifinterface.media.ExifInterface;

import com.alvitro.CCCameraManager;
import com.alvitro.CCCameraModule;
import com.alvitro.CCCameraPackage;
import com.alvitro.CCCameraView;
import com.alvitro.captureButton.CaptureButtonManager;
import com.alvitro.captureButton.CaptureButtonView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** JavaScript's side of the camera: mounts the view, presses the capture button, reads the events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraExample {
  @Test
  public void run() throws Exception {
    ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    ThemedReactContext context = new ThemedReactContext(app, app);

    // The device: one back camera, and a scene in front of it (a house against the sky).
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    // Sets the facing key so the registered characteristics describe a back lens, which the shadow
    // CameraManager then lists under id "0".
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
    // 1600x1200 is a 4:3 frame, matching the "aspect4x3" prop below: a sky-blue fill with a brown
    // rectangle from (500,500) to (1100,1200) that runs to the bottom edge.
    Bitmap scene = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(scene);
    canvas.drawColor(Color.rgb(120, 180, 240));
    Paint paint = new Paint();
    paint.setColor(Color.rgb(150, 60, 40));
    canvas.drawRect(500, 500, 1100, 1200, paint);
    File sceneFile = File.createTempFile("scene", ".png");
    try (FileOutputStream out = new FileOutputStream(sceneFile)) {
      scene.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Set before the camera view is created, so the scene path is already in place when the mount
    // and the capture run.
    System.setProperty(ShadowImageCapture.SCENE_PROPERTY, sceneFile.getPath());

    // JS: register the package, set the storage path, mount the camera and the capture button.
    CCCameraPackage cameraPackage = new CCCameraPackage();
    // The first native module is cast to CCCameraModule and given this temp folder as its storage
    // path before any view exists.
    File storage = Files.createTempDirectory("photos").toFile();
    ((CCCameraModule) cameraPackage.createNativeModules(app).get(0)).setStoragePath(storage.getPath());
    CCCameraManager cameraManager = (CCCameraManager) cameraPackage.createViewManagers(app).get(0);
    // These props carry no androidAPIMode key, so CCCameraManager.createViewInstance picks its
    // default backend. Once the props are applied, onAfterUpdateTransaction starts the camera.
    CCCameraView camera = cameraManager.createView(1, context, new ReactStylesDiffMap(JavaOnlyMap.of(
        "previewOnly", false, "aspect", "aspect4x3", "resolution", "normal", "topOffset", 40,
        "stampLines", JavaOnlyArray.of("1 Main St", "2026-12-16 12:00"),
        "exifLocation", JavaOnlyMap.of("latitude", 41.2565, "longitude", -95.9345))), null, null);
    // Measures at exactly 1080x1920 and lays out at the same size, giving the preview a portrait
    // frame to fit the 4:3 output into.
    camera.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    camera.layout(0, 0, 1080, 1920);
    CaptureButtonView button = ((CaptureButtonManager) cameraPackage.createViewManagers(app).get(1))
        .createView(2, context, new ReactStylesDiffMap(JavaOnlyMap.of()), null, null);
    button.layout(0, 0, 80, 80);
    // Runs whatever the mount and the camera start posted to the main thread before the tap is
    // sent.
    shadowOf(Looper.getMainLooper()).idle();

    // The user presses the capture button.
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
    // A down at 0 ms and an up at 50 ms, both at (40,40) inside the 80x80 button, make a short tap
    // rather than a drag.
    button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 40, 40, 0));
    // Drains the looper again, so the capture and the events it sends are delivered before they
    // are read.
    shadowOf(Looper.getMainLooper()).idle();

    // Prints every JS call the shadow context recorded, in the order it recorded them.
    for (ShadowReactContext.JsCall call : ShadowReactContext.jsCalls()) {
      System.out.println("event " + call.eventName() + " " + call.data());
    }
    // Takes the first photo-taken event. Its data holds a nested "photo" map with filename, width
    // and height.
    ReadableMap photo =
        ((ReadableMap) ShadowReactContext.events(CCCameraView.EVENT_PHOTO_TAKEN).get(0).data()).getMap("photo");
    File jpeg = new File(photo.getString("filename").substring("file://".length()));
    // EXIF stores latitude and longitude unsigned, with separate N/S and E/W reference tags, so
    // the sign of -95.9345 shows up in the longitude ref tag.
    ExifInterface exif = new ExifInterface(jpeg.getPath());
    System.out.println("JPEG " + jpeg.getName() + ": " + jpeg.length() + " bytes, "
        + photo.getInt("width") + "x" + photo.getInt("height") + ", EXIF GPS "
        + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) + " " + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) + ", "
        + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) + " " + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)
        + ", taken " + exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
    // Dropping releases the camera, leaves editor mode and clears latestView, so later code does
    // not see this view.
    cameraManager.onDropViewInstance(camera);
  }
}
