// Stand-in for the camera hardware under CameraX: a bound analysis use case gets frames of the camera.scene picture as YUV_420_888 images, ten a second.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.lifecycle.ShadowProcessCameraProvider;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ImageAnalysis.class)
public class ShadowImageAnalysis {
  /** The size of the analysis stream that binding attaches. */
  public static final Size FRAME_SIZE = new Size(640, 480);
  private static final long FRAME_MS = 100;

  @RealObject private ImageAnalysis realImageAnalysis;
  private Runnable frames;

  /** Frames come while the use case stays bound and this analyzer set; a frame not yet closed holds back the next. */
  @Implementation
  protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
    Bitmap picture = ShadowImageCapture.scene();
    if (picture == null) {
      frames = null;
      return;
    }
    int w = FRAME_SIZE.getWidth(), h = FRAME_SIZE.getHeight();
    int[] argb = new int[w * h];
    Bitmap.createScaledBitmap(picture, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
    byte[] y = new byte[w * h];
    byte[] vu = new byte[w * h / 2];
    for (int i = 0; i < w * h; i++) {
      int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
      y[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
      if ((i / w) % 2 == 0 && i % 2 == 0) {
        int c = (i / w / 2) * w + i % w;
        vu[c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        vu[c + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
      }
    }
    int rotation = ShadowImageCapture.imageRotation(realImageAnalysis.getTargetRotation());
    Handler handler = new Handler(Looper.getMainLooper());
    frames = new Runnable() {
      private SceneImageProxy last;

      @Override
      public void run() {
        if (frames != this || !ShadowProcessCameraProvider.boundUseCases().contains(realImageAnalysis)) return;
        if (last == null || last.closed) {
          // Chroma as phones lay it out: V and U interleaved, each plane read two bytes apart.
          SceneImageProxy frame = new SceneImageProxy(ImageFormat.YUV_420_888, w, h, rotation,
              new ByteBuffer[] {ByteBuffer.wrap(y), ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), ByteBuffer.wrap(vu, 0, vu.length - 1).slice()},
              new int[] {w, 1, w, 2, w, 2});
          last = frame;
          executor.execute(() -> analyzer.analyze(frame));
        }
        handler.postDelayed(this, FRAME_MS);
      }
    };
    handler.postDelayed(frames, FRAME_MS);
  }

  @Implementation
  protected void clearAnalyzer() {
    frames = null;
  }
}
