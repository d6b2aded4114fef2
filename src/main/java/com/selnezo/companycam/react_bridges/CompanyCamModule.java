package com.selnezo.companycam.react_bridges;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Base of the app's own native modules; each names itself to JavaScript through getName. */
public abstract class CompanyCamModule extends ReactContextBaseJavaModule {
    public CompanyCamModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
}
