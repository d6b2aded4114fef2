/*
 * Gives React Native this library's native parts: three modules (camera, compass heading and photo
 * editor) and two view managers (camera view and capture button), each made new on every call.
 */
package com.alvitro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.alvitro.captureButton.CaptureButtonManager;
import com.alvitro.heading.CCCompassHeadingModule;

import java.util.Arrays;
import java.util.List;

/**
 * The camera's modules and views, as the app registers them with React Native.
 */
public class CCCameraPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The editor module's commands reach only an editor opened in a view from the camera
        // manager listed below.
        return Arrays.asList(new CCCameraModule(reactContext), new CCCompassHeadingModule(reactContext),
                new CCEditorModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new CCCameraManager(), new CaptureButtonManager());
    }
}
