package com.alvitro;

import android.graphics.Bitmap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.alvitro.gl.EditorResourceDefinition;
import com.alvitro.gl.ElementStyle;
import com.alvitro.gl.GLRenderer;
import com.alvitro.jniexports.JNIExportsGL;
import com.alvitro.logger.CCLogger;
import com.alvitro.utils.ImageFileWithSize;
import com.alvitro.utils.PhotoUtils;
import com.alvitro.utils.ReadableMapUtils;
import com.alvitro.utils.StorageUtility;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The photo editor's commands for JS. Each one is queued onto the open editor's renderer and
 * reaches the native editor on its next frame; results come back through promises.
 */
public class CCEditorModule extends ReactContextBaseJavaModule {
    public static final String NAME = "CCEditorModule";

    public CCEditorModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Queues the action onto the latest camera view's editor; false, with the error logged, when
     * no editor is open.
     */
    private static boolean queue(GLRenderer.GLEditorAction action) {
        CCCameraView view = CCCameraManager.getLatestView();
        GLRenderer renderer = view == null ? null : view.getEditorRenderer();
        if (renderer == null) {
            CCLogger.INSTANCE.error("[editor] No editor is open", null, null);
            return false;
        }
        renderer.queueAction(action);
        return true;
    }

    private static void queue(Promise promise, GLRenderer.GLEditorAction action) {
        if (!queue(action)) promise.reject("E_NO_EDITOR", "No editor is open");
    }

    @ReactMethod
    public void closeEditor() {
        UiThreadUtil.runOnUiThread(() -> {
            CCCameraView view = CCCameraManager.getLatestView();
            if (view != null) view.leaveEditorMode();
        });
    }

    @ReactMethod
    public void undo() {
        queue(JNIExportsGL::undo);
    }

    @ReactMethod
    public void redo() {
        queue(JNIExportsGL::redo);
    }

    @ReactMethod
    public void clearAll() {
        queue(JNIExportsGL::clearAll);
    }

    @ReactMethod
    public void deselect() {
        queue(JNIExportsGL::deselect);
    }

    @ReactMethod
    public void rotateImage() {
        queue(JNIExportsGL::rotateImage);
    }

    @ReactMethod
    public void setSketchModeEnabled(boolean enabled) {
        queue(ptr -> JNIExportsGL.setSketchModeEnabled(ptr, enabled));
    }

    /**
     * An element of the given type ("text", a shape, ...) with its string parameters.
     */
    @ReactMethod
    public void addElement(String typeName, ReadableArray params) {
        String[] strings = ReadableMapUtils.stringsFromReadableArray(params);
        queue(ptr -> JNIExportsGL.addElement(ptr, typeName, strings));
    }

    /**
     * A sticker from contentURL (localPath: its file, or null to have the editor request it) and
     * the resources it names ({key, url, src}, src being the file already on disk or null).
     */
    @ReactMethod
    public void addSticker(String contentURL, String localPath, ReadableArray resources) {
        List<EditorResourceDefinition> definitions = ReadableMapUtils.resourcesFromReadableArray(resources);
        queue(ptr -> {
            for (EditorResourceDefinition resource : definitions) {
                JNIExportsGL.addURLForKey(ptr, resource.stickerKey, resource.stickerURL);
                if (resource.imagePath != null) {
                    JNIExportsGL.setURLLocalPath(ptr, resource.stickerURL, resource.imagePath);
                }
            }
            JNIExportsGL.addElementSticker(ptr, contentURL, localPath);
        });
    }

    /**
     * The file fetched for a URL that the editor requested (onEditorStickerURLsRequested).
     */
    @ReactMethod
    public void setURLLocalPath(String url, String localPath) {
        queue(ptr -> JNIExportsGL.setURLLocalPath(ptr, url, localPath));
    }

    /**
     * The style of the next drawn elements, and of the selected one when updateSelected; only the
     * style's given fields are applied. closePath and fillPath set the fill mode: a closed shape,
     * filled solid or not, always outlined.
     */
    @ReactMethod
    public void setActiveStyle(ReadableMap styleMap, boolean updateSelected) {
        ElementStyle style = ReadableMapUtils.styleFromReadableMap(styleMap);
        queue(ptr -> {
            if (style.color != null) {
                JNIExportsGL.setActiveColor(ptr, style.color.r / 255f, style.color.g / 255f, style.color.b / 255f, updateSelected);
            }
            if (style.thickness != null) {
                JNIExportsGL.setActiveThickness(ptr, style.thickness, updateSelected);
            }
            if (style.highlighterMode != null) {
                JNIExportsGL.setActiveHighlighterMode(ptr, style.highlighterMode, style.highlighterMode);
            }
            if (style.closePath != null || style.fillPath != null) {
                boolean fill = Boolean.TRUE.equals(style.fillPath);
                JNIExportsGL.setActiveFillMode(ptr, fill || Boolean.TRUE.equals(style.closePath), true, fill);
            }
        });
    }

    /**
     * {brightness, saturation, contrast}: the given values replace the editor's current ones.
     */
    @ReactMethod
    public void setColorAdjust(ReadableMap adjust, boolean updateSelected) {
        Float brightness = ReadableMapUtils.getFloatOrNull(adjust, "brightness");
        Float saturation = ReadableMapUtils.getFloatOrNull(adjust, "saturation");
        Float contrast = ReadableMapUtils.getFloatOrNull(adjust, "contrast");
        queue(ptr -> {
            JNIExportsGL.GLColorAdjust colorAdjust = new JNIExportsGL.GLColorAdjust();
            JNIExportsGL.getColorAdjust(ptr, colorAdjust);
            if (brightness != null) colorAdjust.brightness = brightness;
            if (saturation != null) colorAdjust.saturation = saturation;
            if (contrast != null) colorAdjust.contrast = contrast;
            JNIExportsGL.setColorAdjust(ptr, colorAdjust, updateSelected);
        });
    }

    /**
     * New texts for the selected text element (after onEditorTextButtonPressed).
     */
    @ReactMethod
    public void setSelectedText(ReadableArray texts) {
        String[] strings = ReadableMapUtils.stringsFromReadableArray(texts);
        queue(ptr -> JNIExportsGL.setSelectedText(ptr, strings));
    }

    @ReactMethod
    public void cropEnableAndEdit() {
        queue(JNIExportsGL::cropEnableAndEdit);
    }

    @ReactMethod
    public void cropEnableAndEditWithRatio(double ratioX, double ratioY) {
        queue(ptr -> JNIExportsGL.cropEnableAndEditWithRatio(ptr, (float) ratioX, (float) ratioY));
    }

    @ReactMethod
    public void cropStopEditing() {
        queue(JNIExportsGL::cropStopEditing);
    }

    @ReactMethod
    public void cropDisableAndReset() {
        queue(JNIExportsGL::cropDisableAndReset);
    }

    /**
     * Four corners as [x1, y1, ... x4, y4].
     */
    @ReactMethod
    public void startPerspectiveRectMode(ReadableArray quad) {
        float[] corners = ReadableMapUtils.floatsFromReadableArray(quad);
        queue(ptr -> JNIExportsGL.startPerspectiveRectMode(ptr, corners));
    }

    @ReactMethod
    public void stopPerspectiveRectMode() {
        queue(JNIExportsGL::stopPerspectiveRectMode);
    }

    @ReactMethod
    public void getPerspectiveRect(Promise promise) {
        queue(promise, ptr -> {
            float[] corners = new float[8];
            JNIExportsGL.getPerspectiveRect(ptr, corners);
            promise.resolve(ReadableMapUtils.floatsToWritableArray(corners));
        });
    }

    @ReactMethod
    public void saveJSON(Promise promise) {
        queue(promise, ptr -> promise.resolve(JNIExportsGL.saveJSON(ptr)));
    }

    @ReactMethod
    public void loadJSON(String json) {
        queue(ptr -> JNIExportsGL.loadJSON(ptr, json));
    }

    /**
     * Writes the edited image as a JPEG under the storage path and resolves with its
     * {filename, width, height}.
     */
    @ReactMethod
    public void saveImage(Promise promise) {
        queue(promise, ptr -> {
            int[] size = new int[2];
            byte[] pixels = JNIExportsGL.outputImage(ptr, 0, size);
            if (pixels == null) {
                promise.reject("E_NO_IMAGE", "The editor gave no image");
                return;
            }
            // The same byte layout that setNextDisplayedImage hands to the editor.
            Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            try {
                File file = StorageUtility.getRandomizedFile(CCCameraModule.getStoragePath(), "jpg");
                PhotoUtils.writeBitmapToDiskAsJPG("edited image", bitmap, file);
                promise.resolve(new ImageFileWithSize(file, bitmap).toWritableMap());
            } catch (IOException e) {
                CCLogger.INSTANCE.error("Failed to save the edited image", "Failed to save photo", e);
                promise.reject("E_SAVE", e);
            }
        });
    }
}
