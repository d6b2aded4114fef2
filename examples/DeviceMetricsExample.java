/*
 * Calls the first native module of CompanyCamPackage, cast to DeviceMetrics, for the hardware
 * stats of the app's files folder path, and prints what its callback receives.
 */
import com.facebook.react.bridge.ReactApplicationContext;
import com.selnezo.companycam.react_bridges.CompanyCamPackage;
import com.selnezo.companycam.react_bridges.DeviceMetrics;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JavaScript's side of DeviceMetrics: asks for the hardware stats of the app's files folder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMetricsExample {
  @Test
  public void run() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    DeviceMetrics metrics =
        (DeviceMetrics) new CompanyCamPackage().createNativeModules(context).get(0);
    // The callback gets an argument array, and only args[0] is printed, so any further arguments
    // are ignored.
    metrics.getHardwareStats(context.getFilesDir().getPath(),
        args -> System.out.println("getHardwareStats -> " + args[0]));
  }
}
