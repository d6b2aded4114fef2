package com.alvitro;

import android.graphics.Bitmap;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.alvitro.logger.CCLogger;
import com.alvitro.utils.CCOrientationEnum;
import com.alvitro.utils.CCOrientationState;
import com.alvitro.utils.ImageFileWithSize;
import com.alvitro.utils.PhotoUtils;
import com.alvitro.utils.StorageUtility;
import com.alvitro.utils.VideoUtils;

import java.io.File;
import java.io.IOException;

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
        storagePath = path == null ? null : new File(toPath(path));
    }

    private static String toPath(String path) {
        return path == null ? null : path.replaceFirst("^file://", "");
    }

    /**
     * Resizes a photo (a path or a file:// URI) to fit maxDim, turned upright by its EXIF
     * orientation and keeping its EXIF attributes, into a new JPEG under the storage path. Resolves
     * with the new file's URI, or with imageSrc itself when the photo already fits.
     */
    @ReactMethod
    public void resizeWithExif(String imageSrc, int maxDim, Promise promise) {
        try {
            File output = StorageUtility.getRandomizedFile(storagePath, "jpg");
            promise.resolve(PhotoUtils.resizeWithExif(toPath(imageSrc), output, maxDim)
                    ? "file://" + output.getAbsolutePath() : imageSrc);
        } catch (IOException e) {
            promise.reject("E_RESIZE", e.getMessage(), e);
        }
    }

    /**
     * Resolves with the video's metadata (see VideoUtils.getVideoMetadata); rejects when the file
     * can't be read.
     */
    @ReactMethod
    public void getVideoMetadata(String path, Promise promise) {
        try {
            promise.resolve(VideoUtils.getVideoMetadata(toPath(path)));
        } catch (IllegalArgumentException e) {
            promise.reject("E_VIDEO_METADATA", e.getMessage(), e);
        }
    }

    /**
     * Writes the video's thumbnail as a JPEG under the storage path and resolves with its filename
     * and size.
     */
    @ReactMethod
    public void createVideoThumbnail(String path, Promise promise) {
        try {
            Bitmap thumbnail = VideoUtils.createVideoThumbnail(toPath(path));
            File output = StorageUtility.getRandomizedFile(storagePath, "jpg");
            PhotoUtils.writeBitmapToDiskAsJPG("video thumbnail", thumbnail, output);
            promise.resolve(new ImageFileWithSize(output, thumbnail).toWritableMap());
        } catch (IOException e) {
            promise.reject("E_VIDEO_THUMBNAIL", e.getMessage(), e);
        }
    }
}
