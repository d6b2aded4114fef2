package com.alvitro;

import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.alvitro.logger.CCLogger;
import com.alvitro.utils.CCOrientationEnum;
import com.alvitro.utils.CCOrientationState;

import java.io.File;

/**
 * The camera's module for JS: where captures are written, and how the device is held.
 */
public class CCCameraModule extends ReactContextBaseJavaModule {
    public static final String NAME = "CCCameraModule";

    /**
     * Directory for captured files; null until JS calls setStoragePath.
     */
    public static File storagePath = null;

    public static final CCOrientationState orientationState = new CCOrientationState();

    private final OrientationEventListener orientationListener;

    public CCCameraModule(ReactApplicationContext context) {
        super(context);
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                updateOrientation(degrees);
            }
        };
    }

    public static File getStoragePath() {
        return storagePath;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void initialize() {
        super.initialize();
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    public void invalidate() {
        orientationListener.disable();
        super.invalidate();
    }

    /**
     * Sensor degrees (clockwise, or ORIENTATION_UNKNOWN when the device lies flat) and the
     * display's current rotation update the shared orientation state.
     */
    void updateOrientation(int degrees) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        WindowManager windowManager = (WindowManager) getReactApplicationContext().getSystemService(android.content.Context.WINDOW_SERVICE);
        orientationState.setInterfaceRotation(
                CCOrientationEnum.fromSurfaceEnum(windowManager.getDefaultDisplay().getRotation()));
        if (orientationState.setPhysicalDegrees(degrees)) {
            CCLogger.INSTANCE.debug("[orientation] physical " + orientationState.getPhysicalRotation()
                    + ", total " + orientationState.getTotalRotation());
            CCCameraView view = CCCameraManager.getLatestView();
            if (view != null) view.onOrientationChanged(orientationState);
        }
    }

    /**
     * Sets the directory for captured photos and videos (a path or a file:// URI). Captures fail
     * with an error while it does not exist.
     */
    @ReactMethod
    public void setStoragePath(String path) {
        storagePath = path == null ? null : new File(path.replaceFirst("^file://", ""));
    }
}
