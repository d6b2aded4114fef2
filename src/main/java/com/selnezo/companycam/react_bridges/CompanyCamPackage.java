/*
 * Registers two native modules with React Native: DeviceMetrics and GetPhotosModule. It adds no
 * view managers. Each call builds new module instances for the React context it is given.
 */
package com.selnezo.companycam.react_bridges;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's own bridges to JavaScript. */
public class CompanyCamPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new DeviceMetrics(reactContext),
                new GetPhotosModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
