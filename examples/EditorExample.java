/*
 * Exercises the photo editor the way JavaScript would. A fake back camera looks at a plain grey
 * 1600x1200 scene, and the camera view is mounted in a set-up Activity. Calling
 * onCaptureButtonPress directly takes a photo, and the third native module, a CCEditorModule, then
 * sets a red pen, turns on sketch mode, takes a touch stroke on the camera view, adds a text
 * label, undoes, redoes, saves JSON and an image through printing promises, and closes. frames()
 * is run between steps so that each step's posted work finishes before the next one starts, and
 * all recorded JS events are printed at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.camera.core.ShadowImageCapture;

import com.alvitro.CCCameraManager;
import com.alvitro.CCCameraModule;
import com.alvitro.CCCameraPackage;
import com.alvitro.CCCameraView;
import com.alvitro.CCEditorModule;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ShadowReactContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** JavaScript's side of the photo editor: a photo opens it, a stroke and a label are drawn, undone, redone, saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorExample {
  private static void frames() {
    // Moves the main looper forward 50 ms and runs the tasks that fall due in that window, letting
    // each editor step settle before the next.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  @Test
  public void run() throws Exception {
    ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    // The device: one back camera looking at a grey wall.
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
    Bitmap scene = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
    // eraseColor fills every pixel grey, giving a plain scene with nothing to pick out.
    scene.eraseColor(Color.GRAY);
    File sceneFile = File.createTempFile("scene", ".png");
    try (FileOutputStream out = new FileOutputStream(sceneFile)) {
      scene.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Set before mounting, so the capture shadow has the scene path when the photo is taken.
    System.setProperty(ShadowImageCapture.SCENE_PROPERTY, sceneFile.getPath());

    // JS: register the package, set the storage path, mount the camera on screen.
    CCCameraPackage cameraPackage = new CCCameraPackage();
    ((CCCameraModule) cameraPackage.createNativeModules(app).get(0))
        .setStoragePath(Files.createTempDirectory("photos").toString());
    // The third native module of the package is cast to CCEditorModule and drives the editor from
    // here on.
    CCEditorModule editor = (CCEditorModule) cameraPackage.createNativeModules(app).get(2);
    // No androidAPIMode prop is given, so the manager's default backend is used, and the camera
    // starts once these props are applied.
    CCCameraView camera = ((CCCameraManager) cameraPackage.createViewManagers(app).get(0)).createView(1,
        new ThemedReactContext(app, app), new ReactStylesDiffMap(JavaOnlyMap.of("previewOnly", false, "resolution", "normal")), null, null);
    // Attaching the view to an activity gives it a laid-out window, so the later touch events land
    // on a measured view.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(camera);
    frames();

    // A photo is taken: the editor opens on it.
    camera.onCaptureButtonPress();
    // Lets the capture finish and the editor open on the new photo before styling begins.
    frames();

    // JS sets a red pen, the user draws a stroke, JS adds a label, then undo and redo.
    editor.setActiveStyle(JavaOnlyMap.of("color", JavaOnlyArray.of(220, 30, 30), "thickness", 5.0), false);
    // The colour was set as an RGB triple (220,30,30) with thickness 5.0 just above. Sketch mode
    // is on before the touches, which go to the camera view that hosts the editor.
    editor.setSketchModeEnabled(true);
    // The stroke is a down at (60,80), one move to (120,140) at 20 ms and an up at the same point
    // at 40 ms.
    camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 80, 0));
    camera.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 120, 140, 0));
    camera.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 120, 140, 0));
    // Adds an element of type "text", with its arguments passed as an array.
    editor.addElement("text", JavaOnlyArray.of("Water damage"));
    frames();
    // Each of undo and redo is followed by frames(), so its posted work completes before the next
    // call.
    editor.undo();
    frames();
    editor.redo();
    frames();

    // JS saves the edit and the image.
    editor.saveJSON(new PromiseImpl(a -> System.out.println("saved edit " + a[0]), a -> System.out.println("error " + a[0])));
    // Each PromiseImpl takes a resolve and a reject callback, and both print their first argument,
    // so the output shows whether each save resolved or failed.
    editor.saveImage(new PromiseImpl(a -> System.out.println("saved image " + a[0]), a -> System.out.println("error " + a[0])));
    frames();
    // The editor is closed only after both saves were issued, and frames() lets them and the close
    // finish.
    editor.closeEditor();
    frames();

    // Prints every event the editor and camera sent to JS, in the order they were recorded.
    for (ShadowReactContext.JsCall call : ShadowReactContext.jsCalls()) {
      System.out.println("event " + call.eventName() + " " + call.data());
    }
  }
}
