/*
 * A layout view that JS mounts, holding a camera backend picked once at construction, a screen
 * flash overlay, a focus indicator and, on demand, a GL photo editor laid over the camera.
 * startCamera and releaseCamera pair up: they move the view's own lifecycle between RESUMED and
 * CREATED, take and give back the volume buttons through local broadcasts, and claim the logger's
 * error handler. Capture button and volume presses reach the backend only while it is started. The
 * backend reports through the do… methods and the editor renderer through the listener methods;
 * each becomes an event sent to JS under this view's id.
 */
package com.alvitro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.alvitro.cameras.AbstractCamera;
import com.alvitro.cameras.CCScreenFlashView;
import com.alvitro.cameras.camera1.CCCamera1;
import com.alvitro.cameras.camerax.CCCameraX;
import com.alvitro.enums.AndroidAPIMode;
import com.alvitro.enums.PhotoOrigin;
import com.alvitro.gl.GLRenderer;
import com.alvitro.jniexports.JNIExportsGL;
import com.alvitro.logger.CCLogEventHandlerInterface;
import com.alvitro.logger.CCLogger;
import com.alvitro.utils.CCOrientationState;
import com.alvitro.utils.ImageFileWithSize;
import com.alvitro.utils.ImageprocState;
import com.alvitro.utils.MultitouchHandler;
import com.alvitro.utils.PhotoUtils;
import com.alvitro.utils.ReadableMapUtils;
import com.alvitro.utils.VideoFileWithInfo;

import java.io.IOException;
import java.util.Map;

/**
 * The camera view that JS mounts: holds the preview, the screen flash and the focus indicator,
 * runs one camera backend while it is started, and reports what the camera does as events.
 */
public class CCCameraView extends RelativeLayout implements LifecycleOwner, CCLogEventHandlerInterface, GLRenderer.GLEditorEventListener {
    public static final String EVENT_PHOTO_TAKEN = "onPhotoTaken";
    public static final String EVENT_PHOTO_ACCEPTED = "onPhotoAccepted";
    public static final String EVENT_EDITOR_OPENED = "onEditorOpened";
    public static final String EVENT_VIDEO_STATUS = "onVideoRecordingStatusUpdate";
    public static final String EVENT_VIDEO_ACCEPTED = "onVideoAccepted";
    public static final String EVENT_HEADING = "onCompassHeadingUpdate";
    public static final String EVENT_BACK_LENS_STATE = "onBackLensStateChanged";
    public static final String EVENT_CAPTURE_BUTTON_ENABLED = "onCaptureButtonEnabledChanged";
    public static final String EVENT_ERROR = "onError";
    public static final String EVENT_EDITOR_HISTORY = "onEditorHistoryChanged";
    public static final String EVENT_EDITOR_SELECTION = "onEditorSelectionChanged";
    public static final String EVENT_EDITOR_TEXT_BUTTON = "onEditorTextButtonPressed";
    public static final String EVENT_EDITOR_STICKER_URLS = "onEditorStickerURLsRequested";
    public static final String EVENT_EDITOR_COLOR_ADJUST = "onEditorColorAdjustChanged";
    /**
     * Each of the fourteen event names above, gathered in one array.
     */
    public static final String[] EVENTS = {EVENT_PHOTO_TAKEN, EVENT_PHOTO_ACCEPTED, EVENT_EDITOR_OPENED,
            EVENT_VIDEO_STATUS, EVENT_VIDEO_ACCEPTED, EVENT_HEADING, EVENT_BACK_LENS_STATE,
            EVENT_CAPTURE_BUTTON_ENABLED, EVENT_ERROR, EVENT_EDITOR_HISTORY, EVENT_EDITOR_SELECTION,
            EVENT_EDITOR_TEXT_BUTTON, EVENT_EDITOR_STICKER_URLS, EVENT_EDITOR_COLOR_ADJUST};

    /**
     * Local broadcast actions: the first, sent with a boolean extra "enabled", switches volume key
     * interception on or off; the second is a volume press, which takes a picture while the camera
     * is started.
     */
    public static final String ACTION_VOLUME_INTERCEPT = "EnableVolumeButtonIntercept";
    public static final String ACTION_VOLUME_BUTTON = "VolumeButtonBroadcast";

    public final RelativeLayout mPreviewLayout;
    private final CCScreenFlashView mFlashView;
    private final View mFocusIndicatorView;
    private final LifecycleRegistry mLifecycle = new LifecycleRegistry(this);
    /**
     * Fixed in the constructor and never replaced, so every start and release after the first
     * reuses the same backend.
     */
    private final AbstractCamera mCamera;

    public String[] stampLines;
    private Location exifLocation;
    /**
     * Guards startCamera and releaseCamera against repeats, and gates volume and capture button
     * presses.
     */
    private boolean mCameraStarted = false;
    /**
     * Starts true, so presses go through until setCaptureButtonEnabled turns it off.
     */
    private boolean mCaptureButtonEnabled = true;
    /**
     * Both editor fields are null while no editor is open; the renderer is volatile because the
     * editor module may read it through getEditorRenderer off the main thread.
     */
    private GLSurfaceView mEditorView;
    private volatile GLRenderer mEditorRenderer;

    /**
     * LocalBroadcastManager delivers on the main thread; the receiver is registered only while
     * started, and still checks the flag before taking a picture.
     */
    private final BroadcastReceiver mVolumeButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCameraStarted) {
                mCamera.takePictureFromVolumeButton();
            }
        }
    };

    public CCCameraView(ReactContext context) {
        // Any construction without a mode gets the CameraX backend.
        this(context, AndroidAPIMode.CAMERA2);
    }

    /**
     * CAMERA1 runs the camera on android.hardware.Camera; CAMERA2 on CameraX.
     */
    public CCCameraView(ReactContext context, AndroidAPIMode apiMode) {
        super(context);
        // Inflates the layout into this view itself, so the findViewById calls below resolve among
        // its own children.
        inflate(context, R.layout.view_cccamera, this);
        mPreviewLayout = findViewById(R.id.camera_preview);
        mFlashView = findViewById(R.id.flashView);
        mFocusIndicatorView = findViewById(R.id.focus_indicator_view);
        setHapticFeedbackEnabled(true);
        // Stays CREATED until startCamera, so anything observing this lifecycle sees the view as
        // not running.
        mLifecycle.setCurrentState(Lifecycle.State.CREATED);
        // Any mode other than CAMERA1, CAMERA2 included, picks CameraX.
        mCamera = apiMode == AndroidAPIMode.CAMERA1 ? new CCCamera1(context, this) : new CCCameraX(context, this);
    }

    public AbstractCamera getCamera() {
        return mCamera;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    // ---------- Camera start and release ----------

    /**
     * Starts the backend once; the view becomes the log's error handler and takes over the
     * volume buttons.
     */
    public void startCamera(String reason) {
        // A repeated start does nothing, so the receiver is never registered twice and the backend
        // is not started twice.
        if (mCameraStarted) return;
        mCameraStarted = true;
        // Errors logged from now on reach JS as onError events from this view; a view started
        // later takes this role over.
        CCLogger.INSTANCE.setEventHandler(this);
        mLifecycle.setCurrentState(Lifecycle.State.RESUMED);
        mCamera.startCamera(reason);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getContext());
        broadcasts.registerReceiver(mVolumeButtonReceiver, new IntentFilter(ACTION_VOLUME_BUTTON));
        // Asks whoever listens for this action to route volume keys here; releaseCamera sends the
        // same action with false.
        broadcasts.sendBroadcast(new Intent(ACTION_VOLUME_INTERCEPT).putExtra("enabled", true));
    }

    public void releaseCamera(String reason) {
        // Nothing to undo when never started or already released, so unregisterReceiver is not
        // called on a receiver that was never registered.
        if (!mCameraStarted) return;
        mCameraStarted = false;
        mCamera.releaseCamera(reason);
        mLifecycle.setCurrentState(Lifecycle.State.CREATED);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getContext());
        broadcasts.unregisterReceiver(mVolumeButtonReceiver);
        broadcasts.sendBroadcast(new Intent(ACTION_VOLUME_INTERCEPT).putExtra("enabled", false));
        // Clears the handler only while this view still holds it, so releasing an older view does
        // not cut off a newer one's errors.
        if (CCLogger.INSTANCE.getEventHandler() == this) {
            CCLogger.INSTANCE.setEventHandler(null);
        }
    }

    // ---------- State set from props ----------

    public Location getExifLocation() {
        return exifLocation;
    }

    public void setExifLocation(Location location) {
        exifLocation = location;
    }

    /**
     * React Native lays out only the views it manages, so a layout asked for inside this view (the
     * preview fitted to a new aspect) is run here, on the next pass of the main thread; so is one
     * after a new size, as the preview is fitted to it while this view's layout runs.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        post(this::measureAndLayout);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::measureAndLayout);
    }

    private void measureAndLayout() {
        // forceLayout marks this view dirty so layout() below runs onLayout again even when its
        // bounds have not changed.
        forceLayout();
        // Measures at exactly the current size: a 1080x1920 view gets both specs as EXACTLY with
        // those values, so children are fitted inside it and this view keeps its size.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    // ---------- Touch, flash, focus and the capture button ----------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The backend sees each touch first, for example a tap to focus; only when it declines
        // does the layout's default handling run.
        return mCamera.handleTouchEvent(event) || super.onTouchEvent(event);
    }

    public void triggerScreenFlash() {
        mFlashView.triggerScreenFlash();
    }

    /**
     * Centres the focus indicator on a tapped point of this view and shows it briefly.
     */
    public void showFocusIndicator(float x, float y) {
        // Offsets by half the indicator's size: a 120x120 indicator tapped at (400, 600) is placed
        // at (340, 540); before its first layout its size is 0, so its corner lands on the tap.
        mFocusIndicatorView.setX(x - mFocusIndicatorView.getWidth() / 2f);
        mFocusIndicatorView.setY(y - mFocusIndicatorView.getHeight() / 2f);
        mFocusIndicatorView.setVisibility(VISIBLE);
        // Reset to opaque because a previous tap's fade leaves it at alpha 0.
        mFocusIndicatorView.setAlpha(1f);
        // Stays fully visible for 500 ms, fades out over 300 ms, then is hidden.
        mFocusIndicatorView.animate().alpha(0f).setStartDelay(500).setDuration(300)
                .withEndAction(() -> mFocusIndicatorView.setVisibility(INVISIBLE));
    }

    public void setCaptureButtonEnabled(boolean enabled) {
        // The flag gates onCaptureButtonPress; the event tells JS the same state so its button can
        // match.
        mCaptureButtonEnabled = enabled;
        WritableMap map = Arguments.createMap();
        map.putBoolean("enabled", enabled);
        sendEvent(EVENT_CAPTURE_BUTTON_ENABLED, map);
    }

    /**
     * Applies the state after delayMs on the UI thread.
     */
    public void setCaptureButtonEnabled(boolean enabled, long delayMs) {
        // The delayed call still runs after any newer immediate call, so whichever call executes
        // last decides the state.
        postDelayed(() -> setCaptureButtonEnabled(enabled), delayMs);
    }

    /**
     * From the capture button: ignored while a capture has the button disabled.
     */
    public void onCaptureButtonPress() {
        // Also ignored before startCamera and after releaseCamera.
        if (!mCaptureButtonEnabled || !mCameraStarted) return;
        mCamera.captureButtonPressed();
    }

    // ---------- Reports ----------

    private static WritableMap photoMap(PhotoOrigin origin, ImageFileWithSize photo, ImageFileWithSize modified, ImageprocState state) {
        // modifiedPhoto and the two processing flags are left out of the map when absent rather
        // than sent as null.
        WritableMap map = Arguments.createMap();
        map.putString("origin", origin.toString());
        map.putMap("photo", photo.toWritableMap());
        if (modified != null) map.putMap("modifiedPhoto", modified.toWritableMap());
        if (state != null) {
            map.putBoolean("fourPointApplied", state.fourPointApplied);
            map.putBoolean("magicColor", state.magicColor);
        }
        return map;
    }

    public void doPhotoTaken(PhotoOrigin origin, ImageFileWithSize photo, ImageFileWithSize modified, ImageprocState state) {
        // Same payload as doPhotoAccepted; JS tells the two apart only by the event name.
        sendEvent(EVENT_PHOTO_TAKEN, photoMap(origin, photo, modified, state));
    }

    public void doPhotoAccepted(PhotoOrigin origin, ImageFileWithSize photo, ImageFileWithSize modified, ImageprocState state) {
        sendEvent(EVENT_PHOTO_ACCEPTED, photoMap(origin, photo, modified, state));
    }

    /**
     * Opens the photo editor over the camera on a saved photo, turned upright by its EXIF
     * orientation, and tells JS which image it opened on.
     */
    public void enterEditorMode(String imagePath, boolean isNewPhoto) {
        try {
            // A failed read is logged and returns before any event, so JS hears onEditorOpened
            // only once an image has gone to the editor.
            showEditor(PhotoUtils.getBitmapFromImageSrc(imagePath));
        } catch (IOException e) {
            CCLogger.INSTANCE.error("Failed to open the editor", "Failed to open photo", e);
            return;
        }
        WritableMap map = Arguments.createMap();
        map.putString("imageSrc", "file://" + imagePath);
        map.putBoolean("isNewPhoto", isNewPhoto);
        sendEvent(EVENT_EDITOR_OPENED, map);
    }

    /**
     * An in-memory bitmap has no file, so its pixel size is reported instead of a source.
     */
    public void enterEditorMode(Bitmap bitmap, boolean isNewPhoto) {
        showEditor(bitmap);
        WritableMap map = Arguments.createMap();
        map.putInt("width", bitmap.getWidth());
        map.putInt("height", bitmap.getHeight());
        map.putBoolean("isNewPhoto", isNewPhoto);
        sendEvent(EVENT_EDITOR_OPENED, map);
    }

    // ---------- The photo editor ----------

    /**
     * The editor shown over the camera (a GL view whose renderer drives the native editor), made
     * on first use; the image is displayed from the renderer's next frame.
     */
    private void showEditor(Bitmap bitmap) {
        // Built once and kept while open; later calls only swap the displayed image.
        if (mEditorRenderer == null) {
            GLRenderer renderer = new GLRenderer(getContext(), this);
            MultitouchHandler touches = new MultitouchHandler(renderer);
            mEditorView = new GLSurfaceView(getContext());
            // An OpenGL ES 2 context, which GLSurfaceView requires to be chosen before
            // setRenderer.
            mEditorView.setEGLContextClientVersion(2);
            mEditorView.setRenderer(renderer);
            // Touches on the editor go to the multitouch handler, which drives the renderer; this
            // view's onTouchEvent, and so the camera, gets a touch only when the handler returns
            // false.
            mEditorView.setOnTouchListener((v, event) -> touches.onTouchEvent(event));
            addView(mEditorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Published last, so a thread that sees a non-null renderer through the volatile field
            // also sees the finished editor view.
            mEditorRenderer = renderer;
        }
        // The orientation goes in before the image, since a new renderer missed every change
        // forwarded while no editor was open.
        mEditorRenderer.onOrientationChanged(CCCameraModule.orientationState);
        mEditorRenderer.setNextDisplayedImage(bitmap);
    }

    /**
     * Removes the editor; the camera shows again. The native editor is freed on the GL thread, and
     * only then does the view go, as its GL thread ends with it; a detached view has no GL thread
     * left, so the editor is freed here.
     */
    public void leaveEditorMode() {
        // Already closed or never opened: nothing to release.
        if (mEditorView == null) return;
        GLSurfaceView editorView = mEditorView;
        GLRenderer renderer = mEditorRenderer;
        // Cleared first, so editor commands arriving from now on find no editor and are turned
        // away instead of reaching a renderer being released.
        mEditorView = null;
        mEditorRenderer = null;
        Runnable release = () -> {
            renderer.release();
            // removeView must run on the main thread, so it is posted back from the GL thread.
            post(() -> removeView(editorView));
        };
        if (editorView.isAttachedToWindow()) editorView.queueEvent(release); else release.run();
    }

    /**
     * The open editor's renderer, which takes the editor commands; null while no editor is open.
     */
    public GLRenderer getEditorRenderer() {
        return mEditorRenderer;
    }

    public void onOrientationChanged(CCOrientationState state) {
        // Read once into a local because leaveEditorMode can clear the volatile field between the
        // null check and the call.
        GLRenderer renderer = mEditorRenderer;
        if (renderer != null) renderer.onOrientationChanged(state);
    }

    @Override
    public void onEditorHistoryChanged(boolean undoAvailable, boolean redoAvailable) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("undoAvailable", undoAvailable);
        map.putBoolean("redoAvailable", redoAvailable);
        sendEvent(EVENT_EDITOR_HISTORY, map);
    }

    @Override
    public void onEditorSelectionChanged() {
        // The event carries an empty map; only the fact of the change is reported.
        sendEvent(EVENT_EDITOR_SELECTION, Arguments.createMap());
    }

    @Override
    public void onEditorTextButtonPressed(String[] textButtonData) {
        WritableMap map = Arguments.createMap();
        map.putArray("texts", ReadableMapUtils.stringsToWritableArray(textButtonData));
        sendEvent(EVENT_EDITOR_TEXT_BUTTON, map);
    }

    @Override
    public void onEditorStickerURLsRequested(String[] stickerURLs) {
        WritableMap map = Arguments.createMap();
        map.putArray("urls", ReadableMapUtils.stringsToWritableArray(stickerURLs));
        sendEvent(EVENT_EDITOR_STICKER_URLS, map);
    }

    @Override
    public void onEditorColorAdjustChanged(JNIExportsGL.GLColorAdjust newColorAdjust) {
        WritableMap map = Arguments.createMap();
        map.putDouble("brightness", newColorAdjust.brightness);
        map.putDouble("saturation", newColorAdjust.saturation);
        map.putDouble("contrast", newColorAdjust.contrast);
        sendEvent(EVENT_EDITOR_COLOR_ADJUST, map);
    }

    public void doVideoRecordingStatusUpdateStart(double maxLengthSeconds) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("recording", true);
        map.putDouble("maxLengthSeconds", maxLengthSeconds);
        sendEvent(EVENT_VIDEO_STATUS, map);
    }

    public void doVideoRecordingStatusUpdateStop() {
        WritableMap map = Arguments.createMap();
        // A stop carries only recording false, with no maximum length.
        map.putBoolean("recording", false);
        sendEvent(EVENT_VIDEO_STATUS, map);
    }

    public void doVideoAccepted(VideoFileWithInfo video) {
        WritableMap map = Arguments.createMap();
        map.putString("filename", "file://" + video.file.getAbsolutePath());
        map.putString("mimetype", video.mimetype);
        map.putDouble("durationSeconds", video.getVideoDurationSeconds());
        // Width and height are the video's display size from its info, not read from the file
        // here.
        map.putInt("width", video.getVideoDisplaySize().width);
        map.putInt("height", video.getVideoDisplaySize().height);
        WritableMap encoding = Arguments.createMap();
        encoding.putString("containerFormat", video.containerFormat);
        encoding.putString("videoFormat", video.videoFormat);
        encoding.putInt("videoBitRate", video.videoBitRate);
        encoding.putInt("videoFrameRate", video.videoFrameRate);
        encoding.putString("audioFormat", video.audioFormat);
        encoding.putInt("audioBitRate", video.audioBitRate);
        map.putMap("encoding", encoding);
        sendEvent(EVENT_VIDEO_ACCEPTED, map);
    }

    public void doCompassHeadingUpdate(float heading) {
        WritableMap map = Arguments.createMap();
        map.putDouble("heading", heading);
        sendEvent(EVENT_HEADING, map);
    }

    public void doBackLensStateChanged(WritableArray lenses) {
        WritableMap map = Arguments.createMap();
        map.putArray("lenses", lenses);
        sendEvent(EVENT_BACK_LENS_STATE, map);
    }

    @Override
    public void handleError(@NonNull String message, @NonNull String userMessage, boolean fatal, @NonNull Map<String, ?> metadata) {
        WritableMap map = Arguments.createMap();
        map.putString("message", message);
        map.putString("userMessage", userMessage);
        // The metadata map is not forwarded; JS gets only the two messages and the fatal flag.
        map.putBoolean("fatal", fatal);
        sendEvent(EVENT_ERROR, map);
    }

    /**
     * Events are addressed by this view's React tag from getId(); the cast holds because both
     * constructors take a ReactContext.
     */
    private void sendEvent(String name, WritableMap data) {
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, data);
    }
}
