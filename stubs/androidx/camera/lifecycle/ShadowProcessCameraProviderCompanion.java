// Stand-in for the camera hardware under CameraX: the provider is ready at once, without starting Camera2 on a device.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion")
public class ShadowProcessCameraProviderCompanion {
  @Implementation
  protected ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
  }
}
