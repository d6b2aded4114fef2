/*
 * A View that finds a document's outline in camera preview frames with the GeniusScan
 * DocumentDetector, passes each outline to a PerspectiveRectStream to judge how steady it is, and
 * draws the smoothed outline into an offscreen bitmap that onDraw stretches over the view.
 * setImageParams must run first: it creates the overlay bitmap and canvas and sets
 * initializedBitmaps, and until then setPreviewBytes and onDraw do nothing. When the stream
 * reports DONE, the listener's receiveResult is called and setPreviewBytes returns false.
 * singleScan runs a one-off detection on a bitmap and never touches the stream.
 */
package com.alvitro.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import com.geniusscansdk.core.DocumentDetector;
import com.geniusscansdk.core.LicenseException;
import com.geniusscansdk.core.ProcessingException;
import com.geniusscansdk.core.Quadrangle;
import com.alvitro.logger.CCLogger;
import com.alvitro.utils.PerspectiveRect;
import com.alvitro.utils.RectSize;

/*
 * For convenience, this class also handles drawing of the perspective rect onto the screen.
 */
public class GeniusScanImageProcessor extends View implements CCCameraImageProcessor {
    private static final String TAG = "GeniusScanImageProcessor";

    /**
     * May be null; notifyListeners then returns without calling anything.
     */
    protected CCCameraImageProcessor.ImageProcessorListener listener;

    // Original image size (pixels)
    protected RectSize sizeOrig;
    // Required overlay size (pixels)
    protected RectSize sizeOverlay;

    protected Bitmap bitmapOverlay;
    protected Canvas canvasOverlay;
    protected DocumentDetector documentDetector;

    protected PerspectiveRectStream pRectStream;

    /**
     * Set only by setImageParams, so it guards every use of bitmapOverlay and canvasOverlay.
     */
    protected boolean initializedBitmaps;

    protected void notifyListeners(String notifyLabel) {
        CCLogger.INSTANCE.debug("Attempting to notify listeners (" + notifyLabel + ")");
        if (listener == null) {
            return;
        }

        listener.receiveResult();
    }

    // Handlers for conversions between Geniusscan's Quadrangle class and PerspectiveRect
    public static PerspectiveRect pRectFromQuadrangle(Quadrangle quad)
    {
        // A full-image or empty quadrangle becomes an invalid rect, so callers see a single
        // "nothing found" value; quadrangleFromPRect maps an invalid rect back to a full
        // quadrangle.
        if (quad.isFullImage() || quad.isEmpty()) {
            return PerspectiveRect.makeInvalid();
        }

        PerspectiveRect pRect = new PerspectiveRect(quad.getPoints());
        pRect.fixOrdering();

        return pRect;
    }

    public static Quadrangle quadrangleFromPRect(PerspectiveRect pRect)
    {
        if (!pRect.isValid()) {
            return Quadrangle.createFullQuadrangle();
        }

        // The copy keeps fixOrdering and the swap from reordering the caller's rect.
        PerspectiveRect pRectCopy = pRect.makeCopy();
        // Swap points 2 and 3 to match the point order of the Quadrangle
        pRectCopy.fixOrdering();
        pRectCopy.swapPoints(2, 3);
        return new Quadrangle(pRectCopy.getFloatArray());
    }

    public GeniusScanImageProcessor(Context context) {
        super(context);

        pRectStream = new PerspectiveRectStream();
        listener = null;

        initializedBitmaps = false;

        this.setBackgroundColor(Color.TRANSPARENT);

        // One detector is created per view and reused for both the preview frames and singleScan.
        documentDetector = DocumentDetector.create(context);
    }

    public void setScanStatusListener(PerspectiveRectStream.StatusListener listener) {
        pRectStream.setStatusListener(listener);
    }

    public void restart() {
        pRectStream.reset();
    }

    public void setImageParams(RectSize sizeOrig, RectSize sizeOverlay) {
        this.sizeOrig = sizeOrig;
        // The threshold scales with the preview: if sizeOrig.dimMax() returns 1920, averaged rects
        // must stay within 0.03 × 1920 = 57.6 pixels to count as stable.
        pRectStream.setMaxStableDeviation(0.03f*sizeOrig.dimMax());

        this.sizeOverlay = sizeOverlay;
        // The overlay is sized to the container, not the preview; calling this again replaces the
        // bitmap and canvas.
        bitmapOverlay = Bitmap.createBitmap(this.sizeOverlay.width, this.sizeOverlay.height, Bitmap.Config.ARGB_8888);
        canvasOverlay = new Canvas(bitmapOverlay);

        initializedBitmaps = true;

        CCLogger.INSTANCE.debug("setImageParams received!");
        CCLogger.INSTANCE.debug("- Raw preview size: " + sizeOrig);
        CCLogger.INSTANCE.debug("- Container size: " + sizeOverlay);
    }

    // Run computer vision scanning operations on the bytes of the image
    // Returns false once a definitive result is obtained
    // Returns true if the scan should be tried again
    public boolean setPreviewBytes(byte[] imageData, Matrix invTransformMatrix) {
        // Before setImageParams there is nowhere to draw, so the frame is skipped and the caller
        // is told to keep trying.
        if (!initializedBitmaps) {
            return true;
        }

        boolean shouldRetry = true;

        // A null frame pushes nothing to the stream and returns true.
        if (imageData != null) {
            PerspectiveRect pRect = PerspectiveRect.makeInvalid();

            // If detection throws, pRect stays invalid and is still pushed, so a failed frame
            // counts as one entry in the stream's recent rects.
            try {
                Quadrangle geniusQuad = documentDetector.detectDocument(
						imageData,
						sizeOrig.width, sizeOrig.height,
						sizeOrig.width);
                pRect = pRectFromQuadrangle(geniusQuad);
                // Scaling by the preview size puts the rect in the same pixel units as the
                // deviation threshold set in setImageParams.
                pRect.scale(sizeOrig);
            } catch (ProcessingException e) {
                CCLogger.INSTANCE.debug("GeniusScan ProcessingException: " + e.getMessage());
            } catch (LicenseException e) {
                CCLogger.INSTANCE.debug("GeniusScan LicenseException: " + e.getMessage());
            }

            pRectStream.push(pRect);

            PerspectiveRect pRectCurrent = pRectStream.getPRect();
            ScanStability scanStatus = pRectStream.getStatus();

            // Clear the existing overlay
            bitmapOverlay.eraseColor(Color.TRANSPARENT);

            // While UNSTABLE nothing is drawn, so the overlay stays cleared; the copy is mapped
            // into overlay coordinates, leaving the stream's rect in preview coordinates.
            if (scanStatus != ScanStability.UNSTABLE) {
                PerspectiveRect pRectOverlays = pRectCurrent.makeCopy();
                pRectOverlays.transform(invTransformMatrix);
                pRectOverlays.draw(canvasOverlay, scanStatus.getColor());
            }

            // DONE is the only status that stops retries.
            if (scanStatus == ScanStability.DONE) {
                notifyListeners("Scanner changed to SCAN_STATUS_DONE");
                shouldRetry = false;
            }

            // postInvalidate can be called from a non-UI thread, unlike the invalidate used in
            // clearVisiblePreview.
            postInvalidate(); // Send request to draw the overlay
        }

        return shouldRetry;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!initializedBitmaps) {
            return;
        }

        // The whole overlay bitmap is scaled onto the whole view, so the overlay and view sizes do
        // not have to match.
        Rect src = new Rect(0,0, bitmapOverlay.getWidth(), bitmapOverlay.getHeight());
        Rect dst = new Rect(0,0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmapOverlay, src, dst, null);
    }

    // Clear the flash of preview currently being displayed on the screen following page capture
    public void clearVisiblePreview() {
        if (!initializedBitmaps) {
            CCLogger.INSTANCE.debug("Tried to clear overlay, but overlay was null!");
            return;
        }

        CCLogger.INSTANCE.debug("Cleared overlay");
        bitmapOverlay.eraseColor(Color.TRANSPARENT);
        this.invalidate();
    }

    // For single page static scan -- returns an invalid rect if no scan available
    public PerspectiveRect singleScan(Bitmap bitmap) {
        PerspectiveRect pRect = PerspectiveRect.makeInvalid();

        try {
            // This uses the Bitmap overload and scales by the bitmap's own width and height; on
            // failure the error is logged and the invalid rect is returned.
            Quadrangle geniusQuad = documentDetector.detectDocument(bitmap);
            pRect = pRectFromQuadrangle(geniusQuad);
            CCLogger.INSTANCE.debug(pRect.toString());
            pRect.scale(bitmap.getWidth(), bitmap.getHeight());
        } catch (ProcessingException e) {
            CCLogger.INSTANCE.error("GeniusScan ProcessingException", null, e);
        } catch (LicenseException e) {
            CCLogger.INSTANCE.error("GeniusScan LicenseException", null, e);
        }

        return pRect;
    }

    public void deallocate() {

    }

    public void setListener(ImageProcessorListener listener) {
        this.listener = listener;
    }
}
