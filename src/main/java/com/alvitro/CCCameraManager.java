/*
 * Manages the camera view for React Native. When a view is created, its backend is fixed from the
 * initial props: the four-argument createViewInstance stores a mode in a field, which the
 * one-argument overload reads when super calls it. Most props are then forwarded to setters on
 * view.getCamera(), and after each prop transaction startCamera("mounted") is called. Dropping a
 * view releases its camera, leaves editor mode and clears the static latestView if it still points
 * there. Every name in CCCameraView.EVENTS is exported as a direct event.
 */
package com.alvitro;

import android.location.Location;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.StateWrapper;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.alvitro.enums.AndroidAPIMode;
import com.alvitro.enums.AspectMode;
import com.alvitro.enums.CameraImplementation;
import com.alvitro.enums.FacingMode;
import com.alvitro.enums.FlashMode;
import com.alvitro.enums.ResolutionMode;
import com.alvitro.enums.VideoResolutionMode;
import com.alvitro.utils.ReadableMapUtils;

import java.util.Map;

/**
 * React Native view manager for the camera view. The camera starts once the first props have
 * been applied and is released when the view is dropped.
 */
public class CCCameraManager extends ViewGroupManager<CCCameraView> {
    /**
     * The name getName returns, under which JavaScript refers to this native component.
     */
    public static final String REACT_CLASS = "CompanyCamCamera";

    /**
     * The most recently created camera view, for the capture button and the compass.
     */
    public static CCCameraView latestView = null;

    /**
     * Reads the static field set by the one-argument createViewInstance and cleared by
     * onDropViewInstance, so it can be null.
     */
    public static CCCameraView getLatestView() {
        return latestView;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * The backend the next view is created with, from its initial androidAPIMode prop.
     */
    private AndroidAPIMode mNewViewAPIMode = AndroidAPIMode.CAMERA2;

    /**
     * The backend is chosen before any prop reaches it: CameraX unless the initial props ask for
     * androidAPIMode (which falls back to camera1 for a value it doesn't know).
     */
    @Override
    protected CCCameraView createViewInstance(int reactTag, ThemedReactContext reactContext, ReactStylesDiffMap initialProps, StateWrapper stateWrapper) {
        // Null props or props without androidAPIMode reset the mode to CAMERA2, so a mode from an
        // earlier view never carries over to the next one.
        mNewViewAPIMode = initialProps != null && initialProps.hasKey("androidAPIMode")
                ? AndroidAPIMode.fromString(initialProps.getString("androidAPIMode")) : AndroidAPIMode.CAMERA2;
        // React Native's base implementation calls the one-argument createViewInstance below,
        // which reads mNewViewAPIMode, and then applies the initial props.
        return super.createViewInstance(reactTag, reactContext, initialProps, stateWrapper);
    }

    @Override
    protected CCCameraView createViewInstance(ThemedReactContext reactContext) {
        // The backend is passed in the constructor, and setAndroidAPIMode does nothing, so it
        // cannot change for the view's life.
        CCCameraView view = new CCCameraView(reactContext, mNewViewAPIMode);
        // Each new view replaces the last, so with two cameras mounted only the newest one is
        // reachable here.
        latestView = view;
        return view;
    }

    @Override
    protected void onAfterUpdateTransaction(CCCameraView view) {
        super.onAfterUpdateTransaction(view);
        // onAfterUpdateTransaction runs after every batch of prop updates, not only the first, so
        // startCamera("mounted") is called again on each later prop change.
        view.startCamera("mounted");
    }

    @Override
    public void onDropViewInstance(CCCameraView view) {
        // The camera is released first, then editor mode is left. latestView is cleared only if it
        // still points at this view, so a newer view stays registered.
        view.releaseCamera("dropped");
        view.leaveEditorMode();
        if (latestView == view) {
            latestView = null;
        }
        super.onDropViewInstance(view);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps each event name to {registrationName: name}, so JavaScript receives it under a prop
        // of the same name.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (String event : CCCameraView.EVENTS) {
            builder.put(event, MapBuilder.of("registrationName", event));
        }
        return builder.build();
    }

    // ---------- Properties ----------

    /**
     * Read when the view is created (see createViewInstance); the backend stays for the view's
     * life.
     */
    @ReactProp(name = "androidAPIMode")
    public void setAndroidAPIMode(CCCameraView view, String value) {
    }

    @ReactProp(name = "facing")
    public void setFacing(CCCameraView view, String value) {
        // String props reach the camera only through each enum's fromString, so what an unknown or
        // null value becomes is decided there.
        view.getCamera().setFacingMode(FacingMode.fromString(value));
    }

    @ReactProp(name = "flash")
    public void setFlash(CCCameraView view, String value) {
        view.getCamera().setFlashMode(FlashMode.fromString(value));
    }

    @ReactProp(name = "aspect")
    public void setAspect(CCCameraView view, String value) {
        view.getCamera().setAspectMode(AspectMode.fromString(value));
    }

    @ReactProp(name = "resolution")
    public void setResolution(CCCameraView view, String value) {
        view.getCamera().setResolutionMode(ResolutionMode.fromString(value));
    }

    @ReactProp(name = "cameraImplementation")
    public void setCameraImplementation(CCCameraView view, String value) {
        view.getCamera().setCameraImplementation(CameraImplementation.fromString(value));
    }

    @ReactProp(name = "previewOnly")
    public void setPreviewOnly(CCCameraView view, boolean value) {
        // A boolean ReactProp receives false when JavaScript omits or removes it.
        view.getCamera().setPreviewOnlyMode(value);
    }

    @ReactProp(name = "fastcam")
    public void setFastcam(CCCameraView view, boolean value) {
        view.getCamera().setFastcamEnabled(value);
    }

    @ReactProp(name = "restartCameraAfterPhoto")
    public void setRestartCameraAfterPhoto(CCCameraView view, boolean value) {
        view.getCamera().setRestartCameraAfterPhoto(value);
    }

    /**
     * In dp; a negative offset centres the preview.
     */
    @ReactProp(name = "topOffset")
    public void setTopOffset(CCCameraView view, int value) {
        // The dp value is passed on unconverted.
        view.getCamera().setTopOffsetForContainMode(value);
    }

    @ReactProp(name = "backLens", defaultInt = -1)
    public void setBackLens(CCCameraView view, int value) {
        // When the prop is unset or removed, the setter receives the default of -1, and the
        // current lens is left as is. Values of 0 and above are forwarded.
        if (value >= 0) {
            view.getCamera().setBackLens(value);
        }
    }

    @ReactProp(name = "videoResolution")
    public void setVideoResolution(CCCameraView view, String value) {
        view.getCamera().setVideoResolutionMode(VideoResolutionMode.fromString(value));
    }

    @ReactProp(name = "videoMaxLenSec", defaultDouble = 20.0)
    public void setVideoMaxLenSec(CCCameraView view, double value) {
        // Receives 20.0 when JavaScript omits or removes the prop.
        view.getCamera().setVideoMaxLenSec(value);
    }

    @ReactProp(name = "videoBitrate", defaultInt = 3_000_000)
    public void setVideoBitrate(CCCameraView view, int value) {
        // Receives 3,000,000 when the prop is omitted or removed.
        view.getCamera().setVideoBitrate(value);
    }

    @ReactProp(name = "stampLines")
    public void setStampLines(CCCameraView view, ReadableArray value) {
        // A null array clears the stamp lines, and otherwise the array is turned into strings
        // before it is stored on the view.
        view.stampLines = value == null ? null : ReadableMapUtils.stringsFromReadableArray(value);
    }

    /**
     * { latitude, longitude, altitude? }, or null for no location.
     */
    @ReactProp(name = "exifLocation")
    public void setExifLocation(CCCameraView view, ReadableMap value) {
        Location location = null;
        // A location is built only when both latitude and longitude are present. Otherwise null is
        // passed on, which clears any earlier location.
        if (value != null && value.hasKey("latitude") && value.hasKey("longitude")) {
            location = new Location("js");
            location.setLatitude(value.getDouble("latitude"));
            location.setLongitude(value.getDouble("longitude"));
            if (value.hasKey("altitude")) location.setAltitude(value.getDouble("altitude"));
            // The fix time is the moment the prop is applied, not the moment of capture.
            location.setTime(System.currentTimeMillis());
        }
        // Reached for both a built location and null, so an incomplete map replaces an earlier
        // location instead of keeping it.
        view.setExifLocation(location);
    }
}
