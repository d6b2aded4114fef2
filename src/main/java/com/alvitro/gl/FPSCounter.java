/*
 * Measures frame rate by counting tick calls. Once at least two seconds of wall-clock time have
 * passed, it logs the average and starts a new window.
 */
package com.alvitro.gl;

import com.alvitro.logger.CCLogger;

public class FPSCounter {

    protected static final long OUTPUT_FREQUENCY_MS = 2000;

    protected String tag;

    protected long timestampLastOutput;
    protected int framesSinceLastOutput;

    public FPSCounter(String tag) {
        this.tag = tag;

        reset();
    }

    /**
     * Starts a new window at the current time with no frames counted; the constructor calls it
     * first.
     */
    protected void reset() {
        timestampLastOutput = System.currentTimeMillis();
        framesSinceLastOutput = 0;
    }

    /**
     * Should be called once a frame was rendered. Occasionally, prints
     * the current FPS.
     */
    protected void tick() {
        framesSinceLastOutput++;

        long timestampNow = System.currentTimeMillis();
        long timeSinceLastOutput = timestampNow - timestampLastOutput;
        if (timeSinceLastOutput < OUTPUT_FREQUENCY_MS) {
            return;
        }

        float secondsSinceLastOutput = timeSinceLastOutput * 0.001f;
        // The result is truncated toward zero: 125 frames over 2500 ms gives 125 / 2.5 = 50, and
        // 99 frames over 2000 ms gives 49.
        int framesPerSecond = (int)(framesSinceLastOutput/secondsSinceLastOutput);

        CCLogger.INSTANCE.debug("FPS: " + framesPerSecond);

        timestampLastOutput = timestampNow;
        framesSinceLastOutput = 0;
    }

}
