/*
 * Drives a native image editor from a GLSurfaceView. Touch, orientation and image requests arrive
 * on other threads and are wrapped as actions in a blocking queue. On each frame, the GL thread
 * drains that queue, runs the actions against the native editor handle, renders, and then polls
 * the editor. Requested sticker URLs, history, selection and text-button events are forwarded to
 * the listener. onSurfaceCreated builds the native editor, onSurfaceChanged passes sizes in dp,
 * and release frees it; actions wait in the queue until a frame runs with an editor present.
 */
package com.alvitro.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.alvitro.R;
import com.alvitro.jniexports.JNIExportsGL;
import com.alvitro.logger.CCLogger;
import com.alvitro.utils.CCOrientationEnum;
import com.alvitro.utils.CCOrientationState;
import com.alvitro.utils.MultitouchHandler;
import com.alvitro.utils.ResourcesFromDisk;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer, MultitouchHandler.MultitouchListener {

    private static final String TAG = "GLRenderer";

    public interface GLEditorEventListener {

        void onEditorColorAdjustChanged(JNIExportsGL.GLColorAdjust newColorAdjust);

        /**
         * Called on the GL thread with the sticker URLs requested by the editor
         * since the last frame.
         */
        void onEditorStickerURLsRequested(String[] stickerURLs);

        /**
         * Called on the GL thread when the editor's text button was pressed,
         * with the text data of the current selection.
         */
        void onEditorTextButtonPressed(String[] textButtonData);

        void onEditorHistoryChanged(boolean undoAvailable, boolean redoAvailable);

        /**
         * Called when the GL editor's selection state has changed.
         * <br><br>
         * Called while the GL system is blocked. Once you get this callback, you should update
         * your Java code and return quickly so the GL system can continue working without
         * major frame drops.
         */
        void onEditorSelectionChanged();
    }



    /**
     * Work deferred to the GL thread; it receives the native editor handle that is current when it
     * runs, not when it was queued.
     */
    public interface GLEditorAction {
        void run(Long nativeRendererPtr);
    }



    /**
     * System display density, used to turn surface pixels into dp in onSurfaceChanged.
     */
    private final float pixelsPerDIP;
    private final FPSCounter fpsCounter;
    /**
     * Unbounded and thread-safe, so producers on any thread add without blocking. The GL thread
     * alone empties it.
     */
    private final BlockingQueue<GLEditorAction> actionQueue;
    /**
     * Scratch list used only on the GL thread; queued actions are moved here so they run outside
     * the queue.
     */
    private final List<GLEditorAction> currentActions;
    /**
     * Kept so that a native editor created later in onSurfaceCreated starts with the last known
     * rotation. Actions queued earlier would already have run against the previous editor.
     */
    private CCOrientationEnum latestDeviceRotDegCCW = CCOrientationEnum.ROTATION_0;

    /**
     * Null before the first onSurfaceCreated and after release; onDrawFrame and onSurfaceChanged
     * do nothing while it is null.
     */
    private Long nativeRendererPtr;

    private final GLEditorEventListener eventListener;
    /**
     * One status object, reused and refilled by pollEvents every frame.
     */
    private final JNIExportsGL.GLEventStatus eventStatus;

    /**
     * Raw resources are copied to files once, here in the constructor. A null file is skipped in
     * onSurfaceCreated instead of being passed to the native side.
     */
    private final File fileEditorFont;
    private final File fileEditorIconText;
    private final File fileEditorIconClone;
    private final File fileEditorIconTrash;

    public GLRenderer(Context context, GLEditorEventListener eventListener) {
        this.eventListener = eventListener;
        eventStatus = new JNIExportsGL.GLEventStatus();

        actionQueue = new LinkedBlockingQueue<>();
        currentActions = new LinkedList<>();

        fileEditorFont = ResourcesFromDisk.fetchResourceAsFile(context, R.raw.roboto_bold, "editor_font.ttf");
        fileEditorIconText = ResourcesFromDisk.fetchResourceAsFile(context, R.raw.icon_text_64, "icon_text_64.png");
        fileEditorIconClone = ResourcesFromDisk.fetchResourceAsFile(context, R.raw.icon_clone_64, "icon_clone_64.png");
        fileEditorIconTrash = ResourcesFromDisk.fetchResourceAsFile(context, R.raw.icon_trash_64, "icon_trash_64.png");

        pixelsPerDIP = Resources.getSystem().getDisplayMetrics().density;

        fpsCounter = new FPSCounter(TAG);
    }

    /**
     * Queues the given action to be executed on the render thread when possible
     * Will run on the next available iteration of the OpenGL Render Loop
     * @param action Action to queue
     */
    public void queueAction(GLEditorAction action) {
        // Order is kept first in, first out, so a touch start, its moves and its end reach the
        // native editor in sequence.
        this.actionQueue.add(action);
    }

    /**
     * Frees the native editor; runs on the GL thread. Queued actions, and any queued later, are
     * never run.
     */
    public void release() {
        actionQueue.clear();
        // The queue is cleared even when no editor exists. Nulling the handle afterwards makes
        // onDrawFrame skip and stops onSurfaceCreated from deleting the editor a second time.
        if (nativeRendererPtr == null) return;
        JNIExportsGL.deleteGLEditor(nativeRendererPtr);
        nativeRendererPtr = null;
    }

    public void onOrientationChanged(CCOrientationState state) {
        latestDeviceRotDegCCW = state.getTotalRotation();
        // Copied into a final local so the action applies the rotation from this call. A later
        // change overwrites the field but not this captured value.
        final CCOrientationEnum deviceRotDegCCW = latestDeviceRotDegCCW;
        actionQueue.add(new GLEditorAction() {
            @Override
            public void run(Long nativeRendererPtr) {
                JNIExportsGL.setDisplayOrientation(nativeRendererPtr, deviceRotDegCCW.toDegrees());
            }
        });
    }

    /**
     * Sets the image the renderer will display from the next frame onwards.
     * The image must be of ARGB_8888 type and NOT be null.
     * @param bitmap The Bitmap to display. Its pixels are copied on the render thread.
     */
    public void setNextDisplayedImage(final Bitmap bitmap) {
        // Checks run on the caller's thread; a rejected bitmap is only logged and nothing is
        // queued.
        if (bitmap == null) {
            CCLogger.INSTANCE.error("[setBackgroundImage] Failed: The requested Bitmap is null", null, null);
            return;
        }

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            CCLogger.INSTANCE.error("[setBackgroundImage] Failed: Bitmap config is not ARGB_8888", null, null);
            return;
        }

        CCLogger.INSTANCE.debug("[setBackgroundImage] Success: Will load on next render");

        actionQueue.add(new GLEditorAction() {
            @Override
            public void run(Long nativeRendererPtr) {
                CCLogger.INSTANCE.debug("[handleQueuedEvents] Setting queued Bitmap");
                // Pixels are read when the action runs, so the bitmap must still hold valid data
                // at that frame. For ARGB_8888 the byte count is width*height*4, so 1000x750 gives
                // 3,000,000 bytes. A heap buffer from allocate lets array() return its backing
                // array.
                ByteBuffer byteBuf = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(byteBuf);
                byte[] byteData = byteBuf.array();
                JNIExportsGL.setDisplayedImage(nativeRendererPtr, bitmap.getWidth(), bitmap.getHeight(), byteData);
            }
        });
    }

    /**
     * Each touch callback only enqueues the native call, so touches take effect at the start of
     * the next frame.
     */
    @Override
    public void touchSingleStart(final float x, final float y) {
        actionQueue.add(new GLEditorAction() {
            @Override
            public void run(Long nativeRendererPtr) {
                JNIExportsGL.startSingle(nativeRendererPtr, x, y);
            }
        });
    }

    @Override
    public void touchSingleMove(final float x, final float y) {
        actionQueue.add(new GLEditorAction() {
            @Override
            public void run(Long nativeRendererPtr) {
                JNIExportsGL.moveSingle(nativeRendererPtr, x, y);
            }
        });
    }

    @Override
    public void touchSingleEnd() {
        actionQueue.add(new GLEditorAction() {
            @Override
            public void run(Long nativeRendererPtr) {
                JNIExportsGL.endSingle(nativeRendererPtr);
            }
        });
    }

    @Override
    public void touchDoubleStart(final float x1, final float y1, final float x2, final float y2) {
        actionQueue.add(new GLEditorAction() {
            @Override
            public void run(Long nativeRendererPtr) {
                JNIExportsGL.startDouble(nativeRendererPtr, x1, y1, x2, y2);
            }
        });
    }

    @Override
    public void touchDoubleMove(final float x1, final float y1, final float x2, final float y2) {
        actionQueue.add(new GLEditorAction() {
            @Override
            public void run(Long nativeRendererPtr) {
                JNIExportsGL.moveDouble(nativeRendererPtr, x1, y1, x2, y2);
            }
        });
    }

    @Override
    public void touchDoubleEnd() {
        actionQueue.add(new GLEditorAction() {
            @Override
            public void run(Long nativeRendererPtr) {
                JNIExportsGL.endDouble(nativeRendererPtr);
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        CCLogger.INSTANCE.debug("onSurfaceCreated");

        // Starts a fresh FPS window so time spent without a surface is not averaged in.
        fpsCounter.reset();

        // Creates a native editor for the new GL context; the one made for an earlier context, if
        // any, is freed first.
        if (nativeRendererPtr != null) JNIExportsGL.deleteGLEditor(nativeRendererPtr);
        // A new GL context needs its own native editor; the old handle, if any, is deleted above
        // before being replaced.
        nativeRendererPtr = JNIExportsGL.newGLEditor();
        // Background is opaque black, given as red, green, blue and alpha.
        JNIExportsGL.setColorBG(nativeRendererPtr, 0.0f, 0.0f, 0.0f, 1.0f);

        JNIExportsGL.setDisplayOrientation(nativeRendererPtr, latestDeviceRotDegCCW.toDegrees());

        // The font path is set before initGL and the icon paths after it; keep this order when
        // adding setup calls.
        if (fileEditorFont != null)
        JNIExportsGL.setTTFPath(nativeRendererPtr, fileEditorFont.getAbsolutePath());

        JNIExportsGL.initGL(nativeRendererPtr);

        // Icons are set only when all three files exist; if any one is missing, none is passed.
        if (fileEditorIconText != null && fileEditorIconClone != null && fileEditorIconTrash != null)
        JNIExportsGL.setIconBubbleIcons(
                nativeRendererPtr,
                fileEditorIconText.getAbsolutePath(),
                fileEditorIconClone.getAbsolutePath(),
                fileEditorIconTrash.getAbsolutePath()
        );
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {

        // Truncates, so a 1080x2160 surface at density 2.625 becomes 411x822 dp.
        int widthDP = (int)(width / pixelsPerDIP);
        int heightDP = (int)(height / pixelsPerDIP);
        CCLogger.INSTANCE.debug("onSurfaceChanged: (" + width + ", " + height + ")px, (" + widthDP + ", " + heightDP + ")dp");

        // Metrics are dropped if no editor exists yet.
        if (nativeRendererPtr == null) return;
        JNIExportsGL.setMetrics(nativeRendererPtr, widthDP, heightDP, pixelsPerDIP);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (nativeRendererPtr == null) return;

        // Moves everything queued so far in one call. Actions added while these run stay in the
        // queue for the next frame.
        actionQueue.drainTo(currentActions);

        for (GLEditorAction action : currentActions) {
            action.run(nativeRendererPtr);
        }

        // Cleared so each action runs exactly once.
        currentActions.clear();

        // Renders after the actions so that touches and a new image show in this same frame.
        JNIExportsGL.render(nativeRendererPtr);

        // A null array means nothing was requested; the listener is called here on the GL thread.
        String[] textureURLsToFetch = JNIExportsGL.drainRequestedURLs(nativeRendererPtr);
        if (textureURLsToFetch != null) {
            eventListener.onEditorStickerURLsRequested(textureURLsToFetch);
        }

        JNIExportsGL.pollEvents(nativeRendererPtr, eventStatus);
        // A history change triggers two callbacks: undo and redo availability, then the color
        // adjustment read back from the editor.
        if (eventStatus.historyChanged) {
            boolean undoAvailable = JNIExportsGL.canUndo(nativeRendererPtr);
            boolean redoAvailable = JNIExportsGL.canRedo(nativeRendererPtr);
            eventListener.onEditorHistoryChanged(undoAvailable, redoAvailable);

            // A new object is made for each event, so a listener that keeps it is not affected by
            // later frames.
            JNIExportsGL.GLColorAdjust newColorAdjust = new JNIExportsGL.GLColorAdjust();
            JNIExportsGL.getColorAdjust(nativeRendererPtr, newColorAdjust);
            eventListener.onEditorColorAdjustChanged(newColorAdjust);
        }
        if (eventStatus.selectionChanged) {
            eventListener.onEditorSelectionChanged();
        }
        if (eventStatus.textButtonPressed) {
            String[] textButtonData = JNIExportsGL.getSelectedText(nativeRendererPtr);
            // Null text data skips the callback even though the button was pressed.
            if (textButtonData != null) eventListener.onEditorTextButtonPressed(textButtonData);
        }

        // Counted only for frames that reached this point; frames skipped for lack of an editor
        // are not counted.
        fpsCounter.tick();
    }
}
