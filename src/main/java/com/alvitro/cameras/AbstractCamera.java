/*
 * Defines what each camera implementation must provide to the view. That covers start and release
 * with a reason string, capture from the on-screen button or a volume key, touch handling, and
 * setters for lens, facing, flash, aspect, resolution, video limits and image processing.
 * Subclasses share the React context and the owning view given to the constructor. They call the
 * protected helpers to get new output files for photos and videos.
 */
package com.alvitro.cameras;

import android.view.MotionEvent;

import com.facebook.react.bridge.ReactContext;
import com.alvitro.CCCameraModule;
import com.alvitro.CCCameraView;
import com.alvitro.enums.AspectMode;
import com.alvitro.enums.CameraImplementation;
import com.alvitro.enums.FacingMode;
import com.alvitro.enums.FlashMode;
import com.alvitro.enums.ResolutionMode;
import com.alvitro.enums.VideoResolutionMode;
import com.alvitro.imageprocessing.CCCameraImageProcessor;
import com.alvitro.utils.StorageUtility;

import java.io.File;
import java.io.IOException;

public abstract class AbstractCamera {
    /**
     * Both fields are final and set once in the constructor, so a subclass always works with the
     * same context and view.
     */
    protected final ReactContext mContext;
    protected final CCCameraView mCameraView;

    protected AbstractCamera(ReactContext context, CCCameraView cameraView) {
        mContext = context;
        mCameraView = cameraView;
    }

    /**
     * Both media helpers go through here, so photos and videos land in the same module storage
     * directory and differ only by extension. Any IOException from StorageUtility reaches the
     * caller.
     */
    private File getRandomizedFile(String extension) throws IOException {
        return StorageUtility.getRandomizedFile(CCCameraModule.getStoragePath(), extension);
    }
    protected File getRandomizedJPG() throws IOException {
        return getRandomizedFile("jpg");
    }
    protected File getRandomizedMP4() throws IOException {
        return getRandomizedFile("mp4");
    }

    public abstract void releaseCamera(String reason);
    public abstract void startCamera(String reason);

    public abstract void takePictureFromVolumeButton();

    public abstract void setBackLens(int lens);

    public abstract void setFastcamEnabled(boolean enabled);

    public abstract void setImageProcessor(CCCameraImageProcessor processor);

    public abstract void setVideoResolutionMode(VideoResolutionMode mode);

    public abstract void setVideoMaxLenSec(double value);
    public abstract void setVideoBitrate(int value);

    public abstract void setFacingMode(FacingMode facingMode);
    public abstract void setFlashMode(FlashMode flashMode);
    public abstract void setPreviewOnlyMode(boolean previewOnlyMode);
    public abstract void setCameraImplementation(CameraImplementation cameraImplementation);
    public abstract void setRestartCameraAfterPhoto(boolean v);
    public abstract void setAspectMode(AspectMode aspectMode);
    public abstract void setResolutionMode(ResolutionMode resolutionMode);
    public abstract void setTopOffsetForContainMode(int topOffset);

    public abstract boolean handleTouchEvent(MotionEvent event);

    public abstract void captureButtonPressed();
}
