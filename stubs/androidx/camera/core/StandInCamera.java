// Stand-in for the camera hardware under CameraX: a bound camera whose control records focus, zoom and torch requests.
package androidx.camera.core;

import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.CameraConfigs;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class StandInCamera implements Camera, CameraControl {
  public final CameraSelector selector;
  public final List<FocusMeteringAction> focusActions = new ArrayList<>();
  public final List<Float> zoomRatios = new ArrayList<>();
  public boolean torch;

  public StandInCamera(CameraSelector selector) {
    this.selector = selector;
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
