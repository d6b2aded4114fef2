package com.selnezo.companycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

public class MainActivity extends ReactActivity {

  private static final String TAG = "MainActivity";
  private static MainActivity mInstance = null;

  private boolean mActivityIsPaused = false;
  private boolean mVolumeButtonInterceptEnabled = false;

  private BroadcastReceiver mBroadcastReceiver;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results also go to the shared Facebook callback manager after React has handled them.
    MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The saved instance state is intentionally not restored.
    super.onCreate(null);

    // Points to the most recently created activity; getActivity returns it.
    mInstance = this;

    // Listen for local broadcasts that toggle volume button interception.
    mBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The filter admits only this action. A missing "enabled" extra turns interception off.
        if (intent.getAction().equals("EnableVolumeButtonIntercept")) {
          mVolumeButtonInterceptEnabled = intent.getBooleanExtra("enabled", false);
          Log.d(TAG, "Volume button intercept enabled: " + mVolumeButtonInterceptEnabled);
        }
      }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(
        mBroadcastReceiver, new IntentFilter("EnableVolumeButtonIntercept"));

    Log.d(TAG, "Lifecycle: onCreate");
  }

  @Override
  protected void onResume() {
    super.onResume();

    mActivityIsPaused = false;

    Log.d(TAG, "Lifecycle: onResume");
  }

  @Override
  protected void onPause() {

    // Set before super.onPause so key events that arrive during pausing are no longer intercepted.
    mActivityIsPaused = true;

    Log.d(TAG, "Lifecycle: onPause");
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Pairs with the registration in onCreate; without it the receiver would outlive the activity.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    // A destroyed activity is no longer handed out; a newer one may already have taken its place.
    if (mInstance == this) {
      mInstance = null;
    }

    Log.d(TAG, "Lifecycle: onDestroy");
    super.onDestroy();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        // Only ACTION_DOWN is broadcast, so one press sends one broadcast. The matching ACTION_UP
        // and any press while paused or with interception off go to super, so the system handles
        // them.
        if (action == KeyEvent.ACTION_DOWN
            && mVolumeButtonInterceptEnabled
            && !mActivityIsPaused) {
          // The broadcast has no extras, so receivers cannot tell volume up from volume down.
          Intent local = new Intent("VolumeButtonBroadcast");
          LocalBroadcastManager.getInstance(this).sendBroadcast(local);

          // Consume the key press so the system does not handle it.
          return true;
        }
        return super.dispatchKeyEvent(event);
      default:
        return super.dispatchKeyEvent(event);
    }
  }

  public static MainActivity getActivity() {
    return mInstance;
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "CompanyCam";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivityDelegate(this, getMainComponentName());
  }

  public static class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    protected ReactRootView createRootView() {
      // Fabric stays off while IS_NEW_ARCHITECTURE_ENABLED is false.
      ReactRootView reactRootView = new ReactRootView(getContext());
      // If you opted-in for the New Architecture, we enable the Fabric Renderer.
      reactRootView.setIsFabric(BuildConfig.IS_NEW_ARCHITECTURE_ENABLED);
      return reactRootView;
    }

    protected boolean isConcurrentRootEnabled() {
      // If you opted-in for the New Architecture, we enable Concurrent Root (i.e. React 18).
      return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
    }
  }
}
