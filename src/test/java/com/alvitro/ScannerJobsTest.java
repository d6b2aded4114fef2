/*
 * A Robolectric test that drives the document scanner the way React Native would, with GeniusScan
 * refusing its licence on every detection attempt. It mounts a scanner camera view over a
 * synthetic white page, lets the main looper run so ImageAnalysis frames reach the detector, and
 * counts the refusals in the log. It then taps a separate capture button view and checks that only
 * the original photo is saved, that the error and editor-opened events follow, and that analysis
 * stops after the capture. The view is dropped in tearDown through the unmount field.
 */
package com.alvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ShadowImageCapture;
import androidx.camera.lifecycle.ShadowProcessCameraProvider;

import com.alvitro.captureButton.CaptureButtonManager;
import com.alvitro.captureButton.CaptureButtonView;
import com.alvitro.imageprocessing.GeniusScanImageProcessor;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The document scanner, driven as React Native drives it, with the GeniusScan licence refusing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A no-op by default so tearDown still works if the test fails before a view exists.
   */
  private Runnable unmount = () -> {};

  @After
  public void tearDown() {
    unmount.run();
    System.clearProperty(ShadowImageCapture.SCENE_PROPERTY);
  }

  /**
   * Each frame that reaches the detector logs one licence refusal under the CCCamera tag, so this
   * count tracks analysed frames.
   */
  private static long licenceRefusals() {
    return ShadowLog.getLogsForTag("CCCamera").stream()
        .filter(log -> log.msg.startsWith("GeniusScan LicenseException: ")).count();
  }

  private static ReadableMap lastEvent(String name) {
    List<ShadowReactContext.JsCall> calls = ShadowReactContext.events(name);
    // Fails with the event's name rather than an index error when no such event was sent.
    assertFalse("no " + name, calls.isEmpty());
    return (ReadableMap) calls.get(calls.size() - 1).data();
  }

  /**
   * An exact 1080x1920 measure and layout, so the preview and its overlay get a real size.
   */
  private static void layOut(View view) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 1080, 1920);
  }

  @Test
  public void scannerAnalysesFramesAndACaptureSavesTheOriginalAloneWhenTheLicenceRefuses() throws Exception {
    ShadowReactContext.reset();
    ShadowProcessCameraProvider.reset();
    ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    ThemedReactContext context = new ThemedReactContext(app, app);
    // A back camera whose extra arguments differ from the editor tests' camera.
    CameraJobsTest.addCamera("0", CameraMetadata.LENS_FACING_BACK, true, 0.6f, 10f);
    CCCameraPackage cameraPackage = new CCCameraPackage();
    // A dedicated folder, so the test can check that the photo is the only file in it.
    File storage = tmp.newFolder("photos");
    ((CCCameraModule) cameraPackage.createNativeModules(app).get(0)).setStoragePath(storage.getPath());
    // A white page on a dark desk
    Bitmap scene = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
    scene.eraseColor(Color.DKGRAY);
    Canvas page = new Canvas(scene);
    // The clip limits drawColor to a 1000x800 white rectangle at (300,200) on the dark grey scene.
    page.clipRect(300, 200, 1300, 1000);
    page.drawColor(Color.WHITE);
    CameraJobsTest.setScene(scene, tmp.newFile("scene.png"));

    CCCameraManager manager = (CCCameraManager) cameraPackage.createViewManagers(app).get(0);
    // cameraImplementation "scanner" selects the document-scanner path.
    CCCameraView view = manager.createView(11, context,
        new ReactStylesDiffMap(JavaOnlyMap.of("cameraImplementation", "scanner", "previewOnly", false)), null, null);
    unmount = () -> manager.onDropViewInstance(view);
    layOut(view);
    // Three seconds of main-looper time let the camera bind and deliver analysis frames; the
    // second layOut gives a size to children added during that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    layOut(view);

    assertTrue(ShadowProcessCameraProvider.boundUseCases().stream().anyMatch(u -> u instanceof ImageAnalysis));
    long refusals = licenceRefusals();
    // At least 20 refusals shows frames kept flowing to the detector.
    assertTrue("frames reached the detector: " + refusals, refusals >= 20);
    View overlay = view.mPreviewLayout.getChildAt(view.mPreviewLayout.getChildCount() - 1);
    assertTrue(overlay instanceof GeniusScanImageProcessor);
    // The overlay is drawn and sampled every 16 px; with the licence refused no outline is
    // detected, so every sample must be fully transparent.
    Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(drawn));
    for (int y = 0; y < drawn.getHeight(); y += 16) {
      for (int x = 0; x < drawn.getWidth(); x += 16) {
        assertEquals(0, Color.alpha(drawn.getPixel(x, y)));
      }
    }
    assertTrue("no auto-capture", ShadowReactContext.events(CCCameraView.EVENT_PHOTO_TAKEN).isEmpty());

    // Index 1 of the package's view managers is the capture button manager.
    CaptureButtonManager buttons = (CaptureButtonManager) cameraPackage.createViewManagers(app).get(1);
    CaptureButtonView button = buttons.createView(12, context, new ReactStylesDiffMap(JavaOnlyMap.of()), null, null);
    // The button needs a size before the tap at its centre (50,50) counts as a press.
    button.layout(0, 0, 100, 100);
    button.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 50, 50));
    button.dispatchTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, 50, 50));
    shadowOf(Looper.getMainLooper()).idle();

    // With processing refused, the event carries only the original photo: no modified photo and no
    // four-point flag.
    ReadableMap taken = lastEvent(CCCameraView.EVENT_PHOTO_TAKEN);
    assertEquals("standard_camera_docscan", taken.getString("origin"));
    assertFalse(taken.hasKey("modifiedPhoto"));
    assertFalse(taken.hasKey("fourPointApplied"));
    ReadableMap photo = taken.getMap("photo");
    assertEquals(List.of(new File(photo.getString("filename").substring("file://".length())).getName()),
        List.of(storage.list()));
    // The licence failure also reaches JS as an error event.
    assertEquals("GeniusScan LicenseException", lastEvent(CCCameraView.EVENT_ERROR).getString("message"));
    ReadableMap editor = lastEvent(CCCameraView.EVENT_EDITOR_OPENED);
    assertEquals(photo.getInt("width"), editor.getInt("width"));
    assertEquals(photo.getInt("height"), editor.getInt("height"));

    // A further second of looper time adds no refusals, so frame analysis stopped for the capture.
    long atCapture = licenceRefusals();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("analysis stops for the capture", atCapture, licenceRefusals());
  }
}
