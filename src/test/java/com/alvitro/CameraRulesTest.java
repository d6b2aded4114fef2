/*
 * Checks, one at a time and without mounting views, the rules the camera's behaviour rests on.
 * These are resolution scaling and preview fitting, the enum mappings to CameraX constants, and
 * how back lenses are chosen from physical or logical cameras. They also include how raw touches
 * become taps and pinches, how device degrees snap to quarter turns, and what unknown prop values
 * fall back to. Cameras come from CameraJobsTest.addCamera and touches from CameraJobsTest.touch,
 * and each test asserts on return values or on calls logged by the touch listener.
 */
package com.alvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.camera2.CameraMetadata;
import android.view.MotionEvent;
import android.view.OrientationEventListener;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.ImageCapture;

import com.alvitro.cameras.camerax.CameraX_enumsKt;
import com.alvitro.cameras.camerax.CameraXLenses;
import com.alvitro.cameras.camerax.CameraXTouches;
import com.alvitro.cameras.jslenses.BackLensStateGeneric;
import com.alvitro.cameras.jslenses.BackLensStateLogical;
import com.alvitro.cameras.jslenses.BackLensStatePhysical;
import com.alvitro.enums.AspectMode;
import com.alvitro.enums.CameraImplementation;
import com.alvitro.enums.FacingMode;
import com.alvitro.enums.FlashMode;
import com.alvitro.enums.ResolutionMode;
import com.alvitro.enums.VideoResolutionMode;
import com.alvitro.utils.CCOrientationEnum;
import com.alvitro.utils.CCOrientationState;
import com.alvitro.utils.RectConfiguration;
import com.alvitro.utils.RectSize;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the camera's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
  @Test
  public void imageScaleAndPreviewConfiguration() {
    // 4000x3000 at HIGH scales by 0.512, which is 2048/4000. A frame that is already 2048 wide
    // gets null, meaning no scaling, and ULTRA gives null even for 8000x6000.
    assertEquals(0.512f, ResolutionMode.HIGH.getImageScale(new RectSize(4000, 3000)), 1e-6);
    assertNull(ResolutionMode.HIGH.getImageScale(new RectSize(2048, 1536)));
    assertNull(ResolutionMode.ULTRA.getImageScale(new RectSize(8000, 6000)));

    // A 1080x1440 preview in a 1080x1920 screen with offset -1 is centred: the 480 spare rows
    // split into 240 above and 240 below.
    RectConfiguration centred = RectConfiguration.containAndAlignTop(new RectSize(1080, 1920), new RectSize(1080, 1440), -1);
    assertEquals(240, centred.margins.top);
    assertEquals(240, centred.margins.bottom);
    // 1080x1920 content in a 1000x1000 box shrinks by 1000/1920. The width of 562.5 truncates to
    // 562, and the 438 spare columns give a left margin of 219.
    RectConfiguration shrunk = RectConfiguration.containAndAlignTop(new RectSize(1000, 1000), new RectSize(1080, 1920), 0);
    assertEquals(562, shrunk.scaledContents.width);
    assertEquals(219, shrunk.margins.left);

    assertEquals(AspectRatio.RATIO_16_9, CameraX_enumsKt.toCameraX(AspectMode.ASPECT16X9));
    // ASPECT1X1 binds at 4:3, and torch mode leaves the capture's flash off.
    assertEquals(AspectRatio.RATIO_4_3, CameraX_enumsKt.toCameraX(AspectMode.ASPECT1X1));
    assertEquals(ImageCapture.FLASH_MODE_AUTO, CameraX_enumsKt.toCameraX(FlashMode.AUTO));
    assertEquals(ImageCapture.FLASH_MODE_OFF, CameraX_enumsKt.toCameraX(FlashMode.TORCH));
  }

  @Test
  public void physicalBackLensesWhenNoLogicalCameraCoversOneTimesZoom() {
    // Camera 3 is logical, but its zoom starts at 1.5, so it does not cover 1x; the state falls
    // back to physical back lenses.
    CameraJobsTest.addCamera("0", CameraMetadata.LENS_FACING_BACK, false, 1f, 8f);
    CameraJobsTest.addCamera("2", CameraMetadata.LENS_FACING_BACK, false, 1f, 4f);
    CameraJobsTest.addCamera("3", CameraMetadata.LENS_FACING_BACK, true, 1.5f, 8f);
    CameraJobsTest.addCamera("1", CameraMetadata.LENS_FACING_FRONT, false, 1f, 4f);
    CameraXLenses lenses = new CameraXLenses();
    BackLensStateGeneric state = lenses.prepareLenses(RuntimeEnvironment.getApplication());

    assertTrue(state instanceof BackLensStatePhysical);
    // Two back lenses are exposed. Camera 0, the first back camera registered, is the default back
    // lens, and camera 1 is the default front lens.
    assertEquals(2, state.getAsWritableArray().size());
    assertEquals("0", lenses.getDefaultBackLens().getCameraId());
    assertEquals("1", lenses.getDefaultFrontLens().getCameraId());
    // Selecting a lens by camera id returns true and moves the selection to it.
    assertTrue(state.setSelectedLens("2", 1f));
    assertEquals("2", state.getSelectedBackLens().cameraId);
    // Physical lenses carry no caption.
    assertNull(state.getBackLensFromPublicId(0).getCaption());
  }

  @Test
  public void logicalZoomPicksTheLargestLensNotAboveTheZoomElseTheSmallest() {
    // Zoom levels are added out of order: 1, then 0.5, then 3.
    BackLensStateLogical state = new BackLensStateLogical("0");
    state.addZoomLevel(1f);
    state.addZoomLevel(0.5f);
    state.addZoomLevel(3f);

    // At 2.2 the largest level not above it is 1, so that lens is picked; its caption shows the
    // requested 2.2x rather than 1x.
    assertTrue(state.setZoomLevelForSelected(2.2f));
    assertEquals(1f, state.getSelectedBackLens().defaultCameraZoomLevel, 0);
    assertEquals("2.2x", state.getSelectedBackLens().getCaption());
    // 0.3 is below every level, so the smallest, 0.5, is picked; repeating the call changes
    // nothing and returns false.
    state.setZoomLevelForSelected(0.3f);
    assertEquals(0.5f, state.getSelectedBackLens().defaultCameraZoomLevel, 0);
    assertFalse(state.setZoomLevelForSelected(0.3f));
    // An unknown id is still accepted and leaves no lens selected.
    assertTrue(state.setSelectedLens("9", 1f));
    assertNull(state.getSelectedBackLens());
  }

  /**
   * Logs each callback as text, with coordinates and distances truncated to ints, so sequences
   * compare as plain lists.
   */
  private static final class Recorder extends CameraXTouches.Companion.CameraXTouchListener {
    final List<String> calls = new ArrayList<>();
    @Override public void onTap(float x, float y, long ns) { calls.add("tap " + (int) x + "," + (int) y); }
    @Override public void onTouchDoubleStart(float d) { calls.add("start " + (int) d); }
    @Override public void onTouchDoubleMove(float d) { calls.add("move " + (int) d); }
    @Override public void onTouchDoubleEnd(float d) { calls.add("end " + (int) d); }
  }

  /**
   * The pointer-down action for the given index, with the index packed into the action's upper
   * bits.
   */
  private static int pointerDown(int index) {
    return MotionEvent.ACTION_POINTER_DOWN | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  }

  @Test
  public void tapsSurviveSmallDragsButNotLongOnesOrPinches() {
    Recorder recorder = new Recorder();
    CameraXTouches touches = new CameraXTouches(recorder);
    // The up at (118,124) is 30 px from the down (18 by 24), still a tap, and it is reported at
    // the down point; (131,100) is 31 px away and gives none.
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 100, 100));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, 118, 124));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 100, 100));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, 131, 100));
    assertEquals(List.of("tap 100,100"), recorder.calls);

    recorder.calls.clear();
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 0, 0));
    // Fingers at (0,0) and (30,40) start a pinch at distance 50 and the third finger is ignored.
    // Moving the second finger to (60,80) gives 100, the pinch ends at 100 when a finger lifts,
    // and no tap follows.
    touches.handleTouchEvent(CameraJobsTest.touch(pointerDown(1), 0, 0, 30, 40));
    touches.handleTouchEvent(CameraJobsTest.touch(pointerDown(2), 0, 0, 30, 40, 500, 500));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_MOVE, 0, 0, 60, 80));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 60, 80));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, 60, 80));
    assertEquals(List.of("start 50", "move 100", "end 100"), recorder.calls);
  }

  @Test
  public void aCancelledTouchIsNoTapAndEndsBothFingers() {
    Recorder recorder = new Recorder();
    CameraXTouches touches = new CameraXTouches(recorder);
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 100, 100));
    // A cancel drops the pending tap. With two fingers down it also ends the pinch at its last
    // distance, 50, and the next plain tap still works.
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_CANCEL, 100, 100));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 0, 0));
    touches.handleTouchEvent(CameraJobsTest.touch(pointerDown(1), 0, 0, 30, 40));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_CANCEL, 0, 0, 30, 40));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_DOWN, 200, 200));
    touches.handleTouchEvent(CameraJobsTest.touch(MotionEvent.ACTION_UP, 200, 200));
    assertEquals(List.of("start 50", "end 50", "tap 200,200"), recorder.calls);
  }

  @Test
  public void orientationSnapsToQuarterTurnsAndCombinesWithTheInterface() {
    CCOrientationState state = new CCOrientationState();
    // 44 degrees stays in the quarter around 0 and reports no change; 46 crosses into 90 and
    // returns true; 316 is back in 0.
    assertFalse(state.setPhysicalDegrees(44));
    assertTrue(state.setPhysicalDegrees(46));
    assertEquals(CCOrientationEnum.ROTATION_90, state.getPhysicalRotation());
    state.setPhysicalDegrees(316);
    assertEquals(CCOrientationEnum.ROTATION_0, state.getPhysicalRotation());
    state.setPhysicalDegrees(90);
    // Physical 90 plus interface 270 makes 360, a total of 0; flipping 90 gives 270.
    state.setInterfaceRotation(CCOrientationEnum.ROTATION_270);
    assertEquals(CCOrientationEnum.ROTATION_0, state.getTotalRotation());
    assertEquals(CCOrientationEnum.ROTATION_270, state.getPhysicalRotation().flipDirection());

    // -90 wraps to 270; 45 is not a quarter turn and gives null.
    assertEquals(CCOrientationEnum.ROTATION_270, CCOrientationEnum.fromDegrees(-90));
    assertNull(CCOrientationEnum.fromDegrees(45));
    float[] corner = {1, 0};
    // The quarter-turn matrix maps the normalized point (1,0) to (0,0).
    CCOrientationEnum.ROTATION_90.rotateNormalizedPoint().mapPoints(corner);
    assertArrayEquals(new float[] {0, 0}, corner, 1e-6f);

    CCCameraModule module = new CCCameraModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    // ORIENTATION_UNKNOWN is ignored, so the static state keeps the earlier 180; being static, it
    // outlives this module.
    module.updateOrientation(180);
    module.updateOrientation(OrientationEventListener.ORIENTATION_UNKNOWN);
    assertEquals(CCOrientationEnum.ROTATION_180, CCCameraModule.orientationState.getPhysicalRotation());
  }

  @Test
  public void unknownPropValuesFallBackToDefaults() {
    // Unknown or null strings fall back to each enum's default, and "Video" with a capital V is
    // not matched and gives PHOTO; ResolutionMode 3 maps to SUPER, while VideoResolutionMode 7
    // falls back to HD.
    assertEquals(FlashMode.OFF, FlashMode.fromString("sparkle"));
    assertEquals(ResolutionMode.HIGH, ResolutionMode.fromString(null));
    assertEquals(ResolutionMode.SUPER, ResolutionMode.fromInt(3));
    assertEquals(AspectMode.ASPECT4X3, AspectMode.fromString("aspect3x2"));
    assertEquals(FacingMode.BACK, FacingMode.fromString("side"));
    assertEquals(CameraImplementation.PHOTO, CameraImplementation.fromString("Video"));
    assertEquals(VideoResolutionMode.HD, VideoResolutionMode.fromInt(7));
  }
}
