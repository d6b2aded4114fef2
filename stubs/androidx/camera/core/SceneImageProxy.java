// Stand-in for the camera hardware under CameraX: one frame of the scene as a captured image (a JPEG, or YUV planes for analysis).
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.impl.TagBundle;

import java.nio.ByteBuffer;

/**
 * Holds one frame in memory, as ShadowImageAnalysis and ShadowImageCapture build it. Each buffer
 * becomes a plane with its row and pixel stride; the JPEG constructor gives one plane with both
 * strides zero. close only sets the public closed flag, and getImage wraps the same planes in a
 * new Image on each call.
 */
public class SceneImageProxy implements ImageProxy {
  private final int format;
  private final StridedPlane[] planes;
  private final int width;
  private final int height;
  private final ImageInfo info;
  private Rect cropRect;
  public boolean closed;

  public SceneImageProxy(byte[] jpeg, int width, int height, int rotationDegrees) {
    this(ImageFormat.JPEG, width, height, rotationDegrees, new ByteBuffer[] {ByteBuffer.wrap(jpeg)}, new int[2]);
  }

  /** Planes as the camera fills them: each buffer with its row and pixel stride in strides. */
  public SceneImageProxy(int format, int width, int height, int rotationDegrees, ByteBuffer[] buffers, int[] strides) {
    this.format = format;
    this.planes = new StridedPlane[buffers.length];
    for (int i = 0; i < buffers.length; i++) {
      planes[i] = new StridedPlane(buffers[i], strides[2 * i], strides[2 * i + 1]);
    }
    this.width = width;
    this.height = height;
    this.cropRect = new Rect(0, 0, width, height);
    this.info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), rotationDegrees, new Matrix(), 0);
  }

  private static final class StridedPlane extends Image.Plane implements PlaneProxy {
    private final ByteBuffer buffer;
    private final int rowStride;
    private final int pixelStride;

    StridedPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
      this.buffer = buffer;
      this.rowStride = rowStride;
      this.pixelStride = pixelStride;
    }

    @Override public int getRowStride() { return rowStride; }
    @Override public int getPixelStride() { return pixelStride; }
    @Override public ByteBuffer getBuffer() { return buffer; }
  }

  private final class SceneImage extends Image {
    @Override public int getFormat() { return format; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return info.getTimestamp(); }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes.clone(); }
    @Override public void close() { closed = true; }
  }

  @Override public void close() { closed = true; }
  @Override public Rect getCropRect() { return cropRect; }
  @Override public void setCropRect(Rect rect) { cropRect = rect; }
  @Override public int getFormat() { return format; }
  @Override public int getHeight() { return height; }
  @Override public int getWidth() { return width; }
  @Override public PlaneProxy[] getPlanes() { return planes.clone(); }
  @Override public ImageInfo getImageInfo() { return info; }
  @Override public Image getImage() { return new SceneImage(); }
}
