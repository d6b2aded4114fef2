/*
 * Drives the camera package end to end under Robolectric the way React Native would. It creates
 * the package's view managers and native modules, mounts a camera view with props in an activity
 * window, then presses the capture button or sends touches and broadcasts. The events sent to
 * JavaScript are read back through ShadowReactContext. setUp resets the shared shadows, registers
 * a logical back camera zooming from 0.6x to 10x and a front camera, points the module's storage
 * at a temporary folder and writes a solid blue 2400x1800 scene; tearDown drops every mounted view
 * and clears the scene property. The static helpers touch and addCamera are reused by the other
 * test classes.
 */
package com.alvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Range;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ShadowImageCapture;
import androidx.camera.core.StandInCamera;
import androidx.camera.lifecycle.ShadowProcessCameraProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvitro.captureButton.CaptureButtonManager;
import com.alvitro.captureButton.CaptureButtonView;
import com.alvitro.heading.CCCompassHeadingModule;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

/** The camera's jobs, driven as React Native drives them: package, managers, props, module methods. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {
  /**
   * Holds the photo folder and the scene image; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ReactApplicationContext app;
  private ThemedReactContext context;
  /**
   * The managers and modules this package returns are picked by position: view manager 0 is the
   * camera and 1 the capture button; native module 0 is the camera module and 1 the compass.
   */
  private CCCameraPackage cameraPackage = new CCCameraPackage();
  private File storage;

  @Before
  public void setUp() throws Exception {
    // Both shadows keep static state across tests, so they are cleared before anything is created;
    // otherwise the previous test's events and bound use cases would leak into this test's
    // assertions.
    ShadowReactContext.reset();
    ShadowProcessCameraProvider.reset();
    app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context = new ThemedReactContext(app, app);
    // Camera "0" is the logical back camera whose 0.6 to 10 zoom range yields the .6x and 1x
    // lenses checked in the mount test; camera "1" faces front.
    addCamera("0", CameraMetadata.LENS_FACING_BACK, true, 0.6f, 10f);
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, false, 1f, 4f);
    storage = tmp.newFolder("photos");
    ((CCCameraModule) cameraPackage.createNativeModules(app).get(0)).setStoragePath("file://" + storage);
    // A 4:3 frame of uniform blue, so any non-blue pixel in a captured JPEG must come from the
    // drawn stamp.
    Bitmap scene = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
    scene.eraseColor(Color.BLUE);
    setScene(scene, tmp.newFile("scene.png"));
  }

  @After
  public void tearDown() {
    // Drops each mounted view through its manager, as React Native does on unmount.
    unmount.forEach(Runnable::run);
    // The scene is a JVM-wide system property; clearing it keeps a later test from capturing this
    // test's picture.
    System.clearProperty(ShadowImageCapture.SCENE_PROPERTY);
  }

  /** Writes the scene picture and points the camera stand-ins at it. */
  static void setScene(Bitmap scene, File file) throws IOException {
    // PNG is lossless, so the scene's pixels reach the capture unchanged.
    try (FileOutputStream out = new FileOutputStream(file)) {
      scene.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.setProperty(ShadowImageCapture.SCENE_PROPERTY, file.getPath());
  }

  /**
   * Registers a camera with the shadow CameraManager so that lens discovery sees it: its facing,
   * whether it reports the logical multi-camera capability, and its zoom ratio range.
   */
  static void addCamera(String id, int facing, boolean logical, float minZoom, float maxZoom) {
    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
    shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
        logical ? new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA} : new int[0]);
    shadowOf(c).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(minZoom, maxZoom));
    CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    shadowOf(manager).addCamera(id, c);
  }

  /** Mounted views, dropped after each test as React Native drops them on unmount. */
  private final List<Runnable> unmount = new ArrayList<>();

  /**
   * Creates the view through the first view manager with the props as a style diff and schedules
   * its drop for tearDown. It then gives the view an exact 1080x1920 size and runs pending
   * main-looper work so the camera has bound before the test looks.
   */
  private CCCameraView mount(Object... props) {
    CCCameraManager manager = (CCCameraManager) cameraPackage.createViewManagers(app).get(0);
    CCCameraView view = manager.createView(11, context, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    // Registered before any assertion can fail, so the view is dropped even when the test does not
    // finish.
    unmount.add(() -> manager.onDropViewInstance(view));
    // In a React Native view group, which lays out none of its children itself.
    ReactViewGroup parent = new ReactViewGroup(app);
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
    parent.addView(view);
    // Because the parent never lays the view out, measure and layout are called here; the preview
    // sizes asserted in the tests follow from this 1080x1920 portrait size.
    view.measure(exactly(1080), exactly(1920));
    view.layout(0, 0, 1080, 1920);
    // Runs whatever the mount queued on the main looper, so bound use cases and the first events
    // exist on return.
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  /**
   * An EXACTLY spec, so the view takes the given size whatever it asks for.
   */
  private static int exactly(int size) {
    return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
  }

  /**
   * Fails with "no <name>" when no such event was sent; otherwise returns the payload of the most
   * recent one, since earlier ones may describe an older state.
   */
  private static ReadableMap lastEvent(String name) {
    List<ShadowReactContext.JsCall> calls = ShadowReactContext.events(name);
    assertFalse("no " + name, calls.isEmpty());
    return (ReadableMap) calls.get(calls.size() - 1).data();
  }

  /**
   * Builds a MotionEvent from x,y pairs: touch(action, 10, 20, 30, 40) gives two pointers, ids 0
   * and 1, at (10,20) and (30,40). An odd trailing value is dropped by the integer division.
   * Pointer index equals pointer id, which the ACTION_POINTER_DOWN index bits in the tests rely
   * on.
   */
  static MotionEvent touch(int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Times, meta and button state, device, edge flags, source and flags are all 0; the two 1s are
    // the x and y precision.
    return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  private CaptureButtonView captureButton(Object... props) {
    // The second view manager; the button gets bounds but no parent, because it is driven by
    // direct dispatchTouchEvent calls.
    CaptureButtonManager manager = (CaptureButtonManager) cameraPackage.createViewManagers(app).get(1);
    CaptureButtonView button = manager.createView(12, context, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    // 100x100 bounds, so the press at (50,50) lands in the button's centre.
    button.layout(0, 0, 100, 100);
    return button;
  }

  /**
   * A full tap, then the main looper is idled so the capture and its events finish before the
   * assertions.
   */
  private static void press(CaptureButtonView button) {
    button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
    button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void mountingStartsTheCameraWithItsPropsAndLaysOutThePreview() {
    // On the 1080-wide screen, aspect4x3 gives a 1080x1440 preview. topOffset 10 is in dp, so the
    // preview's top is 10 times the density in pixels.
    CCCameraView view = mount("aspect", "aspect4x3", "flash", "on", "topOffset", 10, "previewOnly", false);

    // Preview is bound first and ImageCapture second; the flash prop reaches the capture as
    // FLASH_MODE_ON.
    List<Object> bound = new ArrayList<>(ShadowProcessCameraProvider.boundUseCases());
    assertTrue(bound.get(0) instanceof Preview);
    ImageCapture capture = (ImageCapture) bound.get(1);
    assertEquals(ImageCapture.FLASH_MODE_ON, capture.getFlashMode());

    android.view.View preview = view.mPreviewLayout.getChildAt(0);
    assertEquals(1080, preview.getWidth());
    assertEquals(1440, preview.getHeight());
    assertEquals((int) (10 * context.getResources().getDisplayMetrics().density), preview.getTop());

    // The back camera's 0.6 to 10 range gives two lenses, .6x then 1x, with 1x selected at start.
    ReadableArray lenses = lastEvent(CCCameraView.EVENT_BACK_LENS_STATE).getArray("lenses");
    assertEquals(2, lenses.size());
    assertEquals(".6x", lenses.getMap(0).getString("caption"));
    assertTrue(lenses.getMap(1).getBoolean("selected"));
    assertEquals("1x", lenses.getMap(1).getString("caption"));
  }

  @Test
  public void captureButtonTakesAScaledStampedPhotoWithExifAndOpensTheEditor() throws Exception {
    // stampLines are drawn onto the photo and exifLocation is written into its EXIF GPS tags; both
    // are read back from the saved file below.
    mount("previewOnly", false, "resolution", "normal", "stampLines", JavaOnlyArray.of("Main St", "12:00"),
        "exifLocation", JavaOnlyMap.of("latitude", 41.25, "longitude", -95.93));
    press(captureButton());

    ReadableMap taken = lastEvent(CCCameraView.EVENT_PHOTO_TAKEN);
    assertEquals("standard_camera", taken.getString("origin"));
    ReadableMap photo = taken.getMap("photo");
    // The filename is a file URI in the storage folder.
    File file = new File(photo.getString("filename").substring("file://".length()));
    assertEquals(storage, file.getParentFile());
    // 2400x1800 sensor frame, longest edge down to 1024, turned upright
    assertEquals(768, photo.getInt("width"));
    assertEquals(1024, photo.getInt("height"));
    // The editor is opened on the same file URI the photo event reported.
    assertEquals(photo.getString("filename"), lastEvent(CCCameraView.EVENT_EDITOR_OPENED).getString("imageSrc"));

    Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
    assertEquals(768, jpeg.getWidth());
    // Above the stamp band the photo stays the scene's blue; the band from x 500 to 740 and y 900
    // to 1000 holds the drawn text.
    assertFalse(hasNonBlue(jpeg, 0, 0, 740, 850));
    assertTrue("stamp lines drawn bottom right", hasNonBlue(jpeg, 500, 900, 740, 1000));
    // getLatLong reads the GPS tags back; the 1e-4 degree tolerance allows for rounding in the
    // stored values.
    double[] latLong = new ExifInterface(file.getPath()).getLatLong();
    assertEquals(41.25, latLong[0], 1e-4);
    assertEquals(-95.93, latLong[1], 1e-4);
  }

  /**
   * Samples every second pixel in the half-open rectangle. A pixel counts as not blue when its red
   * exceeds 80 or its blue falls below 150, which is loose enough for JPEG's colour shifts around
   * pure blue.
   */
  private static boolean hasNonBlue(Bitmap bitmap, int left, int top, int right, int bottom) {
    for (int y = top; y < bottom; y += 2) {
      for (int x = left; x < right; x += 2) {
        int p = bitmap.getPixel(x, y);
        if (Color.red(p) > 80 || Color.blue(p) < 150) return true;
      }
    }
    return false;
  }

  @Test
  public void volumeButtonTakesAFastcamPhotoThatIsAcceptedDirectly() {
    // Records the enabled extra of each EnableVolumeButtonIntercept broadcast.
    List<Boolean> intercept = new ArrayList<>();
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
    broadcasts.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        intercept.add(intent.getBooleanExtra("enabled", false));
      }
    }, new IntentFilter("EnableVolumeButtonIntercept"));
    mount("previewOnly", false, "fastcam", true, "aspect", "aspect16x9");
    // Mounting with fastcam asks exactly once for volume-button interception.
    assertEquals(List.of(true), intercept);

    // A volume-button broadcast triggers the capture; idling lets it complete.
    broadcasts.sendBroadcast(new Intent("VolumeButtonBroadcast"));
    shadowOf(Looper.getMainLooper()).idle();

    // Fastcam skips the taken and editor step: the photo arrives as accepted with the fastcam
    // origin, and no PHOTO_TAKEN event is sent.
    ReadableMap accepted = lastEvent(CCCameraView.EVENT_PHOTO_ACCEPTED);
    assertEquals("standard_camera_fastcam", accepted.getString("origin"));
    Bitmap jpeg = BitmapFactory.decodeFile(accepted.getMap("photo").getString("filename").substring("file://".length()));
    // aspect16x9 held in portrait: height over width is 16/9, within 0.01.
    assertEquals(16 / 9f, jpeg.getHeight() / (float) jpeg.getWidth(), 0.01f);
    assertTrue(ShadowReactContext.events(CCCameraView.EVENT_PHOTO_TAKEN).isEmpty());
  }

  @Test
  public void failedCapturesReportAnErrorAndWriteNothing() {
    // With no storage path the output file cannot be prepared, so the first press reports that
    // error.
    CCCameraModule.storagePath = null;
    mount("previewOnly", false);
    CaptureButtonView button = captureButton();
    press(button);
    assertEquals("Failed to prepare output file", lastEvent(CCCameraView.EVENT_ERROR).getString("message"));

    CCCameraModule.storagePath = storage;
    // With no scene property the capture itself fails, which gives the second error and its
    // user-facing message.
    System.clearProperty(ShadowImageCapture.SCENE_PROPERTY);
    press(button);
    assertEquals("Failed to capture output", lastEvent(CCCameraView.EVENT_ERROR).getString("message"));
    assertEquals("Failed to capture photo", lastEvent(CCCameraView.EVENT_ERROR).getString("userMessage"));
    assertTrue(ShadowReactContext.events(CCCameraView.EVENT_PHOTO_TAKEN).isEmpty());
    // Neither failure leaves a file, and the capture button is enabled again afterwards.
    assertEquals(0, storage.list().length);
    assertTrue(lastEvent(CCCameraView.EVENT_CAPTURE_BUTTON_ENABLED).getBoolean("enabled"));
  }

  @Test
  public void tapFocusesPinchZoomsWithCaptionsAndBackLensSwitches() {
    CCCameraManager manager = (CCCameraManager) cameraPackage.createViewManagers(app).get(0);
    CCCameraView view = mount();
    // Records the focus actions and zoom ratios that the view sends to the camera.
    StandInCamera camera = ShadowProcessCameraProvider.camera();

    // A tap at (500,600) gives one focus action that meters one point each for autofocus and
    // auto-exposure, and it centres the focus indicator on the tap.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 600));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500, 600));
    assertEquals(1, camera.focusActions.size());
    assertEquals(1, camera.focusActions.get(0).getMeteringPointsAf().size());
    assertEquals(1, camera.focusActions.get(0).getMeteringPointsAe().size());
    android.view.View indicator = view.findViewById(R.id.focus_indicator_view);
    assertEquals(500, indicator.getX() + indicator.getWidth() / 2f, 0.5f);
    assertEquals(600, indicator.getY() + indicator.getHeight() / 2f, 0.5f);
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 900, 1300));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 900, 1300));
    // first comes from the tap at (500,600) and second from the tap at (900,1300), which is
    // further right and further down.
    MeteringPoint first = camera.focusActions.get(0).getMeteringPointsAf().get(0);
    MeteringPoint second = camera.focusActions.get(1).getMeteringPointsAe().get(0);
    // The sensor lies a quarter turn from the screen: down the screen runs along its x, right runs up its y.
    assertTrue(0 < first.getX() && first.getX() < second.getX() && second.getX() < 1);
    assertTrue(0 < second.getY() && second.getY() < first.getY() && first.getY() < 1);

    // Fingers 200 px apart at y 800 spread to 400 px apart. The distance doubles, so zoom goes
    // from 1x to 2x and the selected lens caption reads 2x.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 800));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 800, 600, 800));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 800, 700, 800));
    assertEquals(2f, camera.zoomRatios.get(camera.zoomRatios.size() - 1), 1e-4);
    assertEquals("2x", lastEvent(CCCameraView.EVENT_BACK_LENS_STATE).getArray("lenses").getMap(1).getString("caption"));
    // The pinch added no focus action to the two from the taps.
    assertEquals(2, camera.focusActions.size());

    // backLens 1 selects the first entry, the .6x lens, and sets the camera zoom to 0.6.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("backLens", 1)));
    ReadableArray lenses = lastEvent(CCCameraView.EVENT_BACK_LENS_STATE).getArray("lenses");
    assertTrue(lenses.getMap(0).getBoolean("selected"));
    assertFalse(lenses.getMap(1).getBoolean("selected"));
    assertEquals(0.6f, camera.zoomRatios.get(camera.zoomRatios.size() - 1), 1e-4);
  }

  @Test
  public void aDragWithMovesFocusesNothing() {
    CCCameraView view = mount();
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 700));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 370, 700));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 440, 700));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 440, 700));
    assertTrue(ShadowProcessCameraProvider.camera().focusActions.isEmpty());
  }

  @Test
  public void aBackLensGivenAtMountIsTheOneTheCameraStartsOn() {
    // zoomRatios holds only 0.6: the camera starts on the chosen lens with no 1x request first.
    mount("backLens", 1);
    assertEquals(List.of(0.6f), ShadowProcessCameraProvider.camera().zoomRatios);
    assertTrue(lastEvent(CCCameraView.EVENT_BACK_LENS_STATE).getArray("lenses").getMap(0).getBoolean("selected"));
  }

  @Test
  public void captureButtonFiresOnceUnlessDisabledAndFollowsItsOpacities() {
    CCCameraView camera = mount("previewOnly", false);
    // A disabled button shows disabledOpacity and ignores presses.
    CaptureButtonView button = captureButton("disabled", true, "disabledOpacity", 0.3);
    assertEquals(0.3f, button.getAlpha(), 1e-4);
    press(button);
    assertTrue(ShadowReactContext.events(CCCameraView.EVENT_PHOTO_TAKEN).isEmpty());

    CaptureButtonView enabled = captureButton("pressedOpacity", 0.6);
    // While held, the button shows pressedOpacity; the release fires exactly one capture.
    enabled.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
    assertEquals(0.6f, enabled.getAlpha(), 1e-4);
    enabled.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ShadowReactContext.events(CCCameraView.EVENT_PHOTO_TAKEN).size());

    // A cancelled touch, with one finger or two, releases the button and captures nothing. In a
    // window, so that the release fade runs.
    ((ViewGroup) camera.getParent()).addView(enabled);
    enabled.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
    enabled.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 50, 50));
    enabled.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
    enabled.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 50, 50, 60, 60));
    // 200 ms lets the release fade finish. Alpha is back at 1 and there is still one photo, so
    // neither cancel captured.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(1, ShadowReactContext.events(CCCameraView.EVENT_PHOTO_TAKEN).size());
    assertEquals(1f, enabled.getAlpha(), 1e-4);
  }

  @Test
  public void compassHeadingReachesJsAndTheLatestCameraView() {
    // The view is mounted first, so the heading events have a camera view to reach.
    mount();
    SensorManager sensors = app.getSystemService(SensorManager.class);
    Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    shadowOf(sensors).addSensor(rotation);
    // Second native module; start registers it for sensor events, as the removal check after stop
    // shows.
    CCCompassHeadingModule compass = (CCCompassHeadingModule) cameraPackage.createNativeModules(app).get(1);
    compass.start(5f);

    // Upright phone turned 90 degrees about the vertical: camera looks east
    float s = (float) Math.sin(Math.toRadians(-45)), c = (float) Math.cos(Math.toRadians(-45));
    // The quaternion is stored as w, x, y, z; the events send it in the rotation vector's x, y, z,
    // w order.
    float[] q = {0.7071f * c, -0.7071f * s, -0.7071f * s, 0.7071f * c};
    for (int i = 0; i < 2; i++) {
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {q[1], q[2], q[3], q[0]}).build());
    }
    List<Object> answers = new ArrayList<>();
    // Resolve and reject both put their first argument at index 0 of answers.
    compass.getHeading(new com.facebook.react.bridge.PromiseImpl(a -> answers.add(a[0]), a -> answers.add(a[0])));
    float heading = ((Number) answers.get(0)).floatValue();
    // The reading must give a heading other than -1, and the view's last heading event carries the
    // same value.
    assertNotEquals(-1f, heading, 1e-4);
    assertEquals(heading, lastEvent(CCCameraView.EVENT_HEADING).getDouble("heading"), 1e-3);

    compass.stop();
    // stop unregisters the module from the sensor manager.
    assertFalse(shadowOf(sensors).hasListener(compass));
  }
}
