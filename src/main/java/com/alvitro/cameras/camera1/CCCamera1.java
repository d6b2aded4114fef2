/*
 * Runs the legacy android.hardware.Camera inside the React camera view. startCamera adds the
 * preview surface and opens the camera, and the preview starts in whichever of openCamera or
 * surfaceCreated runs second. Preview frames feed the tap-to-expose measurement and, in scanner
 * mode, the image processor. The capture button, volume button and scanner results lead to
 * takePicture and then onPictureTaken, or to MediaRecorder recording stopped by a timer. Setters
 * that change the camera or its sizes close and reopen it, while others are read at the next
 * capture.
 */
package com.alvitro.cameras.camera1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.alvitro.CCCameraModule;
import com.alvitro.CCCameraView;
import com.alvitro.cameras.AbstractCamera;
import com.alvitro.cameras.camerax.CameraXTouches;
import com.alvitro.enums.AspectMode;
import com.alvitro.enums.CameraImplementation;
import com.alvitro.enums.FacingMode;
import com.alvitro.enums.FlashMode;
import com.alvitro.enums.PhotoOrigin;
import com.alvitro.enums.ResolutionMode;
import com.alvitro.enums.VideoResolutionMode;
import com.alvitro.imageprocessing.CCCameraImageProcessor;
import com.alvitro.logger.CCLogger;
import com.alvitro.utils.CCOrientationEnum;
import com.alvitro.utils.ExifUtils;
import com.alvitro.utils.ImageFileWithSize;
import com.alvitro.utils.ImageprocState;
import com.alvitro.utils.PerspectiveRect;
import com.alvitro.utils.PhotoUtils;
import com.alvitro.utils.RectConfiguration;
import com.alvitro.utils.RectSize;
import com.alvitro.utils.VideoFileWithInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Camera1 backend: runs android.hardware.Camera behind a CameraPreview, picks its sizes with
 * CameraSizer, writes photos from the camera's JPEG and records video with MediaRecorder.
 */
@SuppressWarnings("deprecation")
public class CCCamera1 extends AbstractCamera implements SurfaceHolder.Callback, Camera.PreviewCallback,
        CCCameraImageProcessor.ImageProcessorListener {
    private static final String TAG = "CCCamera1";

    /** Mid grey: a tapped region this bright needs no exposure compensation. */
    private static final int TARGET_LUMINOSITY = 128;
    /**
     * Bits per second passed to setAudioEncodingBitRate and copied into the recorded video's info.
     */
    private static final int AUDIO_BIT_RATE = 192000;
    /**
     * Passed to the recorder and copied into the video info, so the two always agree.
     */
    private static final int VIDEO_FRAME_RATE = 30;

    private ResolutionMode resolutionMode = ResolutionMode.HIGH;
    private VideoResolutionMode videoResolutionMode = VideoResolutionMode.HD;
    private AspectMode aspectMode = AspectMode.ASPECT4X3;
    private FacingMode facingMode = FacingMode.BACK;
    private FlashMode flashMode = FlashMode.OFF;
    private CameraImplementation cameraImplementation = CameraImplementation.PHOTO;
    /**
     * Bits per second for the H.264 encoder, read only when a recording starts.
     */
    private int videoBitrate = 3_000_000;
    /**
     * Length limit in seconds, turned into the stop timer's delay: 20.0 gives 20000 ms.
     */
    private double videoMaxLenSec = 20.0;
    private boolean fastcamEnabled = false;
    /**
     * While true, photos, scanner shots and video recording are all refused. Defaulting to true
     * means nothing is captured until the view turns it off.
     */
    private boolean previewOnlyMode = true;
    /**
     * When false, the preview stays stopped after a photo.
     */
    private boolean restartCameraAfterPhoto = true;
    /**
     * Gap kept above the preview when it is fitted into the view, used only by
     * updatePreviewLayout.
     */
    private int topOffsetForContainMode = 0;
    private CCCameraImageProcessor imageProcessor;

    private final CameraPreview preview;
    private final CameraXTouches touches = new CameraXTouches(new TouchListener());
    /**
     * Main-looper handler that runs the recording length timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in videoStopRecording cancels exactly the task
     * that was posted.
     */
    private final Runnable stopRecordingTask = this::videoStopRecording;

    /**
     * Null while closed or after a failed open, and most methods return early on null.
     */
    private Camera camera;
    /**
     * Reused buffer that describes the opened camera's facing and sensor orientation once
     * openCamera has run.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Null until the first open. It is the size of the byte frames that onPreviewFrame receives.
     */
    private RectSize previewSize;
    /**
     * running spans startCamera to releaseCamera. surfaceReady spans surfaceCreated to
     * surfaceDestroyed. capturing spans takePicture to its JPEG callback. blackoutActive spans the
     * shutter to the blackout's end. scanning means frames go to the processor.
     */
    private boolean running, surfaceReady, capturing, blackoutActive, scanning;
    /** A tapped point (sensor space, 0..1) whose luminosity the next preview frame measures. */
    private PointF exposurePoint;
    /**
     * Non-null only while recording, since it is set after a successful start and cleared first on
     * stop. captureButtonPressed uses it to toggle between start and stop.
     */
    private MediaRecorder recorder;
    private VideoFileWithInfo currentVideo;

    /**
     * Only a change in width or height lays the preview out again. For a view that moves from
     * (0,0,100,200) to (10,0,110,200), both sizes stay 100x200, so nothing happens.
     */
    private final View.OnLayoutChangeListener layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> {
        if (r - l != or - ol || b - t != ob - ot) updatePreviewLayout();
    };

    public CCCamera1(ReactContext context, CCCameraView cameraView) {
        super(context, cameraView);
        preview = new CameraPreview(context);
        // Registering this object as callback delivers surfaceCreated and surfaceDestroyed, which
        // gate startPreview.
        preview.getHolder().addCallback(this);
    }

    // ---------- Camera start and release ----------

    @Override
    public void startCamera(String reason) {
        CCLogger.INSTANCE.debug("[startCamera] " + reason);
        // The running flag makes repeated starts do nothing, so the view and listener are added
        // only once per start.
        if (running) return;
        running = true;
        // The preview view is kept across release and start, and is added only if it has no parent
        // yet.
        if (preview.getParent() == null) mCameraView.mPreviewLayout.addView(preview);
        mCameraView.addOnLayoutChangeListener(layoutListener);
        openCamera();
    }

    @Override
    public void releaseCamera(String reason) {
        CCLogger.INSTANCE.debug("[releaseCamera] " + reason);
        // Nothing to release unless startCamera ran. The preview view stays in the layout.
        if (!running) return;
        running = false;
        mCameraView.removeOnLayoutChangeListener(layoutListener);
        closeCamera();
    }

    /**
     * Opens the first camera facing the wanted way (camera 0 if none does), sets its sizes, flash
     * and display orientation, and starts the preview once the surface is there.
     */
    private void openCamera() {
        try {
            // Falls back to camera 0 when no camera has the wanted facing.
            int cameraId = 0;
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, cameraInfo);
                if (FacingMode.fromCameraInfo(cameraInfo.facing) == facingMode) {
                    cameraId = id;
                    break;
                }
            }
            // Read again because after a loop with no match, cameraInfo holds the last camera's
            // info rather than camera 0's.
            Camera.getCameraInfo(cameraId, cameraInfo);
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // Leaving camera null makes later calls skip work instead of using a half-open camera.
            CCLogger.INSTANCE.error("Failed to open camera: " + e.getMessage(), "Failed to start camera", e);
            camera = null;
            return;
        }
        Camera.Parameters params = camera.getParameters();
        // Sizes are chosen only here, which is why aspect and resolution changes reopen the
        // camera.
        previewSize = CameraSizer.choosePreviewSize(toRectSizes(params.getSupportedPreviewSizes()), aspectMode);
        params.setPreviewSize(previewSize.width, previewSize.height);
        RectSize pictureSize = CameraSizer.choosePictureSize(toRectSizes(params.getSupportedPictureSizes()), aspectMode, resolutionMode);
        params.setPictureSize(pictureSize.width, pictureSize.height);
        applyFlashMode(params);
        // A rejected parameter set is only logged, so the camera stays open with its previous
        // parameters.
        setParameters(params);
        camera.setDisplayOrientation(displayOrientation());
        updatePreviewLayout();
        // If the surface does not exist yet, surfaceCreated starts the preview later.
        if (surfaceReady) startPreview();
    }

    private void closeCamera() {
        // Recording stops first, because videoStopRecording relocks the camera that is released
        // below.
        videoStopRecording();
        stopImageProcessor(true);
        if (camera == null) return;
        // The frame callback is removed before stopping, so onPreviewFrame gets no frames from a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        // Reset so a shot pending at close does not block captures on the next opened camera.
        capturing = false;
    }

    private void reopenCamera() {
        // Does nothing while closed. Settings changed in the meantime are applied by the next
        // openCamera.
        if (camera == null) return;
        closeCamera();
        openCamera();
    }

    private void startPreview() {
        // The display must be set before startPreview. The callback routes frames to
        // onPreviewFrame.
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            CCLogger.INSTANCE.error("Failed to start preview: " + e.getMessage(), "Failed to start camera", e);
            // On failure the image processor is not started.
            return;
        }
        startImageProcessor();
    }

    private void setParameters(Camera.Parameters params) {
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            CCLogger.INSTANCE.error("Failed to set camera parameters", null, e);
        }
    }

    /** FlashMode's names are Camera.Parameters' own flash mode names. */
    private void applyFlashMode(Camera.Parameters params) {
        // getSupportedFlashModes returns null on a camera without flash. An unsupported mode
        // leaves the current one unchanged.
        List<String> supported = params.getSupportedFlashModes();
        if (supported != null && supported.contains(flashMode.toString())) {
            params.setFlashMode(flashMode.toString());
        }
    }

    private static List<RectSize> toRectSizes(List<Camera.Size> sizes) {
        List<RectSize> result = new ArrayList<>();
        for (Camera.Size size : sizes) result.add(new RectSize(size.width, size.height));
        return result;
    }

    /** Clockwise turn of the sensor image on screen; the front camera's image is also mirrored. */
    private int displayOrientation() {
        // Uses the interface rotation. Back camera with orientation 90: at 0° it gives 90, at 90°
        // it gives 0. Front camera with orientation 270 at 0°: (270+0)%360=270, then 360-270=90.
        // The outer %360 turns 360 into 0, for example at 90° where (270+90)%360=0.
        int degrees = CCCameraModule.orientationState.getInterfaceRotation().toDegrees();
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /** Clockwise turn that makes the sensor's picture upright for the way the device is held. */
    private int pictureRotation() {
        // Uses the physical rotation rather than the interface rotation. Back camera with
        // orientation 90 held at 90° gives 180. Front camera with orientation 270 held at 90°
        // gives (270-90+360)%360=180.
        int degrees = CCCameraModule.orientationState.getPhysicalRotation().toDegrees();
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraInfo.orientation - degrees + 360) % 360;
        }
        return (cameraInfo.orientation + degrees) % 360;
    }

    /** The preview, turned as it is shown, fits the view's width below the top offset. */
    private void updatePreviewLayout() {
        // Nothing to lay out before the first open.
        if (previewSize == null) return;
        // At 90° or 270° the sides swap: a 1280x960 preview is shown as 960x1280.
        RectSize shown = displayOrientation() % 180 == 0 ? previewSize : previewSize.getFlippedSize();
        RectSize container = new RectSize(mCameraView.getWidth(), mCameraView.getHeight());
        preview.setLayoutConfiguration(RectConfiguration.containAndAlignTop(container, shown, topOffsetForContainMode));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // The camera may already be open and waiting for the surface, as openCamera leaves it.
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // startPreview sets the display again when the surface comes back.
        if (camera != null) camera.stopPreview();
    }

    // ---------- Preview frames: exposure and scanning ----------

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // exposurePoint is set by onTap only when the camera has no metering areas.
        if (exposurePoint != null && camera != null) {
            int luminosity = CameraUtils.getLuminosityInRect(
                    CameraUtils.exposureRegionForNormalizedCoord(exposurePoint, previewSize), data, previewSize);
            // Cleared at once so only one frame adjusts exposure per tap.
            exposurePoint = null;
            Camera.Parameters params = camera.getParameters();
            float step = params.getExposureCompensationStep();
            if (step > 0) {
                // One EV doubles the light; each compensation step is `step` EV.
                double ev = Math.log(TARGET_LUMINOSITY / (double) Math.max(1, luminosity)) / Math.log(2);
                // Relative to the current compensation, so repeated taps build on each other
                // before the clamp to the camera's range.
                int index = params.getExposureCompensation() + (int) Math.round(ev / step);
                params.setExposureCompensation(Math.max(params.getMinExposureCompensation(),
                        Math.min(params.getMaxExposureCompensation(), index)));
                setParameters(params);
            }
        }
        if (scanning && imageProcessor != null) {
            // Frame pixels -> unit square -> turned as shown -> view coordinates.
            Matrix matrix = new Matrix();
            // postConcat appends each step after the previous ones, so points pass through the
            // steps in the order written.
            matrix.postConcat(previewSize.transformAbsoluteToNormalized());
            matrix.postConcat(CCOrientationEnum.fromDegrees(displayOrientation()).flipDirection().rotateNormalizedPoint());
            matrix.postConcat(preview.mConfig.transformNormalizedContentsToContainer());
            imageProcessor.setPreviewBytes(data, matrix);
        }
    }

    /** Scanner mode with a processor: preview frames go to it until it reports a result. */
    private void startImageProcessor() {
        // Called from startPreview, setImageProcessor and setCameraImplementation, so scanning
        // starts in whichever of them completes the three conditions.
        if (cameraImplementation != CameraImplementation.SCANNER || imageProcessor == null || camera == null) return;
        imageProcessor.setImageParams(previewSize, new RectSize(mCameraView.getWidth(), mCameraView.getHeight()));
        imageProcessor.restart();
        imageProcessor.setListener(this);
        scanning = true;
    }

    private void stopImageProcessor(boolean clearPreview) {
        // Cleared first so onPreviewFrame stops feeding frames even when there is no processor.
        scanning = false;
        if (imageProcessor == null) return;
        // True on close, mode change or processor change. receiveResult passes false, so the
        // visible preview stays while the scan picture is taken.
        if (clearPreview) {
            imageProcessor.restart();
            imageProcessor.clearVisiblePreview();
        }
        imageProcessor.setListener(null);
    }

    /** The page is steady: live scanning ends and one picture is taken and scanned. */
    @Override
    public void receiveResult() {
        // Results are ignored in preview-only mode or outside scanner mode.
        if (previewOnlyMode || cameraImplementation != CameraImplementation.SCANNER) return;
        stopImageProcessor(false);
        mCameraView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // Feedback was already given above, so takePicture skips its own flash and haptic for
        // scans.
        takePicture(true);
    }

    // ---------- Capture ----------

    @Override
    public void takePictureFromVolumeButton() {
        captureButtonPressed();
    }

    @Override
    public void captureButtonPressed() {
        // In scanner mode the button does nothing, because shots come from receiveResult.
        if (cameraImplementation == CameraImplementation.PHOTO) {
            if (!previewOnlyMode) takePicture(false);
        } else if (cameraImplementation == CameraImplementation.VIDEO) {
            // The button is disabled while toggling. After a successful start it returns through
            // the view's delayed overload with 500, and after a stop or failure it returns at
            // once.
            mCameraView.setCaptureButtonEnabled(false);
            if (recorder != null) {
                videoStopRecording();
                mCameraView.setCaptureButtonEnabled(true);
            } else if (videoStartRecording()) {
                mCameraView.setCaptureButtonEnabled(true, 500);
            } else {
                mCameraView.setCaptureButtonEnabled(true);
            }
        }
    }

    /**
     * The shutter blacks the preview out; the camera stops its preview for the shot, and it
     * restarts (when asked to) once the JPEG is handled and the blackout is over.
     */
    private void takePicture(boolean docscan) {
        // The capturing flag refuses a second shot until the first JPEG callback runs.
        if (camera == null || capturing) return;
        capturing = true;
        mCameraView.setCaptureButtonEnabled(false);
        // Taken at press time, so turning the device during the shot does not change the saved
        // rotation.
        final int rotation = pictureRotation();
        if (!docscan) {
            mCameraView.triggerScreenFlash();
            mCameraView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        try {
            // Both the blackout end and the JPEG callback try to restart, and only the later one
            // succeeds. If the JPEG arrives first, capturing is false but blackoutActive is still
            // true, so the restart waits for the blackout's end. The raw callback is null.
            camera.takePicture(() -> {
                blackoutActive = true;
                preview.enableBlackout(() -> {
                    blackoutActive = false;
                    restartPreviewAfterPhoto();
                });
            }, null, (data, cam) -> {
                capturing = false;
                mCameraView.setCaptureButtonEnabled(true);
                onPictureTaken(data, rotation, docscan);
                restartPreviewAfterPhoto();
            });
        } catch (RuntimeException e) {
            // Undoes the capture state so the button works again after takePicture throws.
            capturing = false;
            mCameraView.setCaptureButtonEnabled(true);
            CCLogger.INSTANCE.error("Failed to capture output", "Failed to capture photo", e);
        }
    }

    private void restartPreviewAfterPhoto() {
        // Needs both the JPEG handled and the blackout finished, and a camera that is still open.
        if (restartCameraAfterPhoto && !capturing && !blackoutActive && camera != null) {
            camera.startPreview();
        }
    }

    /** Turns the JPEG upright, then stamps, writes and reports it as the CameraX path does. */
    private void onPictureTaken(byte[] jpeg, int rotation, boolean docscan) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Asked mutable because the stamp step draws on the bitmap through a Canvas.
        opts.inMutable = true;
        Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        // A missing or undecodable JPEG is only logged, and nothing is reported to the view.
        if (bitmap == null) {
            CCLogger.INSTANCE.error("Failed to decode the camera's JPEG", "Failed to capture photo", null);
            return;
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Filtered rotation into a new bitmap, needed because the camera's JPEG is saved in
            // sensor orientation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        try {
            // Scans skip the stamp and the fastcam choice.
            if (docscan) {
                reportScan(bitmap);
                return;
            }
            if (mCameraView.stampLines != null) PhotoUtils.drawText(new Canvas(bitmap), mCameraView.stampLines);
            ImageFileWithSize photo = new ImageFileWithSize(writeJPG("image", bitmap), bitmap);
            // Fastcam accepts the photo directly. Otherwise it is reported as taken and the editor
            // opens on the written file.
            if (fastcamEnabled) {
                mCameraView.doPhotoAccepted(PhotoOrigin.STANDARD_CAMERA_FASTCAM, photo, null, null);
            } else {
                mCameraView.doPhotoTaken(PhotoOrigin.STANDARD_CAMERA, photo, null, null);
                mCameraView.enterEditorMode(photo.file.getAbsolutePath(), true);
            }
        } catch (IOException e) {
            CCLogger.INSTANCE.error("Failed to prepare output file", "Failed to capture photo", e);
        }
    }

    /** The processor's page corners, when it finds them, give a flattened copy beside the original. */
    private void reportScan(Bitmap bitmap) throws IOException {
        // The original is written before the scan result is checked, so it is saved in both
        // outcomes.
        PerspectiveRect scan = imageProcessor == null ? null : imageProcessor.singleScan(bitmap);
        ImageFileWithSize original = new ImageFileWithSize(writeJPG("original image", bitmap), bitmap);
        // Without valid corners only the original is reported, and the editor opens on it.
        if (scan == null || !scan.isValid()) {
            mCameraView.doPhotoTaken(PhotoOrigin.STANDARD_CAMERA_DOCSCAN, original, null, null);
            mCameraView.enterEditorMode(bitmap, true);
            return;
        }
        // Starts from no effects, then adds the four-point crop from the found corners plus magic
        // colour, and applyGSSDK renders the modified bitmap.
        ImageprocState state = ImageprocState.createWithNoEffects();
        state.setFourPointLocations(scan, bitmap.getWidth(), bitmap.getHeight());
        state.fourPointApplied = true;
        state.magicColor = true;
        Bitmap modified = state.applyGSSDK(mContext, bitmap);
        ImageFileWithSize modifiedFile = new ImageFileWithSize(writeJPG("modified image", modified), modified);
        mCameraView.doPhotoTaken(PhotoOrigin.STANDARD_CAMERA_DOCSCAN, original, modifiedFile, state);
        mCameraView.enterEditorMode(modified, true);
    }

    private File writeJPG(String label, Bitmap bitmap) throws IOException {
        File file = getRandomizedJPG();
        // An existing file at that path is removed before writing. Location EXIF is added after
        // the JPEG is on disk.
        if (file.exists()) file.delete();
        PhotoUtils.writeBitmapToDiskAsJPG(label, bitmap, file);
        ExifUtils.setAttributes(file, mCameraView.getExifLocation());
        return file;
    }

    // ---------- Video ----------

    /** Records at the size CameraSizer picks from the camera's video (or preview) sizes. */
    private boolean videoStartRecording() {
        // Refused in preview-only mode or without an open camera.
        if (previewOnlyMode || camera == null) return false;
        File file;
        try {
            file = getRandomizedMP4();
            if (file.exists()) file.delete();
        } catch (IOException e) {
            CCLogger.INSTANCE.error("Failed to prepare output file", "Unable to start recording video", e);
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        // getSupportedVideoSizes returns null when the camera has no separate video sizes, and the
        // preview sizes are used then.
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        RectSize size = CameraSizer.chooseVideoSize(toRectSizes(sizes != null ? sizes : params.getSupportedPreviewSizes()), videoResolutionMode);
        // The rotation at start goes into the file's orientation hint and into the video info.
        int rotation = pictureRotation();

        MediaRecorder mr = new MediaRecorder();
        try {
            // The camera must be unlocked before MediaRecorder can take it. The setters follow
            // MediaRecorder's required order: sources, then output format, then encoders and
            // sizes, then prepare and start.
            camera.unlock();
            mr.setCamera(camera);
            mr.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mr.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setVideoEncodingBitRate(videoBitrate);
            mr.setVideoFrameRate(VIDEO_FRAME_RATE);
            mr.setVideoSize(size.width, size.height);
            mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setAudioEncodingBitRate(AUDIO_BIT_RATE);
            mr.setOrientationHint(rotation);
            mr.setOutputFile(file.getPath());
            mr.setPreviewDisplay(preview.getHolder().getSurface());
            mr.prepare();
            mr.start();
        } catch (IOException | RuntimeException e) {
            // Releasing the recorder and relocking the camera returns it to this class for the
            // preview and photos.
            mr.release();
            camera.lock();
            CCLogger.INSTANCE.error("Failed to start recording: " + e.getMessage(), "Unable to start recording video", e);
            return false;
        }
        // Assigned only after start succeeds, so a non-null recorder always means an active
        // recording.
        recorder = mr;
        currentVideo = new VideoFileWithInfo(file);
        currentVideo.mimetype = "video/mp4";
        currentVideo.containerFormat = "mp4";
        currentVideo.audioFormat = "aac";
        currentVideo.audioBitRate = AUDIO_BIT_RATE;
        currentVideo.setVideoRotation(rotation);
        currentVideo.setVideoEncodingSize(size);
        currentVideo.videoFormat = "h264";
        currentVideo.videoFrameRate = VIDEO_FRAME_RATE;
        currentVideo.videoBitRate = videoBitrate;
        currentVideo.setStartTimeToNow();
        // Stops the recording when the limit is reached, for example after 20000 ms for 20.0
        // seconds.
        handler.postDelayed(stopRecordingTask, (long) (videoMaxLenSec * 1000));
        mCameraView.doVideoRecordingStatusUpdateStart(videoMaxLenSec);
        return true;
    }

    /** Also run by the length limit's timer; a failed stop leaves no file. */
    private void videoStopRecording() {
        MediaRecorder mr = recorder;
        // Cleared before stopping, so a second call, such as from the timer, finds null and
        // returns.
        if (mr == null) return;
        recorder = null;
        // Cancels the length timer so it cannot fire after a manual stop.
        handler.removeCallbacks(stopRecordingTask);
        RuntimeException failure = null;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example when stopped right after starting.
            mr.stop();
        } catch (RuntimeException e) {
            failure = e;
        }
        // Release and relock happen whether or not stop failed, so the camera is usable again.
        mr.release();
        camera.lock();
        mCameraView.doVideoRecordingStatusUpdateStop();
        if (failure != null) {
            // The partial file is removed and not reported.
            currentVideo.file.delete();
            CCLogger.INSTANCE.error("Failed to stop recording", "Failed to capture video", failure);
            return;
        }
        // Only a clean stop stamps the end time and hands the video to the view.
        currentVideo.setVideoEndTimeToNow();
        mCameraView.doVideoAccepted(currentVideo);
    }

    // ---------- Preferences ----------

    /** Camera1 offers no list of back lenses to choose from. */
    @Override
    public void setBackLens(int lens) {
    }

    @Override
    public void setFastcamEnabled(boolean enabled) {
        fastcamEnabled = enabled;
    }

    @Override
    public void setImageProcessor(CCCameraImageProcessor processor) {
        // The old processor is stopped and its preview cleared before the new one is started under
        // the same conditions.
        stopImageProcessor(true);
        imageProcessor = processor;
        startImageProcessor();
    }

    @Override
    public void setVideoResolutionMode(VideoResolutionMode mode) {
        // Read only when a recording starts.
        videoResolutionMode = mode;
    }

    @Override
    public void setVideoMaxLenSec(double value) {
        videoMaxLenSec = value;
    }

    @Override
    public void setVideoBitrate(int value) {
        videoBitrate = value;
    }

    @Override
    public void setFacingMode(FacingMode mode) {
        // A real change reopens the camera so the loop in openCamera picks the new facing.
        if (facingMode == mode) return;
        facingMode = mode;
        reopenCamera();
    }

    @Override
    public void setFlashMode(FlashMode mode) {
        // Stored even while closed, and applied by openCamera on the next open.
        flashMode = mode;
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        applyFlashMode(params);
        setParameters(params);
    }

    @Override
    public void setPreviewOnlyMode(boolean value) {
        previewOnlyMode = value;
    }

    @Override
    public void setCameraImplementation(CameraImplementation implementation) {
        if (cameraImplementation == implementation) return;
        // Scanning and any recording end before the mode changes. Scanning restarts only if the
        // new mode is scanner.
        stopImageProcessor(true);
        videoStopRecording();
        cameraImplementation = implementation;
        startImageProcessor();
    }

    @Override
    public void setRestartCameraAfterPhoto(boolean v) {
        restartCameraAfterPhoto = v;
    }

    @Override
    public void setAspectMode(AspectMode mode) {
        // A change reopens the camera, because sizes are chosen only in openCamera.
        if (aspectMode == mode) return;
        aspectMode = mode;
        reopenCamera();
    }

    @Override
    public void setResolutionMode(ResolutionMode mode) {
        // Changes the picture size, which openCamera alone sets, hence the reopen.
        if (resolutionMode == mode) return;
        resolutionMode = mode;
        reopenCamera();
    }

    @Override
    public void setTopOffsetForContainMode(int topOffset) {
        topOffsetForContainMode = topOffset;
        // Takes effect at once without reopening.
        updatePreviewLayout();
    }

    // ---------- Touch ----------

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        return touches.handleTouchEvent(event);
    }

    private class TouchListener extends CameraXTouches.Companion.CameraXTouchListener {
        /**
         * Zero means no pinch in progress, and onTouchDoubleMove then does nothing.
         */
        private float pinchStartSpacing = 0f;
        private int pinchStartZoom = 0;

        /**
         * The tapped point, taken back to the sensor's unmirrored, unturned image, gives the focus
         * and metering areas; without metering areas the next frame's luminosity there sets the
         * exposure compensation.
         */
        @Override
        public void onTap(float posX, float posY, long timeElapsedNS) {
            if (camera == null) return;
            // View coordinates become 0..1 within the shown image.
            PointF shown = preview.mConfig.transformContainerToNormalizedContents(new PointF(posX, posY));
            float[] point = {shown.x, shown.y};
            // The front camera's shown image is mirrored, so x is flipped back first.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) point[0] = 1f - point[0];
            // Undoes the display turn so the point is in the sensor's own frame.
            CCOrientationEnum.fromDegrees(displayOrientation()).rotateNormalizedPoint().mapPoints(point);
            PointF sensorPoint = new PointF(point[0], point[1]);

            Camera.Parameters params = camera.getParameters();
            List<Camera.Area> areas = Collections.singletonList(
                    new Camera.Area(CameraUtils.regionsForNormalizedCoord(sensorPoint), 1000));
            // Focus areas are set only if the camera supports them.
            if (params.getMaxNumFocusAreas() > 0) params.setFocusAreas(areas);
            // If metering areas are unsupported, exposure is corrected by measuring the next frame
            // instead.
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
            } else {
                exposurePoint = sensorPoint;
            }
            setParameters(params);
            try {
                // Any running focus is cancelled before a new autofocus starts at the new area.
                camera.cancelAutoFocus();
                camera.autoFocus((success, cam) -> CCLogger.INSTANCE.debug("[autoFocus] " + success));
            } catch (RuntimeException e) {
                CCLogger.INSTANCE.error("Failed to focus", null, e);
            }
            mCameraView.showFocusIndicator(posX, posY);
        }

        @Override
        public void onTouchDoubleStart(float fingerSpacing) {
            pinchStartSpacing = fingerSpacing;
            // The zoom index at pinch start, which the move step scales from.
            pinchStartZoom = camera == null ? 0 : camera.getParameters().getZoom();
        }

        /** Zoom follows the ratio of finger spacings, to the largest zoom step not above it. */
        @Override
        public void onTouchDoubleMove(float fingerSpacing) {
            if (camera == null || pinchStartSpacing <= 0f) return;
            Camera.Parameters params = camera.getParameters();
            if (!params.isZoomSupported()) return;
            List<Integer> ratios = params.getZoomRatios();
            // The ratios are zoom times 100. With ratios [100,120,150,200], a start index of 1 and
            // fingers spreading from 200 to 300, the target is 120*300/200=180. The loop stops at
            // index 2 (150), because 200 > 180.
            float target = ratios.get(pinchStartZoom) * fingerSpacing / pinchStartSpacing;
            int zoom = 0;
            while (zoom < params.getMaxZoom() && ratios.get(zoom + 1) <= target) zoom++;
            params.setZoom(zoom);
            setParameters(params);
        }

        @Override
        public void onTouchDoubleEnd(float fingerSpacing) {
            // Ends the pinch so later moves are ignored until a new pinch starts.
            pinchStartSpacing = 0f;
        }
    }
}
