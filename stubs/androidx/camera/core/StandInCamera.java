// Stand-in for the camera hardware under CameraX: a bound camera whose control records focus, zoom and torch requests, and which asks a bound preview for a surface.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.CameraConfigs;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class StandInCamera implements Camera, CameraControl {
  public final CameraSelector selector;
  public final List<FocusMeteringAction> focusActions = new ArrayList<>();
  public final List<Float> zoomRatios = new ArrayList<>();
  public boolean torch;
  private SurfaceRequest previewRequest;

  public StandInCamera(CameraSelector selector) {
    this.selector = selector;
  }

  /**
   * Asks the preview's surface provider for a surface as the sensor would stream to it: the centre of the scene cut
   * to the preview's aspect ratio, at that size, turned by the sensor's quarter turn. With no scene there is no stream.
   */
  public void servePreview(Preview preview) {
    Bitmap scene = ShadowImageCapture.scene();
    Preview.SurfaceProvider provider = preview.getSurfaceProvider();
    if (scene == null || provider == null) return;
    Rect crop = ShadowImageCapture.crop(scene.getWidth(), scene.getHeight(), preview);
    CameraInfoInternal info = internal(CameraInfoInternal.class, (name, args) -> switch (name) {
      case "getSensorRect" -> new Rect(0, 0, scene.getWidth(), scene.getHeight());
      case "getSensorRotationDegrees" -> args == null ? ShadowImageCapture.SENSOR_ORIENTATION : ShadowImageCapture.imageRotation((int) args[0]);
      case "getLensFacing" -> selector.getLensFacing();
      case "getImplementationType" -> CameraInfo.IMPLEMENTATION_TYPE_CAMERA2;
      default -> null;
    });
    // The camera's state is not reported, so the preview's stream state stays idle.
    LiveDataObservable<CameraInternal.State> state = new LiveDataObservable<>();
    CameraInternal camera = internal(CameraInternal.class,
        (name, args) -> name.equals("getCameraInfoInternal") ? info : name.equals("getCameraState") ? state : null);
    previewRequest = new SurfaceRequest(new Size(crop.width(), crop.height()), camera, () -> {});
    provider.onSurfaceRequested(previewRequest);
    Matrix sensorToBuffer = new Matrix();
    sensorToBuffer.setTranslate(-crop.left, -crop.top);
    int rotation = preview.getTargetRotation();
    previewRequest.updateTransformationInfo(SurfaceRequest.TransformationInfo.of(new Rect(0, 0, crop.width(), crop.height()),
        ShadowImageCapture.imageRotation(rotation), rotation, true, sensorToBuffer, false));
  }

  /** The stream to the preview ends when the use cases are unbound; a request not yet given a surface is cancelled. */
  public void stopPreview() {
    if (previewRequest != null) previewRequest.getDeferrableSurface().close();
  }

  /** This camera as CameraX's internals see it: what a surface request's user reads comes from answers, by method name and arguments. */
  private static <T> T internal(Class<T> type, BiFunction<String, Object[], Object> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> answers.apply(method.getName(), args)));
  }

  @Override
  public CameraControl getCameraControl() {
    return this;
  }

  /** There is no device behind this camera to describe. */
  @Override
  public CameraInfo getCameraInfo() {
    return null;
  }

  @Override
  public CameraConfig getExtendedConfig() {
    return CameraConfigs.defaultConfig();
  }

  @Override
  public ListenableFuture<Void> enableTorch(boolean torch) {
    this.torch = torch;
    return Futures.immediateFuture(null);
  }

  @Override
  public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
    focusActions.add(action);
    return Futures.immediateFuture(FocusMeteringResult.create(true));
  }

  @Override
  public ListenableFuture<Void> cancelFocusAndMetering() {
    return Futures.immediateFuture(null);
  }

  @Override
  public ListenableFuture<Void> setZoomRatio(float ratio) {
    zoomRatios.add(ratio);
    return Futures.immediateFuture(null);
  }

  @Override
  public ListenableFuture<Void> setLinearZoom(float linearZoom) {
    return Futures.immediateFuture(null);
  }

  @Override
  public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
    return Futures.immediateFuture(value);
  }
}
