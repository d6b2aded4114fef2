// Stand-in for the camera hardware under CameraX: use cases bind to a StandInCamera instead of an opened camera device, which serves a bound preview's surface request.
package androidx.camera.lifecycle;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.ShadowImageAnalysis;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.StreamSpec;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {
  private static final List<UseCase> bound = new ArrayList<>();
  private static StandInCamera camera;

  @Implementation
  protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    bound.addAll(Arrays.asList(useCases));
    camera = new StandInCamera(selector);
    for (UseCase useCase : useCases) {
      if (useCase instanceof ImageAnalysis) {
        ReflectionHelpers.setField(useCase, "mAttachedStreamSpec", StreamSpec.builder(ShadowImageAnalysis.FRAME_SIZE).build());
      }
      if (useCase instanceof Preview) {
        camera.servePreview((Preview) useCase);
      }
    }
    return camera;
  }

  @Implementation
  protected void unbindAll() {
    bound.clear();
    if (camera != null) camera.stopPreview();
  }

  /** The use cases bound now. */
  public static List<UseCase> boundUseCases() {
    return new ArrayList<>(bound);
  }

  /** The camera of the latest binding, or null before any. */
  public static StandInCamera camera() {
    return camera;
  }

  @Resetter
  public static void reset() {
    bound.clear();
    camera = null;
  }
}
