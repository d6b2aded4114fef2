/*
 * Checks that the first native module of CompanyCamPackage is DeviceMetrics and that
 * getHardwareStats answers through its callback with a map of memory and disk figures for a
 * folder.
 */
package com.selnezo.companycam.react_bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceMetricsTest {
  @Test
  public void hardwareStatsForAFolder() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    List<NativeModule> modules = new CompanyCamPackage().createNativeModules(context);
    DeviceMetrics metrics = (DeviceMetrics) modules.get(0);
    assertEquals("DeviceMetrics", metrics.getName());

    String folder = context.getFilesDir().getAbsolutePath();
    // The folder gets 1000 blocks in total, 600 free and 500 available. Only the available count
    // feeds diskAvailableKB.
    ShadowStatFs.registerStats(folder, 1000, 600, 500);
    List<Object> answers = new ArrayList<>();
    // The callback keeps its first argument, which is the stats map.
    metrics.getHardwareStats(folder, args -> answers.add(args[0]));

    ReadableMap stats = (ReadableMap) answers.get(0);
    // Memory figures come from the runtime, so they are only checked to be positive.
    assertTrue(stats.getInt("memUsedKB") > 0);
    assertTrue(stats.getInt("memAvailableKB") > 0);
    // Available blocks times the block size, divided by 1024, gives KB.
    assertEquals(500 * ShadowStatFs.BLOCK_SIZE / 1024, stats.getInt("diskAvailableKB"));
  }
}
