/*
 * Robolectric tests for the document scanner. They cover four things: how PerspectiveRectStream
 * turns a series of page outlines into UNSTABLE, STABLE or DONE; how PerspectiveRect orders,
 * averages and compares corners; how outlines convert to and from Quadrangle; and how a padded YUV
 * frame is packed into an NV21 buffer. The stream tests advance time only by idling the main
 * looper before each push, so every status they check rests on that simulated clock.
 */
package com.alvitro;

import static com.alvitro.cameras.camerax.ImageProxy_toNV21Kt.byteCountNV21;
import static com.alvitro.cameras.camerax.ImageProxy_toNV21Kt.toNV21;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.os.Looper;

import androidx.camera.core.SceneImageProxy;

import com.alvitro.imageprocessing.GeniusScanImageProcessor;
import com.alvitro.imageprocessing.PerspectiveRectStream;
import com.alvitro.imageprocessing.ScanStability;
import com.alvitro.utils.PerspectiveRect;
import com.geniusscansdk.core.Quadrangle;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the document scanner rests on: the stability stream, the page outline, the frame bytes. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {
  /**
   * A slightly skewed page given as x,y pairs from the top left corner clockwise: (100,100),
   * (500,110), (490,700), (90,690).
   */
  private static final float[] PAGE = {100, 100, 500, 110, 490, 700, 90, 690};
  /**
   * The 10x10 square in the order fixOrdering produces, used as the expected result.
   */
  private static final float[] SQUARE = {0, 0, 10, 0, 10, 10, 0, 10};

  /** Pushes the rect count times, 100 ms apart, and gives the status after the last push. */
  private static ScanStability push(PerspectiveRectStream stream, float[] rect, int count) {
    for (int i = 0; i < count; i++) {
      // Idling before each push places consecutive pushes 100 ms apart, so a call with count n
      // spans n times 100 ms of simulated time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      stream.push(new PerspectiveRect(rect));
    }
    return stream.getStatus();
  }

  @Test
  public void streamIsStableAfterASteadyRunDoneAfterTheWaitAndResetAfterAGap() {
    PerspectiveRectStream stream = new PerspectiveRectStream();
    // The first push lands at 100 ms, the next two at 200 and 300 ms, and the two after that at
    // 400 and 500 ms, so this sequence shows where the 250 ms hold-back ends.
    assertEquals(ScanStability.UNSTABLE, push(stream, PAGE, 1));
    // Steady, but held back as unstable for the first 250 ms
    assertEquals(ScanStability.UNSTABLE, push(stream, PAGE, 2));
    assertEquals(ScanStability.STABLE, push(stream, PAGE, 2));
    // Done once steady for more than 1500 ms
    assertEquals(ScanStability.STABLE, push(stream, PAGE, 12));
    assertEquals(ScanStability.DONE, push(stream, PAGE, 1));

    // A 500 ms gap with no pushes restarts the run, so the next push reports UNSTABLE again even
    // though the outline has not changed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(ScanStability.UNSTABLE, push(stream, PAGE, 1));
    assertEquals(ScanStability.STABLE, push(stream, PAGE, 4));
    // A corner moving 400 px moves the average of five by 80, past the allowed 50
    float[] moved = PAGE.clone();
    // Index 4 is the x of the third corner, the bottom right one.
    moved[4] += 400;
    assertEquals(ScanStability.UNSTABLE, push(stream, moved, 1));
    // Frames without a page outnumber the ones with it: the outline is lost
    stream.setMaxStableDeviation(1000);
    assertEquals(ScanStability.STABLE, push(stream, PAGE, 4));
    // With five frames averaged, the window is now moved, P, P, P, P. After two invalid frames it
    // holds three outlines against two invalid frames, so the average stays valid. The third
    // invalid frame tips the count to three against two.
    stream.push(PerspectiveRect.makeInvalid());
    stream.push(PerspectiveRect.makeInvalid());
    assertTrue(stream.getPRect().isValid());
    stream.push(PerspectiveRect.makeInvalid());
    assertFalse(stream.getPRect().isValid());
    // The status drops to UNSTABLE as soon as the averaged outline is invalid, without any time
    // passing.
    assertEquals(ScanStability.UNSTABLE, stream.getStatus());
  }

  @Test
  public void rectsAreOrderedFromTheTopLeftClockwiseThenAveragedAndComparedCornerByCorner() {
    // The same square corners listed out of order. fixOrdering rearranges them to start at the top
    // left and run clockwise.
    PerspectiveRect crossed = new PerspectiveRect(new float[] {10, 10, 0, 0, 10, 0, 0, 10});
    crossed.fixOrdering();
    assertArrayEquals(SQUARE, crossed.getFloatArray(), 0);
    // A counter-clockwise list is reversed into the clockwise order.
    PerspectiveRect counterClockwise = new PerspectiveRect(new float[] {0, 0, 0, 10, 10, 10, 10, 0});
    counterClockwise.fixOrdering();
    assertArrayEquals(SQUARE, counterClockwise.getFloatArray(), 0);

    // This is SQUARE shifted by (2,2) and listed out of order. Averaging it with square gives
    // (0+2)/2 = 1 and (10+12)/2 = 11 per coordinate, which shows that corners are put in order
    // before averaging and that the invalid entry is skipped.
    PerspectiveRect shifted = new PerspectiveRect(new float[] {12, 2, 2, 12, 2, 2, 12, 12});
    PerspectiveRect square = new PerspectiveRect(SQUARE);
    assertArrayEquals(new float[] {1, 1, 11, 1, 11, 11, 1, 11},
        PerspectiveRect.average(List.of(square, PerspectiveRect.makeInvalid(), shifted)).getFloatArray(), 1e-5f);
    // One valid rect against two invalid ones gives an invalid average.
    assertFalse(PerspectiveRect.average(List.of(square, PerspectiveRect.makeInvalid(), PerspectiveRect.makeInvalid())).isValid());

    // These are the square's corners listed counter-clockwise, with (10,10) moved to (13,14).
    // After ordering, that corner is sqrt(3² + 4²) = 5 away, which is the largest corner distance.
    PerspectiveRect oneCornerMoved = new PerspectiveRect(new float[] {13, 14, 0, 10, 0, 0, 10, 0});
    assertEquals(5, PerspectiveRect.maxDistance(square, oneCornerMoved), 1e-5f);
    // maxDistance answers -1 when one of the rects is invalid.
    assertEquals(-1, PerspectiveRect.maxDistance(square, PerspectiveRect.makeInvalid()), 0);
  }

  @Test
  public void quadranglesAndRectsConvertBothWaysAndNoPageIsTheFullImage() {
    // On the Quadrangle side, "no page" is the full image. A full or all-zero quadrangle becomes
    // an invalid rect, and an invalid rect becomes the full image.
    assertFalse(GeniusScanImageProcessor.pRectFromQuadrangle(Quadrangle.createFullQuadrangle()).isValid());
    assertFalse(GeniusScanImageProcessor.pRectFromQuadrangle(new Quadrangle(new float[8])).isValid());
    assertTrue(GeniusScanImageProcessor.quadrangleFromPRect(PerspectiveRect.makeInvalid()).isFullImage());

    // The quadrangle lists top left, top right, bottom left, bottom right
    float[] quad = {0.1f, 0.2f, 0.9f, 0.1f, 0.2f, 0.8f, 0.8f, 0.9f};
    // The bottom-left (0.2,0.8) and bottom-right (0.8,0.9) corners swap places to give the
    // clockwise rect order.
    PerspectiveRect rect = GeniusScanImageProcessor.pRectFromQuadrangle(new Quadrangle(quad));
    assertArrayEquals(new float[] {0.1f, 0.2f, 0.9f, 0.1f, 0.8f, 0.9f, 0.2f, 0.8f}, rect.getFloatArray(), 0);
    // Rotating which corner comes first does not change the quadrangle produced, and the following
    // assertion shows the conversion leaves the rect itself unchanged.
    rect.moveIndexToFront(2);
    float[] held = rect.getFloatArray();
    assertArrayEquals(quad, GeniusScanImageProcessor.quadrangleFromPRect(rect).getPoints(), 0);
    assertArrayEquals(held, rect.getFloatArray(), 0);
  }

  @Test
  public void yuvFramesBecomeNV21RowsWithoutPaddingThenVuPairs() {
    // 640 × 480 × 3 / 2 = 460800: one full luma plane plus chroma at a quarter of the size,
    // interleaved.
    assertEquals(460800, byteCountNV21(640, 480));
    // 4x2 frame, rows padded to 6 bytes, chroma interleaved as V U
    byte[] y = {1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0};
    byte[] vu = {20, 10, 21, 11, 0, 0};
    // The strides are {rowStride, pixelStride} per plane. Y rows are 6 bytes wide for 4 pixels.
    // The U plane starts one byte into vu and the V plane at byte 0, both with pixel stride 2, so
    // the two planes overlap as interleaved V U memory.
    SceneImageProxy frame = new SceneImageProxy(ImageFormat.YUV_420_888, 4, 2, 90,
        new ByteBuffer[] {ByteBuffer.wrap(y), ByteBuffer.wrap(vu, 1, 5).slice(), ByteBuffer.wrap(vu, 0, 5).slice()},
        new int[] {6, 1, 6, 2, 6, 2});
    byte[] nv21 = new byte[byteCountNV21(4, 2)];
    assertTrue(toNV21(frame, nv21));
    // The two padding bytes of each Y row are dropped, and the chroma is copied as V U pairs.
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, nv21);

    byte[] tooLong = new byte[nv21.length + 1];
    // The destination must be exactly byteCountNV21 long. A buffer one byte longer is refused and
    // left all zero.
    assertFalse(toNV21(frame, tooLong));
    assertArrayEquals(new byte[tooLong.length], tooLong);
    // A frame built from a single byte array, not from three planes, is refused.
    assertFalse(toNV21(new SceneImageProxy(new byte[16], 4, 2, 90), nv21));
  }
}
