/*
 * Boots the app the way the launcher does. Robolectric's application from the manifest is cast to
 * MainApplication, and MainActivity is taken through its setup lifecycle. Each React package from
 * the host's ReactInstanceManager is then listed with its modules and view managers. For lazy
 * packages only the declared names are read, so nothing is instantiated. Finally, the root view in
 * the activity's content frame is read to print the JS module name and whether Fabric is in use.
 */
import android.view.ViewGroup;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.common.UIManagerType;
import com.selnezo.companycam.MainActivity;
import com.selnezo.companycam.MainApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does (the manifest's application, then the launcher activity). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    // The cast throws ClassCastException if the manifest's application class is not
    // MainApplication.
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    System.out.println("Application: " + app.getClass().getName());
    // setup() takes the activity through create, start and resume, so its content view exists
    // before it is read below.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("Activity: " + activity.getClass().getName() + ", resumed");

    // One context is shared by every createNativeModules and view manager call in the loop.
    ReactApplicationContext context = new ReactApplicationContext(app);
    for (ReactPackage reactPackage
        : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      System.out.println("Package " + reactPackage.getClass().getName());
      // React Native makes the modules and view managers of its own lazy packages on demand.
      if (reactPackage instanceof TurboReactPackage) {
        for (String name : ((TurboReactPackage) reactPackage).getReactModuleInfoProvider()
            .getReactModuleInfos().keySet()) {
          System.out.println("  module " + name);
        }
      } else {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          System.out.println("  module " + module.getName());
        }
      }
      // Lazy view-manager packages report names only, and only the other packages build their
      // managers to print getName.
      if (reactPackage instanceof ViewManagerOnDemandReactPackage) {
        for (String name
            : ((ViewManagerOnDemandReactPackage) reactPackage).getViewManagerNames(context)) {
          System.out.println("  view manager " + name);
        }
      } else {
        for (ViewManager<?, ?> manager : reactPackage.createViewManagers(context)) {
          System.out.println("  view manager " + manager.getName());
        }
      }
    }

    ViewGroup content = activity.findViewById(android.R.id.content);
    // Assumes the first child of the content frame is the ReactRootView, and the cast fails
    // otherwise.
    ReactRootView root = (ReactRootView) content.getChildAt(0);
    System.out.println("Main component loaded: " + root.getJSModuleName());
    // Fabric is reported as on only when the root's UI manager type equals UIManagerType.FABRIC.
    System.out.println("Root view: " + root.getClass().getSimpleName() + ", fabric "
        + (root.getUIManagerType() == UIManagerType.FABRIC ? "on" : "off"));
  }
}
