/*
 * Tests the Camera1 backend through its view manager, the same way React Native creates, updates
 * and drops views. setUp registers a back camera mounted at 90 degrees and a front one at 270. It
 * gives the back camera fixed preview and picture size lists and the front camera only flash off.
 * It points the camera module's storage at a temporary folder and gives CameraJobsTest a 1600x1200
 * blue scene. mount() lays each view out at 1080x1920 and hands its preview a surface, and
 * tearDown drops every mounted view. The last tests call the sizing, region and blackout helpers
 * directly.
 */
package com.alvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.ShadowSceneCamera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import androidx.camera.core.ShadowImageCapture;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvitro.cameras.camera1.CameraPreview;
import com.alvitro.cameras.camera1.CameraSizer;
import com.alvitro.cameras.camera1.CameraUtils;
import com.alvitro.enums.AndroidAPIMode;
import com.alvitro.enums.AspectMode;
import com.alvitro.enums.ResolutionMode;
import com.alvitro.enums.VideoResolutionMode;
import com.alvitro.utils.RectSize;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** The Camera1 backend, mounted as React Native mounts it, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Camera1Test {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ReactApplicationContext app;
  private final CCCameraPackage cameraPackage = new CCCameraPackage();
  private CCCameraManager manager;
  private File storage;

  @Before
  public void setUp() throws Exception {
    // The shadows keep static state, so they are reset before each test.
    ShadowReactContext.reset();
    ShadowSceneCamera.reset();
    app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    manager = (CCCameraManager) cameraPackage.createViewManagers(app).get(0);
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    // The backend later reads these parameters for camera 0; the assertions on chosen sizes depend
    // on these lists.
    Camera.Parameters back = Camera.open(0).getParameters();
    back.set("preview-size-values", "640x480,1280x720,1920x1080,1440x1080");
    back.set("picture-size-values", "4000x2250,1280x720,2560x1440,4000x3000,1920x1080");
    Camera.open(1).getParameters().set("flash-mode-values", "off");
    storage = tmp.newFolder("photos");
    ((CCCameraModule) cameraPackage.createNativeModules(app).get(0)).setStoragePath("file://" + storage);
    Bitmap scene = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
    scene.eraseColor(Color.BLUE);
    CameraJobsTest.setScene(scene, tmp.newFile("scene.png"));
  }

  @After
  public void tearDown() {
    unmount.forEach(Runnable::run);
    // Clears the scene so that the next test does not inherit it.
    System.clearProperty(ShadowImageCapture.SCENE_PROPERTY);
  }

  /**
   * Registers a camera id with its facing and the sensor's mounted orientation in degrees.
   */
  private static void addCamera(int id, int facing, int orientation) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(id, info);
  }

  /** Mounted views, dropped after each test as React Native drops them on unmount. */
  private final List<Runnable> unmount = new ArrayList<>();

  /** Mounts the camera as JS does, lays it out and gives its preview a surface. */
  private CCCameraView mount(Object... props) {
    ThemedReactContext context = new ThemedReactContext(app, app);
    // Props arrive as a diff map, the same form the renderer sends when it creates a view.
    CCCameraView view = manager.createView(11, context, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    // The drop is queued before layout, so tearDown still drops the view if a later mount step
    // throws.
    unmount.add(() -> manager.onDropViewInstance(view));
    int w = android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY);
    int h = android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY);
    view.measure(w, h);
    view.layout(0, 0, 1080, 1920);
    CameraPreview preview = (CameraPreview) view.mPreviewLayout.getChildAt(0);
    // Robolectric provides no real surface, so each registered callback is told by hand that one
    // was created.
    for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(preview.getHolder());
    }
    // Runs whatever the view posted to the main thread while it was being mounted.
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  /**
   * Returns the payload of the most recent JS event with this name and fails if none was sent.
   */
  private static ReadableMap lastEvent(String name) {
    List<ShadowReactContext.JsCall> calls = ShadowReactContext.events(name);
    assertFalse("no " + name, calls.isEmpty());
    return (ReadableMap) calls.get(calls.size() - 1).data();
  }

  /**
   * A tap is a down followed by an up at the same point.
   */
  private static void tap(CCCameraView view, float x, float y) {
    view.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, x, y));
    view.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, x, y));
  }

  private void pressVolumeButton() {
    // The view listens for this local broadcast; idling delivers the broadcast and runs the
    // capture it starts.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CCCameraView.ACTION_VOLUME_BUTTON));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void camera1LaysOutFocusesOnTapTakesABlackedOutPhotoAndFollowsFacingAndFlash() throws Exception {
    CCCameraView view = mount("androidAPIMode", "camera1", "aspect", "aspect16x9", "topOffset", 10, "flash", "on",
        "previewOnly", false, "resolution", "super", "stampLines", JavaOnlyArray.of("Main St"),
        "exifLocation", JavaOnlyMap.of("latitude", 41.25, "longitude", -95.93));
    // Read after mount, so this is the view's own camera rather than the ones setUp opened.
    Camera camera = ShadowSceneCamera.lastOpened();
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    Camera.Parameters params = camera.getParameters();
    // 1920x1080 is the largest 16:9 size in the back camera's preview list.
    assertEquals(1920, params.getPreviewSize().width);
    assertEquals(1080, params.getPreviewSize().height);
    // 16:9 pictures sorted by area, SUPER takes the third
    assertEquals(2560, params.getPictureSize().width);
    assertEquals("on", params.getFlashMode());
    // The back sensor at 90 degrees gives display orientation 90 with the display unrotated.
    assertEquals(90, shadowOf(camera).getDisplayOrientation());
    assertTrue(shadowOf(camera).isPreviewing());

    CameraPreview preview = (CameraPreview) view.mPreviewLayout.getChildAt(0);
    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) preview.getLayoutParams();
    // The 1920x1080 preview turned upright matches the 1080x1920 view exactly.
    assertEquals(1080, layout.width);
    assertEquals(1920, layout.height);
    // topOffset is given in dp and is converted to pixels through the display density.
    assertEquals((int) (10 * app.getResources().getDisplayMetrics().density), layout.topMargin);

    // A quarter in from the top left of the screen is a quarter in from the sensor's bottom left
    tap(view, 270, layout.topMargin + 480);
    // A quarter in on both axes maps to (-500, 500) in the camera's -1000..1000 area space. The
    // region is 200 units square around that point, and the same region is used for focus and
    // metering.
    Rect region = new Rect(-600, 400, -400, 600);
    assertEquals(region, params.getFocusAreas().get(0).rect);
    assertEquals(region, params.getMeteringAreas().get(0).rect);
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());

    pressVolumeButton();
    // During the shot the blackout makes the preview draw, and the camera preview stops.
    assertFalse("blacked out", preview.willNotDraw());
    assertFalse(shadowOf(camera).isPreviewing());
    ReadableMap photo = lastEvent(CCCameraView.EVENT_PHOTO_TAKEN).getMap("photo");
    // The 2560x1440 picture is turned upright by the 90-degree sensor, giving 1440x2560.
    assertEquals(1440, photo.getInt("width"));
    assertEquals(2560, photo.getInt("height"));
    // The editor opens on the same file that the photo event names.
    assertEquals(photo.getString("filename"), lastEvent(CCCameraView.EVENT_EDITOR_OPENED).getString("imageSrc"));
    File file = new File(photo.getString("filename").substring("file://".length()));
    assertEquals(1440, BitmapFactory.decodeFile(file.getPath()).getWidth());
    // The exifLocation prop is written into the photo's EXIF location; index 0 of getLatLong is
    // the latitude.
    assertEquals(41.25, new ExifInterface(file.getPath()).getLatLong()[0], 1e-4);
    // Once the blackout duration has passed, the preview stops drawing and the camera previews
    // again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CameraPreview.BLACKOUT_DURATION_MS));
    assertTrue(preview.willNotDraw());
    assertTrue(shadowOf(camera).isPreviewing());

    // Changing facing releases the back camera and opens camera 1, which gets flash off.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("facing", "front", "flash", "off")));
    assertTrue(shadowOf(camera).isReleased());
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    Camera front = ShadowSceneCamera.lastOpened();
    assertEquals("off", front.getParameters().getFlashMode());
    // For a front camera the mounted 270 degrees is mirrored, which also gives display orientation
    // 90.
    assertEquals(90, shadowOf(front).getDisplayOrientation());
  }

  @Test
  public void withoutMeteringAreasATapSetsExposureFromTheNextFramesLuminosity() {
    // With no metering areas supported, a tap cannot set a metering region, so exposure comes from
    // frame brightness instead.
    Camera.open(0).getParameters().set("max-num-metering-areas", "0");
    CCCameraView view = mount("androidAPIMode", "camera1");
    Camera camera = ShadowSceneCamera.lastOpened();
    tap(view, 540, 720);
    assertNull(camera.getParameters().getMeteringAreas());
    // The frame is sized for a 1440x1080 preview in a YUV 4:2:0 layout, 1.5 bytes per pixel.
    byte[] frame = new byte[1440 * 1080 * 3 / 2];
    java.util.Arrays.fill(frame, (byte) 32);
    shadowOf(camera).invokePreviewCallback(frame);
    // 32 is two EV below mid grey; steps are 0.5 EV
    assertEquals(4, camera.getParameters().getExposureCompensation());
    java.util.Arrays.fill(frame, (byte) 255);
    shadowOf(camera).invokePreviewCallback(frame);
    // A bright later frame leaves the compensation at 4, because only the first frame after the
    // tap sets exposure.
    assertEquals(4, camera.getParameters().getExposureCompensation());
  }

  @Test
  public void aFailedShotReportsAnErrorWritesNothingAndReenablesTheButton() {
    // With the scene cleared, the capture has nothing to return, so the shot fails.
    System.clearProperty(ShadowImageCapture.SCENE_PROPERTY);
    mount("androidAPIMode", "camera1", "previewOnly", false);
    pressVolumeButton();
    assertEquals("Failed to capture output", lastEvent(CCCameraView.EVENT_ERROR).getString("message"));
    assertTrue(lastEvent(CCCameraView.EVENT_CAPTURE_BUTTON_ENABLED).getBoolean("enabled"));
    // The failed shot leaves no file in storage.
    assertEquals(0, storage.list().length);
  }

  @Test
  public void videoRecordsAtTheChosenSizeUntilItsLengthLimit() {
    CCCameraView view = mount("androidAPIMode", "camera1", "previewOnly", false, "cameraImplementation", "video",
        "videoMaxLenSec", 2.0);
    // In video mode, the capture button press starts recording.
    view.onCaptureButtonPress();
    assertEquals(2.0, lastEvent(CCCameraView.EVENT_VIDEO_STATUS).getDouble("maxLengthSeconds"), 1e-9);
    // At 1.9 s the 2 s limit has not yet passed, so no video is accepted; the next 0.1 s reaches
    // the limit.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
    assertTrue(ShadowReactContext.events(CCCameraView.EVENT_VIDEO_ACCEPTED).isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    ReadableMap video = lastEvent(CCCameraView.EVENT_VIDEO_ACCEPTED);
    // 1920x1080 from the preview sizes, turned upright
    assertEquals(1080, video.getInt("width"));
    assertEquals(1920, video.getInt("height"));
    // The last status reports that recording has stopped.
    assertFalse(lastEvent(CCCameraView.EVENT_VIDEO_STATUS).getBoolean("recording"));
  }

  @Test
  public void cameraSizerChoicesAndFallbacks() {
    List<RectSize> previews = sizes(640, 480, 1920, 1080, 1280, 720, 1440, 1080);
    assertSize(1920, 1080, CameraSizer.choosePreviewSize(previews, AspectMode.ASPECT16X9));
    // With no 16:9 size in the list, the larger 4:3 size, 1440x1080, is taken.
    assertSize(1440, 1080, CameraSizer.choosePreviewSize(sizes(640, 480, 1440, 1080), AspectMode.ASPECT16X9));

    // 640x480 and 4608x3456 fall outside 720..4032
    List<RectSize> pictures = sizes(4000, 3000, 640, 480, 1600, 1200, 4608, 3456, 2048, 1536, 1920, 1080);
    // Inside the range, the 4:3 sizes by area are 1600x1200, 2048x1536 and 4000x3000. NORMAL, HIGH
    // and SUPER take them in that order, and ULTRA stays at the largest.
    assertSize(1600, 1200, CameraSizer.choosePictureSize(pictures, AspectMode.ASPECT4X3, ResolutionMode.NORMAL));
    assertSize(2048, 1536, CameraSizer.choosePictureSize(pictures, AspectMode.ASPECT4X3, ResolutionMode.HIGH));
    assertSize(4000, 3000, CameraSizer.choosePictureSize(pictures, AspectMode.ASPECT4X3, ResolutionMode.SUPER));
    assertSize(4000, 3000, CameraSizer.choosePictureSize(pictures, AspectMode.ASPECT4X3, ResolutionMode.ULTRA));
    // When no size falls in the range, the larger matching size, 640x480, is still returned.
    assertSize(640, 480, CameraSizer.choosePictureSize(sizes(640, 480, 320, 240), AspectMode.ASPECT4X3, ResolutionMode.HIGH));

    List<RectSize> videos = sizes(640, 480, 3840, 2160, 1920, 1080, 1280, 720);
    assertSize(1920, 1080, CameraSizer.chooseVideoSize(videos, VideoResolutionMode.HD));
    assertSize(3840, 2160, CameraSizer.chooseVideoSize(videos, VideoResolutionMode.ULTRA));
    // Without 1920x1080, HD takes 1280x720 over 2560x1440. Without 3840x2160, ULTRA takes
    // 2560x1440 whatever the list order.
    assertSize(1280, 720, CameraSizer.chooseVideoSize(sizes(2560, 1440, 1280, 720), VideoResolutionMode.HD));
    assertSize(2560, 1440, CameraSizer.chooseVideoSize(sizes(1280, 720, 2560, 1440), VideoResolutionMode.ULTRA));
  }

  private static List<RectSize> sizes(int... wh) {
    List<RectSize> list = new ArrayList<>();
    for (int i = 0; i < wh.length; i += 2) list.add(new RectSize(wh[i], wh[i + 1]));
    return list;
  }

  private static void assertSize(int width, int height, RectSize size) {
    assertEquals(width + "x" + height, size.width + "x" + size.height);
  }

  @Test
  public void regionsExposureAndLuminosity() {
    assertEquals(new Rect(-100, -100, 100, 100), CameraUtils.regionsForNormalizedCoord(new PointF(0.5f, 0.5f)));
    // The box is pushed inside the range: the corner point (-1000, 1000) gives -1000..-800 by
    // 800..1000 rather than spilling past the edge.
    assertEquals(new Rect(-1000, 800, -800, 1000), CameraUtils.regionsForNormalizedCoord(new PointF(0f, 1f)));
    RectSize preview = new RectSize(1920, 1080);
    // Exposure regions are in preview pixels and are 54 square. The centre (960, 540) gives
    // 933..987 by 513..567, and the top-right corner is clamped to 1866..1920 by 0..54.
    assertEquals(new Rect(933, 513, 987, 567), CameraUtils.exposureRegionForNormalizedCoord(new PointF(0.5f, 0.5f), preview));
    assertEquals(new Rect(1866, 0, 1920, 54), CameraUtils.exposureRegionForNormalizedCoord(new PointF(1f, 0f), preview));

    byte[] frame = new byte[10];
    frame[5] = (byte) 200;
    frame[6] = (byte) 200;
    frame[9] = (byte) 100;
    // Rows 1 and 2 of a 4-wide frame: bytes read as 0..255, offsets past the end still counted
    assertEquals(125, CameraUtils.getLuminosityInRect(new Rect(1, 1, 3, 3), frame, new RectSize(4, 4)));

    assertEquals(AndroidAPIMode.CAMERA1, AndroidAPIMode.fromString("Camera2"));
  }

  @Test
  public void blackoutClearsAfterItsDurationAndASecondCallReplacesTheHandler() {
    CameraPreview preview = new CameraPreview(app);
    List<String> done = new ArrayList<>();
    preview.enableBlackout(() -> done.add("first"));
    assertFalse(preview.willNotDraw());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    // The second call, made 600 ms into the first blackout, restarts the timer and replaces the
    // callback. At 1200 ms neither callback has run, and by 1250 ms only the second has.
    preview.enableBlackout(() -> done.add("second"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertTrue(done.isEmpty());
    assertFalse(preview.willNotDraw());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertEquals(List.of("second"), done);
    assertTrue(preview.willNotDraw());
  }
}
