package com.alvitro.utils;

import android.os.SystemClock;

import java.io.File;

public class VideoFileWithInfo {
    public File file;

    public String mimetype;
    public String videoFormat;
    public String audioFormat;
    public String containerFormat;
    public int videoBitRate;
    public int videoFrameRate;
    public int audioBitRate;

    private long startTimeMillis;
    private long endTimeMillis;

    private RectSize videoEncodingSize;
    private CCOrientationEnum videoRotation;

    public VideoFileWithInfo(File file) {
        this.file = file;

        // Defaults: no rotation and unknown encoding size.
        this.videoRotation = CCOrientationEnum.ROTATION_0;
        // The size stays 0x0 until setVideoEncodingSize is called.
        this.videoEncodingSize = new RectSize(0, 0);
    }

    public void setVideoRotation(int videoRotationDegrees) {
        this.videoRotation = CCOrientationEnum.fromDegrees(videoRotationDegrees);
    }

    /**
     * @return The video size as if it was encoded with rotation handling applied.
     */
    public RectSize getVideoDisplaySize() {
        // Computed on each call, so later changes to the rotation or encoding size are reflected.
        return this.videoEncodingSize.rotate(this.videoRotation);
    }

    /**
     * Sets the starting time of the video to now, according to the system clock.
     */
    public void setStartTimeToNow() {
        // uptimeMillis does not advance during deep sleep. Both ends must use this same clock for
        // the difference to be meaningful.
        this.startTimeMillis = SystemClock.uptimeMillis();
    }

    /**
     * Sets the end time of the video to now, according to the system clock.
     */
    public void setVideoEndTimeToNow() {
        this.endTimeMillis = SystemClock.uptimeMillis();
    }

    public float getVideoDurationSeconds() {
        // For example, a start of 1000 and an end of 3500 gives 2.5 s. Either time left unset
        // counts as 0.
        return (this.endTimeMillis - this.startTimeMillis) * 0.001f;
    }

    /**
     * Allows overriding the internal representation of the video's encoding size.
     *
     * @param videoEncodingSize The encoding size of the video.
     */
    public void setVideoEncodingSize(RectSize videoEncodingSize) {
        this.videoEncodingSize = videoEncodingSize;
    }
}
