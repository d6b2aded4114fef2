package com.alvitro.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.alvitro.utils.PerspectiveRect;
import com.alvitro.utils.RectSize;

// Receives camera preview images and reports scan results
public interface CCCameraImageProcessor {
    /**
     * Fired once a scan reaches its final result; carries no data.
     */
    public interface ImageProcessorListener {
        void receiveResult();
    }

    void setListener(ImageProcessorListener listener);

    void restart();
    // Set parameters for input/output
    void setImageParams(RectSize sizeOrig, RectSize sizeOverlay);

    /**
     * Returns true while the caller should keep sending frames, and false once a final result is
     * reached and further frames are not needed.
     */
    boolean setPreviewBytes(byte[] imageData, Matrix invTransformMatrix);

    void deallocate();

    // Clear the preview from the screen
    void clearVisiblePreview();

    // For single page static scan -- returns an invalid rect if no scan available
    PerspectiveRect singleScan(Bitmap bitmap);
}
