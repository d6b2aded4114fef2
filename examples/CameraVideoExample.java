/*
 * Records a short clip the way JavaScript would. It grants the microphone permission, registers a
 * fake back camera and writes a 640x480 synthetic scene whose path goes to ShadowImageCapture. The
 * camera view is mounted in video mode with a 10-second limit inside a real Activity, and a
 * capture button is built beside it. Two taps three seconds apart, in simulated looper time, drive
 * the recording. The recorded events are then printed, and the video-accepted event's file is read
 * so that its first MP4 box type and brand can be printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.camera.core.ShadowImageCapture;

import com.alvitro.CCCameraManager;
import com.alvitro.CCCameraModule;
import com.alvitro.CCCameraPackage;
import com.alvitro.CCCameraView;
import com.alvitro.captureButton.CaptureButtonManager;
import com.alvitro.captureButton.CaptureButtonView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** JavaScript's side of video: mounts the camera in video mode, records a clip with the capture button, reads the events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraVideoExample {
  @Test
  public void run() throws Exception {
    ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    ThemedReactContext context = new ThemedReactContext(app, app);
    // The user has allowed the microphone.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

    // The device: one back camera, and a scene in front of it (a house against the sky).
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    // The facing key marks these characteristics as a back lens, registered with the shadow
    // CameraManager as id "0".
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
    // The scene is a sky-blue 640x480 fill with a brown rectangle from (200,200) to (440,480)
    // touching the bottom edge.
    Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(scene);
    canvas.drawColor(Color.rgb(120, 180, 240));
    Paint paint = new Paint();
    paint.setColor(Color.rgb(150, 60, 40));
    canvas.drawRect(200, 200, 440, 480, paint);
    File sceneFile = File.createTempFile("scene", ".png");
    try (FileOutputStream out = new FileOutputStream(sceneFile)) {
      scene.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Set before mounting, so the scene path is in place when the camera starts.
    System.setProperty(ShadowImageCapture.SCENE_PROPERTY, sceneFile.getPath());

    // JS: set the storage path, mount the camera in video mode on screen, and the capture button.
    CCCameraPackage cameraPackage = new CCCameraPackage();
    // A temp folder for the clips, given to the first native module as its storage path on the
    // next line.
    File storage = Files.createTempDirectory("videos").toFile();
    ((CCCameraModule) cameraPackage.createNativeModules(app).get(0)).setStoragePath(storage.getPath());
    CCCameraManager cameraManager = (CCCameraManager) cameraPackage.createViewManagers(app).get(0);
    // "video" reaches setCameraImplementation through CameraImplementation.fromString. A
    // videoMaxLenSec of 10.0 replaces the prop's 20-second default, so the 3-second clip stays
    // well under the limit.
    CCCameraView camera = cameraManager.createView(1, context, new ReactStylesDiffMap(JavaOnlyMap.of(
        "cameraImplementation", "video", "previewOnly", false, "videoMaxLenSec", 10.0)), null, null);
    // The view goes into a set-up Activity instead of being measured and laid out by hand, so it
    // gets a window and a real layout pass.
    Robolectric.setupActivity(Activity.class).setContentView(camera);
    CaptureButtonView button = ((CaptureButtonManager) cameraPackage.createViewManagers(app).get(1))
        .createView(2, context, new ReactStylesDiffMap(JavaOnlyMap.of()), null, null);
    button.layout(0, 0, 80, 80);
    // Lets the mount and the camera start finish before the first press.
    shadowOf(Looper.getMainLooper()).idle();

    // The user presses the capture button, waits three seconds and presses it again.
    for (int press = 0; press < 2; press++) {
      // A down then an up at (40,40), 50 ms apart, is one tap inside the 80x80 button.
      button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
      button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 40, 40, 0));
      // idleFor moves the looper clock forward three seconds and runs the tasks that fall due, so
      // the gap between the taps is simulated time, not a real wait.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    // Prints each recorded JS call in the order the shadow context recorded it.
    for (ShadowReactContext.JsCall call : ShadowReactContext.jsCalls()) {
      System.out.println("event " + call.eventName() + " " + call.data());
    }
    // The video-accepted event's data is itself the map with "filename", unlike the photo event,
    // which nests its data under "photo".
    ReadableMap video = (ReadableMap) ShadowReactContext.events(CCCameraView.EVENT_VIDEO_ACCEPTED).get(0).data();
    File mp4 = new File(video.getString("filename").substring("file://".length()));
    // An ISO base media file starts with a 4-byte box size and a 4-byte box type, followed by that
    // box's brand, so bytes 4 to 7 and 8 to 11 are printed as ASCII. The file must be at least 12
    // bytes long, or the String constructor throws.
    byte[] head = Files.readAllBytes(mp4.toPath());
    System.out.println("MP4 " + mp4.getName() + ": " + mp4.length() + " bytes, starts with box '"
        + new String(head, 4, 4, "US-ASCII") + "' brand '" + new String(head, 8, 4, "US-ASCII") + "'");
    // Dropping the view releases the camera and clears latestView.
    cameraManager.onDropViewInstance(camera);
  }
}
