/*
 * Loads photos from disk, optionally shrinks them to a maximum dimension and rotates them by their
 * EXIF orientation, writes bitmaps out as JPEG, and draws a right-aligned multi-line label in a
 * canvas's bottom-right corner. resizeWithExif chains these steps: it reads only the image bounds,
 * and if the image is too big it decodes and rotates it through getBitmapFromImageSrc, writes it
 * through writeBitmapToDiskAsJPG, then hands both files to ExifUtils.copyAttributes. drawText
 * lazily builds two static Paint objects and a line height that are kept for every later call.
 */
package com.alvitro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;

import com.alvitro.logger.CCLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * For some android-specific photo editing routines, like resizing directly to files
 */

public class PhotoUtils {

    private static final String TAG = "PhotoUtils";

    // JPG quality in [0 .. 100]
    private static final int HIGH_QUALITY = 80;

    // Used for labeling photo
    private static Paint paintTextFill;
    /**
     * Created together with the fill paint on the first drawText call; it draws the outline layer
     * under the fill.
     */
    private static Paint paintTextStroke;
    /**
     * Set only when the fill paint is first created, from that paint's font metrics; it is the
     * vertical step between stacked label lines.
     */
    private static float paintTextLineHeight;
    private static final float PAINT_TEXT_FONT_SIZE = 24f;
    private static final float PAINT_TEXT_MARGIN = 30f;
    /**
     * Reference size for the label, so text keeps the same size relative to the canvas at any
     * resolution.
     */
    private static final RectSize RECT_1000X1000 = new RectSize(1000, 1000);

    /**
     * Draws the lines bottom-up from the bottom-right corner, with the last line nearest the
     * bottom edge. It replaces the canvas matrix and leaves the canvas scaled afterwards.
     */
    public static void drawText(Canvas canvas, String[] lines) {
        if (lines == null) {
            return;
        }
        // Descent minus ascent gives the full line height, because the ascent is negative.
        if (paintTextFill == null) {
            paintTextFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTextFill.setTypeface(Typeface.MONOSPACE);
            paintTextFill.setTextSize(PAINT_TEXT_FONT_SIZE);
            paintTextFill.setColor(Color.WHITE);
            paintTextFill.setStyle(Paint.Style.FILL);
            paintTextFill.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics textMetrics = paintTextFill.getFontMetrics();
            paintTextLineHeight = textMetrics.descent - textMetrics.ascent;
        }
        if (paintTextStroke == null) {
            paintTextStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTextStroke.setTypeface(Typeface.MONOSPACE);
            paintTextStroke.setTextSize(PAINT_TEXT_FONT_SIZE);
            paintTextStroke.setColor(Color.BLACK);
            paintTextStroke.setStyle(Paint.Style.STROKE);
            paintTextStroke.setStrokeWidth(2);
            paintTextStroke.setTextAlign(Paint.Align.RIGHT);
        }
        // Render text relative to 1000x1000 scale
        float textScale = new RectSize(canvas.getWidth(), canvas.getHeight()).maxRatio(RECT_1000X1000);
        // The matrix is reset so the label scale does not compound with any earlier transform.
        // Example: a 2000x1500 canvas gives max(2.0, 1.5) = 2.0, so the 24-unit font renders 48
        // pixels tall.
        canvas.setMatrix(null);
        canvas.scale(textScale, textScale);

        // Dividing by the scale gives canvas bounds in label units. With the 2000x1500 example
        // that is 1000 by 750, so labelX = 970.
        float labelRight = (float) canvas.getWidth() / textScale;
        float labelY = (float) canvas.getHeight() / textScale;
        float labelX = labelRight - PAINT_TEXT_MARGIN;
        labelY -= PAINT_TEXT_MARGIN;
        // Starts the first line higher so that the last line's baseline lands one margin above the
        // bottom. For three lines, the start is height - 30 - 2 * lineHeight.
        labelY -= paintTextLineHeight * (lines.length - 1);
        for (String line : lines) {
            // The stroke goes first and the fill is drawn on top, leaving a black outline around
            // white text.
            canvas.drawText(line, labelX, labelY, paintTextStroke);
            canvas.drawText(line, labelX, labelY, paintTextFill);
            labelY += paintTextLineHeight;
        }
    }

    /**
     * Helper function to write BMP bitmap directly to disk as JPG
     */
    public static void writeBitmapToDiskAsJPG(
            String debugLabel, Bitmap bitmap, File destinationFile
    ) throws IOException {

        CCLogger.INSTANCE.debug("Writing '" + debugLabel + "' (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") to " + destinationFile.getPath() + "...");

        // Opening happens outside the try, so a failure to open the file propagates before any
        // stream needs closing.
        FileOutputStream fos = new FileOutputStream(destinationFile.getPath());
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, HIGH_QUALITY, bos);
            bos.flush();
        } finally {
            // Runs even if compress or flush throws, so the streams are released on failure.
            bos.close();
            fos.close();
        }

        // Reads the file size after the streams are closed, so it reports the bytes actually on
        // disk.
        CCLogger.INSTANCE.debug("...Successfully wrote " + destinationFile.length() + " bytes");
    }

    /**
     * Helper function to open, optionally scale, and optionally rotate a bitmap photo
     *
     * @param imageSrc       Full filepath to a photo on disk
     * @param maxDim         Maximum dimension, or -1 for full size
     * @return Bitmap, scaled/rotated as appropriate
     */
    public static Bitmap getBitmapFromImageSrc(String imageSrc, int maxDim
    ) throws IOException {

        if (imageSrc == null) {
            throw new IOException("No file to open: imageSrc is null!");
        }

        // decodeFile returns null when the file is missing or cannot be decoded; this is turned
        // into an IOException.
        Bitmap bitmap = BitmapFactory.decodeFile(imageSrc);
        if (bitmap == null) {
            throw new IOException("Failed reading/decoding input file");
        }

        // 1. Check size, and optionally scale:
        if (maxDim > 1) {
            // Only maxDim values above 1 scale the image, so the -1 passed by the one-argument
            // overload keeps full size.
            int inputWidth = bitmap.getWidth();
            int inputHeight = bitmap.getHeight();
            // The smaller ratio keeps both sides within maxDim. For 4000x3000 with maxDim 1000,
            // min(0.25, 0.333) = 0.25 gives 1000x750.
            float minResizeRatio = Math.min(
                    (float) maxDim / (float) inputWidth,
                    (float) maxDim / (float) inputHeight);
            // The image is only ever shrunk, never enlarged.
            if (minResizeRatio < 1.0) {
                int outputWidth = (int) ((float) inputWidth * minResizeRatio);
                int outputHeight = (int) ((float) inputHeight * minResizeRatio);
                CCLogger.INSTANCE.debug("[getBitmapFromImageSrc] Scaling " + inputWidth + "x" + inputHeight + " -> " + outputWidth + "x" + outputHeight);
                bitmap = Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, true);
            }
        }

        // 2. Check orientation
        int degreeRotate = 0;
        // If EXIF cannot be read, the error is logged and the rotation stays 0, so the bitmap is
        // still returned.
        try {
            ExifInterface exifInterface = new ExifInterface(imageSrc);
            int exifEnum = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            degreeRotate = degFromExifEnum(exifEnum);
        } catch (IOException e) {
            CCLogger.INSTANCE.error("Error checking EXIF orientation", null, e);
        }

        // Rotation happens after scaling, so the maxDim check applies to the unrotated size. A 90
        // or 270 degree turn swaps width and height.
        if (degreeRotate != 0) {
            CCLogger.INSTANCE.debug("[getBitmapFromImageSrc] Rotating by " + degreeRotate + " degrees");
            Matrix matrix = new Matrix();
            matrix.postRotate(degreeRotate);
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (IllegalArgumentException e) {
                // If rotation fails, the scaled but unrotated bitmap is returned.
                CCLogger.INSTANCE.error("Error creating bitmap", null, e);
            }
        }

        return bitmap;
    }

    /**
     * Get bitmap from a photo source, with no scaling
     */
    public static Bitmap getBitmapFromImageSrc(String imageSrc) throws IOException {
        return getBitmapFromImageSrc(imageSrc, -1);
    }


    /**
     * Resize an image only if it's too big, and copy EXIF attributes
     *
     * @return true is the image was resized/copied, false otherwise
     */
    public static boolean resizeWithExif(
            String imageSrc, File outputFile, int maxDim
    ) throws IOException {
        if (imageSrc == null) {
            throw new IOException("No file to open: imageSrc is null!");
        }

        // // (1) Just check if we need to resize, without allocating bitmap:
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile allocates no pixels and only fills outWidth and
        // outHeight. On a decode error, Android sets these to -1, which makes the method return
        // false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageSrc, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // For example, with maxDim 2000, a 4000x3000 image is resized and written, while a
        // 1500x1500 image returns false and no output file is written.
        if (imageWidth > maxDim || imageHeight > maxDim) {
            // // (2) Create bitmap
            Bitmap bitmap = getBitmapFromImageSrc(imageSrc, maxDim);

            // // (3) Save out
            writeBitmapToDiskAsJPG("resized photo", bitmap, outputFile);

            // // (4) Copy over metadata
            try {
                // A metadata copy failure is only logged, and the result stays true because the
                // JPEG is already written.
                ExifUtils.copyAttributes(new File(imageSrc), outputFile);
            } catch (IOException e) {
                CCLogger.INSTANCE.error("Error copying EXIF attributes", null, e);
            }

            // // (5) Exit success
            return true;
        }
        return false;
    }

    /**
     * Convert EXIF orientation to degrees
     */
    private static int degFromExifEnum(int exifOrientation) {
        // Only the three pure-rotation values map to degrees; undefined, normal and every other
        // orientation value yield 0.
        int degreeRotate = 0; /* Undefined and normal are the same */
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                degreeRotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degreeRotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degreeRotate = 270;
                break;
            default:
                degreeRotate = 0;
                break;
        }
        return degreeRotate;
    }
}
