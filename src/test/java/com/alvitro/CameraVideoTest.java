/*
 * Exercises the video path and the camera module's media helpers with a window-attached camera
 * view. Presses of the capture button start and stop recordings through the shadow recorder, a
 * maximum length stops a recording by timer, and finalize errors decide whether the file is kept.
 * resizeWithExif, getVideoMetadata and createVideoThumbnail are called directly with promises
 * whose resolve and reject both feed a list. setUp grants audio permission, registers one logical
 * back camera, points storage at a temporary folder and sets a 640x480 JPEG as the scene; tearDown
 * drops the views and resets the system properties and the static orientation the tests change.
 */
package com.alvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.camera.core.ShadowImageCapture;
import androidx.camera.lifecycle.ShadowProcessCameraProvider;
import androidx.camera.video.ShadowRecorder;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.exifinterface.media.ExifInterface;

import com.alvitro.captureButton.CaptureButtonManager;
import com.alvitro.captureButton.CaptureButtonView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Video recording and the camera module's photo and video helpers, driven as React Native drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraVideoTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ReactApplicationContext app;
  private final CCCameraPackage cameraPackage = new CCCameraPackage();
  private CCCameraModule module;
  private File storage;

  @Before
  public void setUp() throws Exception {
    ShadowReactContext.reset();
    ShadowProcessCameraProvider.reset();
    app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // Granted so that the audio permission check passes for recordings.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    CameraJobsTest.addCamera("0", CameraMetadata.LENS_FACING_BACK, true, 1f, 4f);
    storage = tmp.newFolder("media");
    module = (CCCameraModule) cameraPackage.createNativeModules(app).get(0);
    // Outputs are checked to land in this folder.
    module.setStoragePath("file://" + storage);
    // Photo captures in these tests read this JPEG as their scene; with orientation 0 it gets no
    // EXIF additions.
    System.setProperty(ShadowImageCapture.SCENE_PROPERTY, writeJpeg(bitmap(640, 480), "scene.jpg", 0).getPath());
  }

  @After
  public void tearDown() {
    unmount.forEach(Runnable::run);
    System.clearProperty(ShadowImageCapture.SCENE_PROPERTY);
    System.clearProperty(ShadowRecorder.ERROR_PROPERTY);
    // orientationState is static, and one test turns it to 90, so it goes back to 0 for the next
    // test.
    CCCameraModule.orientationState.setPhysicalDegrees(0);
  }

  /** Mounted views, dropped after each test as React Native drops them on unmount. */
  private final List<Runnable> unmount = new ArrayList<>();

  /**
   * Mounts the camera as a window's content view with the given props, creates a 100x100 capture
   * button with no props, and idles so the camera has bound.
   */
  private CaptureButtonView mountWithButton(Object... props) {
    ThemedReactContext context = new ThemedReactContext(app, app);
    CCCameraManager manager = (CCCameraManager) cameraPackage.createViewManagers(app).get(0);
    // Attached to a window, as on screen, so that the view's delayed posts run.
    CCCameraView view = manager.createView(11, context, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    unmount.add(() -> manager.onDropViewInstance(view));
    Robolectric.setupActivity(Activity.class).setContentView(view);
    CaptureButtonView button = ((CaptureButtonManager) cameraPackage.createViewManagers(app).get(1))
        .createView(12, context, new ReactStylesDiffMap(JavaOnlyMap.of()), null, null);
    button.layout(0, 0, 100, 100);
    // idle(0) runs the tasks due now without advancing the clock.
    idle(0);
    return button;
  }

  private static void press(CaptureButtonView button) {
    button.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 50, 50));
    button.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, 50, 50));
    idle(0);
  }

  /**
   * Advances the main looper's clock by millis and runs everything that falls due; the recording
   * durations asserted below follow these advances.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Payloads of every event with this name, oldest first.
   */
  private static List<ReadableMap> events(String name) {
    List<ReadableMap> maps = new ArrayList<>();
    for (ShadowReactContext.JsCall call : ShadowReactContext.events(name)) {
      maps.add((ReadableMap) call.data());
    }
    return maps;
  }

  private static File file(String uri) {
    return new File(uri.substring("file://".length()));
  }

  @Test
  public void pressRecordsUntilPressedAgainOrTheTimerStopsIt() {
    // videoMaxLenSec 5 sets the timer; the first press starts recording, 2 s of clock pass, and
    // the second press stops it.
    CaptureButtonView button = mountWithButton("cameraImplementation", "video", "previewOnly", false, "videoMaxLenSec", 5.0);
    press(button);
    idle(2000);
    press(button);

    // There is one status event per start and one per stop: recording true with the maximum
    // length, then false.
    List<ReadableMap> status = events(CCCameraView.EVENT_VIDEO_STATUS);
    assertEquals(2, status.size());
    assertTrue(status.get(0).getBoolean("recording"));
    assertEquals(5.0, status.get(0).getDouble("maxLengthSeconds"), 1e-9);
    assertFalse(status.get(1).getBoolean("recording"));
    ReadableMap video = events(CCCameraView.EVENT_VIDEO_ACCEPTED).get(0);
    File mp4 = file(video.getString("filename"));
    assertEquals(storage, mp4.getParentFile());
    assertTrue(mp4.getName().endsWith(".mp4") && mp4.length() > 0);
    assertEquals("video/mp4", video.getString("mimetype"));
    // The duration follows the 2000 ms idled between the presses; 1080x1920 is the portrait
    // display size.
    assertEquals(2.0, video.getDouble("durationSeconds"), 1e-3);
    assertEquals(1080, video.getInt("width"));
    assertEquals(1920, video.getInt("height"));
    assertEquals(3_000_000, video.getMap("encoding").getInt("videoBitRate"));
    List<ReadableMap> enabled = events(CCCameraView.EVENT_CAPTURE_BUTTON_ENABLED);
    // After the stop, the capture button is enabled again.
    assertTrue(enabled.get(enabled.size() - 1).getBoolean("enabled"));

    // Phone turned a quarter: the display size turns with it. No second press: the timer stops it.
    CCCameraModule.orientationState.setPhysicalDegrees(90);
    press(button);
    // 6 s passes the 5 s limit, so the timer stops the recording at exactly 5.0 s, and the turned
    // phone swaps the sizes to 1920x1080.
    idle(6000);
    List<ReadableMap> accepted = events(CCCameraView.EVENT_VIDEO_ACCEPTED);
    assertEquals(2, accepted.size());
    assertEquals(5.0, accepted.get(1).getDouble("durationSeconds"), 1e-3);
    assertEquals(1920, accepted.get(1).getInt("width"));
    assertEquals(1080, accepted.get(1).getInt("height"));
    // Two recordings make two statuses each and leave two files.
    assertEquals(4, events(CCCameraView.EVENT_VIDEO_STATUS).size());
    assertEquals(2, storage.list().length);
  }

  @Test
  public void nothingRecordsInPreviewOnlyModeOrWithAnotherImplementation() {
    // With previewOnly the press records nothing, and the button ends up enabled.
    CaptureButtonView button = mountWithButton("cameraImplementation", "video", "previewOnly", true);
    press(button);
    idle(1000);
    List<ReadableMap> enabled = events(CCCameraView.EVENT_CAPTURE_BUTTON_ENABLED);
    assertTrue(enabled.get(enabled.size() - 1).getBoolean("enabled"));

    // A photo implementation binds no VideoCapture, so the press takes one JPEG and sends no video
    // status.
    press(mountWithButton("cameraImplementation", "photo", "previewOnly", false));
    idle(1000);
    for (Object useCase : ShadowProcessCameraProvider.boundUseCases()) {
      assertFalse(useCase instanceof VideoCapture);
    }
    assertEquals(1, events(CCCameraView.EVENT_PHOTO_TAKEN).size());
    assertTrue(events(CCCameraView.EVENT_VIDEO_STATUS).isEmpty());
    assertEquals(1, storage.list().length);
    assertTrue(storage.list()[0].endsWith(".jpg"));
  }

  @Test
  public void finalizeErrorsKeepAPlayableFileOrDeleteIt() {
    CaptureButtonView button = mountWithButton("cameraImplementation", "video", "previewOnly", false);
    // ERROR_ENCODING_FAILED makes the finalize fail: the file is removed, nothing is accepted, the
    // user sees the video error, and the second status still reports that recording stopped.
    System.setProperty(ShadowRecorder.ERROR_PROPERTY, "" + VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED);
    press(button);
    idle(1000);
    press(button);
    assertEquals(0, storage.list().length);
    assertTrue(events(CCCameraView.EVENT_VIDEO_ACCEPTED).isEmpty());
    List<ReadableMap> errors = events(CCCameraView.EVENT_ERROR);
    assertEquals("Failed to capture video", errors.get(errors.size() - 1).getString("userMessage"));
    assertFalse(events(CCCameraView.EVENT_VIDEO_STATUS).get(1).getBoolean("recording"));

    // ERROR_SOURCE_INACTIVE still leaves a playable file, so the recording is accepted and its
    // file kept.
    System.setProperty(ShadowRecorder.ERROR_PROPERTY, "" + VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE);
    idle(1000);
    press(button);
    idle(1000);
    press(button);
    assertEquals(1, events(CCCameraView.EVENT_VIDEO_ACCEPTED).size());
    assertTrue(file(events(CCCameraView.EVENT_VIDEO_ACCEPTED).get(0).getString("filename")).exists());
  }

  /**
   * Blue with a red rectangle over the top-left quarter of each side, so rotations can be told
   * apart by where the red lands.
   */
  private static Bitmap bitmap(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    new Canvas(bitmap).drawRect(0, 0, width / 4f, height / 4f, red);
    return bitmap;
  }

  /**
   * Writes the bitmap as a quality-90 JPEG into a new temporary file. For a non-zero orientation
   * it also writes that EXIF orientation with a make and a GPS position, so that resizing can be
   * checked to keep them.
   */
  private File writeJpeg(Bitmap bitmap, String name, int orientation) throws Exception {
    File file = tmp.newFile(name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    if (orientation != 0) {
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
      exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
      exif.setLatLong(41.25, -95.93);
      exif.saveAttributes();
    }
    return file;
  }

  /**
   * Calls a promise-taking method and collects its answer: resolve and reject both append their
   * first argument, so index 0 holds either the result or the error map.
   */
  private static List<Object> call(java.util.function.Consumer<PromiseImpl> method) {
    List<Object> answers = new ArrayList<>();
    method.accept(new PromiseImpl(a -> answers.add(a[0]), a -> answers.add(a[0])));
    return answers;
  }

  @Test
  public void resizeWithExifShrinksAndTurnsALargePhotoAndLeavesASmallOne() throws Exception {
    // 2000x1200 at ROTATE_90 with a limit of 1000: halving gives 1000x600, and turning it upright
    // gives 600 wide by 1000 high, written to the storage folder.
    File large = writeJpeg(bitmap(2000, 1200), "large.jpg", ExifInterface.ORIENTATION_ROTATE_90);
    String resized = (String) call(p -> module.resizeWithExif("file://" + large, 1000, p)).get(0);
    File out = file(resized);
    assertEquals(storage, out.getParentFile());
    Bitmap upright = BitmapFactory.decodeFile(out.getPath());
    assertEquals(600, upright.getWidth());
    assertEquals(1000, upright.getHeight());
    // The red top-left corner is top-right once turned a quarter clockwise.
    assertTrue(Color.red(upright.getPixel(590, 10)) > 200 && Color.blue(upright.getPixel(10, 10)) > 200);
    // The make and position carry over, and the orientation tag is reset to undefined because the
    // pixels are already upright.
    ExifInterface exif = new ExifInterface(out.getPath());
    assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
    assertEquals(41.25, exif.getLatLong()[0], 1e-4);
    assertEquals(ExifInterface.ORIENTATION_UNDEFINED, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

    File small = writeJpeg(bitmap(800, 600), "small.jpg", ExifInterface.ORIENTATION_ROTATE_90);
    // 800x600 is within 1000, so the original path comes back untouched and no second file is
    // written.
    assertEquals(small.getPath(), call(p -> module.resizeWithExif(small.getPath(), 1000, p)).get(0));
    assertEquals(1, storage.list().length);
  }

  @Test
  public void videoMetadataAndThumbnailFromTheMediaRetriever() throws Exception {
    String path = tmp.newFile("clip.mp4").getPath();
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
    // A 2500 ms duration becomes 2.5 s; no bitrate metadata is registered, so the encoding map has
    // no videoBitRate key.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
    // The only frame registered sits at 1,250,000 microseconds, half of the 2.5 s duration.
    ShadowMediaMetadataRetriever.addFrame(path, 1_250_000, bitmap(320, 240));

    // Called with a file URI, yet the result's file field is the bare path.
    ReadableMap metadata = (ReadableMap) call(p -> module.getVideoMetadata("file://" + path, p)).get(0);
    assertEquals(path, metadata.getString("file"));
    assertEquals("video/mp4", metadata.getString("mimetype"));
    assertEquals(2.5, metadata.getDouble("durationSeconds"), 1e-6);
    ReadableMap encoding = metadata.getMap("encoding");
    assertEquals(320, encoding.getInt("videoWidth"));
    assertEquals(240, encoding.getInt("videoHeight"));
    assertFalse(encoding.hasKey("videoBitRate"));

    // This call takes the bare path; the thumbnail is a JPEG with the frame's 320x240 size.
    ReadableMap thumbnail = (ReadableMap) call(p -> module.createVideoThumbnail(path, p)).get(0);
    assertEquals(320, thumbnail.getInt("width"));
    Bitmap jpeg = BitmapFactory.decodeFile(file(thumbnail.getString("filename")).getPath());
    assertEquals(240, jpeg.getHeight());

    String unreadable = tmp.getRoot() + "/missing.mp4";
    // An unreadable source makes each helper reject with its own error code.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException("no file"));
    assertEquals("E_VIDEO_METADATA", ((ReadableMap) call(p -> module.getVideoMetadata(unreadable, p)).get(0)).getString("code"));
    assertEquals("E_VIDEO_THUMBNAIL", ((ReadableMap) call(p -> module.createVideoThumbnail(unreadable, p)).get(0)).getString("code"));
  }
}
