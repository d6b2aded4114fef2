/*
 * Java-side declarations for a native editor library that is loaded when this class is first used.
 * Apart from newGLEditor, every method takes the long handle that newGLEditor returns.
 * GLEventStatus and GLColorAdjust are plain holders whose public fields carry data to and from
 * pollEvents, getColorAdjust and setColorAdjust.
 */
package com.alvitro.jniexports;

public class JNIExportsGL {
    static {
        // Runs once, when the class is initialized; if the library cannot be found, the
        // UnsatisfiedLinkError propagates from the first use of the class.
        System.loadLibrary("native-lib-editor");
    }

    /**
     * The returned long is the handle passed as editorHandle to every other method, including
     * deleteGLEditor.
     */
    public static native long newGLEditor();
    public static native void deleteGLEditor(long editorHandle);
    public static native void setMetrics(long editorHandle, int screenWidth, int screenHeight, float appMetricsDensity);

    public static native String saveJSON(long editorHandle);
    public static native void loadJSON(long editorHandle, String jsonString);

    //Common Inputs ...
    public static native void startSingle(long editorHandle, float startX, float startY);
    public static native void moveSingle(long editorHandle, float currentX, float currentY);
    public static native void endSingle(long editorHandle);

    public static native void deselect(long editorHandle);

    public static native void reset(long editorHandle);

    // Manipulating elements etc ...
    public static native void setSelectedText(long editorHandle, String[] inout_texts);
    /**
     * Returns a String array from the native side, to match the array that setSelectedText takes.
     */
    public static native String[] getSelectedText(long editorHandle);

    public static native void setTTFPath(long editorHandle, String ttfPath);
    public static native void setSketchModeEnabled(long editorHandle, boolean isEnabled);
    public static native void addElement(long editorHandle, String typeName, String[] params);
    public static native void addElementSticker(long editorHandle, String contentURL, String localPath);
    public static native void setActiveColor(long editorHandle, float r, float gr, float b, boolean updateSelected);
    public static native void setActiveThickness(long editorHandle, float thickness, boolean updateSelected);
    public static native void setActiveFillMode(long editorHandle, boolean fill, boolean outline, boolean solid);
    public static native void setActiveHighlighterMode(long editorHandle, boolean highlighter, boolean multiply);
    public static native void undo(long editorHandle);
    public static native void redo(long editorHandle);
    public static native boolean canUndo(long editorHandle);
    public static native boolean canRedo(long editorHandle);
    public static native void clearAll(long editorHandle);

    public static native void cropEnableAndEdit(long editorHandle);
    public static native void cropEnableAndEditWithRatio(long editorHandle, float ratioX, float ratioY);
    public static native void cropStopEditing(long editorHandle);
    public static native void cropDisableAndReset(long editorHandle);

    // PerspectiveQuad
    public static native void getPerspectiveRect(long editorHandle, float[] quad);
    public static native void startPerspectiveRectMode(long editorHandle, float[] quad);
    public static native void stopPerspectiveRectMode(long editorHandle);

    // GLEvents
    public static class GLEventStatus {
        /**
         * These public boolean fields are the whole interface with pollEvents; a new instance
         * starts with all three false.
         */
        public boolean selectionChanged;
        public boolean textButtonPressed;
        public boolean historyChanged;
    }
    public static native void pollEvents(long editorHandle, GLEventStatus eventStatus);

    public static native void rotateImage(long editorHandle);
    public static native void setIconBubbleIcons(long editorHandle, String back, String go, String undo);
    public static native void setColorBG(long editorHandle, float R, float G, float B, float alpha);
    /**
     * book_outWidthHeight is a caller-allocated int array passed alongside the returned byte
     * array, under the same fixed-length rule as the quad arrays.
     */
    public static native byte[] outputImage(long editorHandle, int original, int[] book_outWidthHeight);
    /**
     * The width and height are passed separately from the raw byte array, which carries no
     * dimensions of its own.
     */
    public static native void setDisplayedImage(long editorHandle, int width, int height, byte[] BGRAbytesToUpload);

    /**
     * These are the two-pointer counterparts of startSingle, moveSingle and endSingle, and take
     * both coordinate pairs on each call.
     */
    public static native void startDouble(long editorHandle, float startX1, float startY1, float startX2, float startY2);
    public static native void moveDouble(long editorHandle, float currentX1, float currentY1, float currentX2, float currentY2);
    public static native void endDouble(long editorHandle);

    public static native void initGL(long editorHandle);
    public static native void render(long editorHandle);

    public static native void setDisplayOrientation(long editorHandle, int orientationValues);

    // ColorAdjust

    public static class GLColorAdjust {
        /**
         * A new instance starts with all three values at 0.
         */
        public float brightness, saturation, contrast;
    };

    public static native void getColorAdjust(long editorHandle, GLColorAdjust outputInstance );
    public static native void setColorAdjust(long editorHandle, GLColorAdjust inputInstance, boolean updateSelected);
    public static native void addURLForKey(long editorHandle, String key, String url);
    public static native void setURLLocalPath(long editorHandle, String url, String localPath);
    /**
     * Returns a String array built on the native side.
     */
    public static native String[] drainRequestedURLs(long editorHandle);

    public static native boolean polylineIsSelected(long editorHandle);
}
