/*
 * React Native module whose getHardwareStats reports JVM heap use, heap headroom and free disk
 * space at a given path, all in kilobytes, through a JavaScript callback.
 */
package com.selnezo.companycam.react_bridges;

import android.os.StatFs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class DeviceMetrics extends CompanyCamModule {
    private ReactApplicationContext reactContext;

    public DeviceMetrics(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getHardwareStats(String dataPath, Callback callback) {
        long startTime = System.currentTimeMillis();

        Runtime runtime = Runtime.getRuntime();
        long maxMem = runtime.maxMemory();
        // Used heap is allocated minus free, e.g. 64 MB allocated with 20 MB free gives 44 MB
        // used.
        long usedMem = runtime.totalMemory() - runtime.freeMemory();

        // If the path cannot be queried, the StatFs constructor throws IllegalArgumentException
        // and the callback is never invoked.
        StatFs statFs = new StatFs(dataPath);
        long availableDiskBytes = statFs.getAvailableBytes();

        long stopTime = System.currentTimeMillis();
        System.out.println("[DeviceMetrics] Time to get HW stats: " + (stopTime - startTime) + " ms");

        // Return values as KB
        WritableMap resultMap = Arguments.createMap();
        // The double-to-int cast drops fractions and saturates at Integer.MAX_VALUE.
        resultMap.putInt("memUsedKB", (int) (usedMem / 1024d));
        // Headroom is the heap ceiling minus used, e.g. 268435456 max and 104857600 used give
        // 163840 KB.
        resultMap.putInt("memAvailableKB", (int) ((maxMem - usedMem) / 1024d));
        resultMap.putInt("diskAvailableKB", (int) (availableDiskBytes / 1024d));

        callback.invoke(resultMap);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to look up this module.
        return "DeviceMetrics";
    }
}
