// Stand-in for the camera hardware under CameraX: one JPEG frame as a captured image.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.impl.TagBundle;

import java.nio.ByteBuffer;

public class SceneImageProxy implements ImageProxy {
  private final ByteBuffer buffer;
  private final int width;
  private final int height;
  private final ImageInfo info;
  private Rect cropRect;
  public boolean closed;

  public SceneImageProxy(byte[] jpeg, int width, int height, int rotationDegrees) {
    this.buffer = ByteBuffer.wrap(jpeg);
    this.width = width;
    this.height = height;
    this.cropRect = new Rect(0, 0, width, height);
    this.info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), rotationDegrees, new Matrix(), 0);
  }

  private final class JpegPlane extends Image.Plane implements PlaneProxy {
    @Override public int getRowStride() { return 0; }
    @Override public int getPixelStride() { return 0; }
    @Override public ByteBuffer getBuffer() { return buffer; }
  }

  private final class JpegImage extends Image {
    @Override public int getFormat() { return ImageFormat.JPEG; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return info.getTimestamp(); }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return new Plane[] {new JpegPlane()}; }
    @Override public void close() { closed = true; }
  }

  @Override public void close() { closed = true; }
  @Override public Rect getCropRect() { return cropRect; }
  @Override public void setCropRect(Rect rect) { cropRect = rect; }
  @Override public int getFormat() { return ImageFormat.JPEG; }
  @Override public int getHeight() { return height; }
  @Override public int getWidth() { return width; }
  @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {new JpegPlane()}; }
  @Override public ImageInfo getImageInfo() { return info; }
  @Override public Image getImage() { return new JpegImage(); }
}
