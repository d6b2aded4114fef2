/*
 * Robolectric tests of MainActivity: its React root view, volume-down interception, the static
 * current-activity handle, result forwarding and the share authority. Interception is switched by
 * local "EnableVolumeButtonIntercept" broadcasts and reported through "VolumeButtonBroadcast"
 * broadcasts. Each test starts from a fully set-up activity, with a receiver that collects every
 * volume broadcast.
 */
package com.selnezo.companycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.CallbackManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.common.UIManagerType;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Holds every VolumeButtonBroadcast received. Each test instance starts with an empty list.
   */
  private final List<Intent> volumeBroadcasts = new ArrayList<>();

  @Before
  public void setUp() {
    // setup() takes the activity through create, start and resume. The pause test shows that
    // interception needs a resumed activity.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        volumeBroadcasts.add(intent);
      }
    }, new IntentFilter("VolumeButtonBroadcast"));
  }

  /**
   * Passing null sends the intent with no "enabled" extra. The test of key routing shows that this
   * turns interception off.
   */
  private void intercept(Boolean enabled) {
    Intent intent = new Intent("EnableVolumeButtonIntercept");
    if (enabled != null) {
      intent.putExtra("enabled", enabled);
    }
    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    // LocalBroadcastManager delivers through the main looper, so idling makes the switch take
    // effect before the next key press.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private boolean press(int action) {
    // The return value tells whether the activity consumed the key instead of passing it on to the
    // system.
    boolean consumed = activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_DOWN));
    shadowOf(Looper.getMainLooper()).idle();
    return consumed;
  }

  @Test
  public void startLoadsTheMainComponentWithFabricOff() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    ReactRootView root = (ReactRootView) content.getChildAt(0);
    // The root view loads the "CompanyCam" module with the DEFAULT UI manager type, not Fabric.
    assertEquals("CompanyCam", root.getJSModuleName());
    assertEquals(UIManagerType.DEFAULT, root.getUIManagerType());
  }

  @Test
  public void volumeKeyDownIsBroadcastWhileInterceptionIsOn() {
    intercept(true);
    assertTrue(press(KeyEvent.ACTION_DOWN));
    // Only the key-down press is broadcast. The key-up press adds nothing, which is why the count
    // is 1.
    press(KeyEvent.ACTION_UP);
    assertEquals(1, volumeBroadcasts.size());
  }

  @Test
  public void volumeKeysGoToTheSystemWhenOffOrPaused() {
    // Before any intercept message arrives, a key-down press produces no broadcast.
    press(KeyEvent.ACTION_DOWN);
    intercept(true);
    // A message without the extra turns interception off again.
    intercept(null);
    press(KeyEvent.ACTION_DOWN);
    intercept(true);
    controller.pause();
    press(KeyEvent.ACTION_DOWN);
    assertTrue(volumeBroadcasts.isEmpty());
    controller.resume();
    // After resuming, the interception switched on before the pause applies again without a new
    // message.
    assertTrue(press(KeyEvent.ACTION_DOWN));
  }

  @Test
  public void theNewestActivityIsHandedOutUntilItIsDestroyed() {
    assertEquals(activity, MainActivity.getActivity());
    // The older activity is stopped before the newer one is created. Destroying the older one
    // leaves the handle on the newer one, and destroying the newest clears it to null.
    controller.pause().stop();
    ActivityController<MainActivity> newer = Robolectric.buildActivity(MainActivity.class).setup();
    controller.destroy();
    assertEquals(newer.get(), MainActivity.getActivity());
    newer.pause().stop().destroy();
    assertNull(MainActivity.getActivity());
  }

  @Test
  public void activityResultsReachTheCallbackManager() {
    Intent data = new Intent();
    // -1 is Activity.RESULT_OK.
    activity.onActivityResult(64206, -1, data);
    // This callback manager records the arguments of each call: the request code is first and the
    // intent is third.
    CallbackManager.Results results = (CallbackManager.Results) MainApplication.getCallbackManager();
    Object[] last = results.received.get(results.received.size() - 1);
    assertEquals(64206, last[0]);
    assertEquals(data, last[2]);
  }

  @Test
  public void shareAuthorityIsThePackagesProvider() {
    MainApplication app = (MainApplication) activity.getApplication();
    // The authority is the package name plus ".provider". The "files" path segment is the name the
    // provider gives to the files directory.
    assertEquals("com.selnezo.companycam.provider", app.getFileProviderAuthority());
    File shared = new File(activity.getFilesDir(), "photo.jpg");
    assertEquals("content://com.selnezo.companycam.provider/files/photo.jpg",
        FileProvider.getUriForFile(activity, app.getFileProviderAuthority(), shared).toString());
  }
}
