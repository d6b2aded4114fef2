package com.alvitro.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.alvitro.logger.CCLogger;

import java.io.IOException;

public class VideoUtils {
    private static final String TAG = "VideoUtils";

    /**
     * Gets the video thumbnail.
     *
     * @param file: the file to get the thumbnail from
     *
     * @return the resulting bitmap if successful; throws otherwise.
     */
    public static Bitmap createVideoThumbnail(String file) throws IOException {
        // ThumbnailUtils reports failure as null. This turns it into an exception, so callers
        // never receive a null bitmap.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file, MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            throw new IOException("Got null bitmap from ThumbnailUtils.createVideoThumbnail");
        } else {
            return bitmap;
        }
    }

    /**
     * Parses a long, returning null if the string is not a valid number.
     */
    public static Long longOrNull(String str) {
        try {
            // A missing metadata key arrives as null, and parseLong reports that as
            // NumberFormatException, so it also yields null.
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses a float, returning null if the string is not a valid number.
     */
    private static Float floatOrNull(String str) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes a long to the map as an int if it's not null; otherwise does nothing.
     *
     * @param event [in]: the event to write to
     * @param key [in]: the key (column) to write
     * @param longValue [in]: the nullable long value to write
     */
    private static void putNullableLong(WritableMap event, String key, Long longValue)  {
        // A null value leaves the key absent from the map instead of storing a null.
        if (longValue == null) return;
        // Values outside the int range keep only their low 32 bits. For example, 3,000,000,000
        // becomes -1,294,967,296.
        event.putInt(key, longValue.intValue());  // TODO: Handle int, or handle long somehow?
    }

    /**
     * Writes a float to the map as a double if it's not null; otherwise does nothing.
     *
     * @param event [in]: the event to write to
     * @param key [in]: the key (column) to write
     * @param floatValue [in]: the nullable float value to write
     */
    private static void putNullableFloat(WritableMap event, String key, Float floatValue)  {
        if (floatValue == null) return;
        event.putDouble(key, floatValue.doubleValue());
    }

    /**
     * Gets the video's metadata and returns it as a {@link WritableMap}.
     *
     * @param path The path to the video to grab metadata from.
     * @return A {@link WritableMap} containing the following keys:
     *      - file: The path to the file on disk.
     *      - mimetype: The detected mimetype of the video file
     *      - durationSeconds: The length of the video, in seconds.
     *      - encoding: The following key(s):
     *          - videoBitRate: The bitrate of the video file, in bits per second
     *          - videoWidth: The width of the video stream, in pixels
     *          - videoHeight: The height of the video stream, in pixels
     *
     * @throws IllegalArgumentException If the path is invalid
     */
    public static WritableMap getVideoMetadata(final String path) throws IllegalArgumentException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String mimetype;
        Long durationMs, videoBitRate, videoWidth, videoHeight;
        try {
            // Throws IllegalArgumentException for a path that cannot be opened, before any key is
            // read.
            retriever.setDataSource(path);
            mimetype = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            durationMs = longOrNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoBitRate = longOrNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            videoWidth = longOrNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = longOrNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            // The retriever holds a native media handle until it is released, whether or not the
            // file could be read.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        // Milliseconds to seconds, e.g. 2500 becomes 2.5f. An unparsable duration leaves
        // durationSeconds out of the map.
        Float durationSeconds = durationMs == null ? null : durationMs / 1000.0f;

        CCLogger.INSTANCE.debug("getVideoMetadata results:");
        CCLogger.INSTANCE.debug("- file: " + path);
        CCLogger.INSTANCE.debug("- mimetype: " + mimetype);
        CCLogger.INSTANCE.debug("- durationSeconds: " + durationSeconds);
        CCLogger.INSTANCE.debug("- videoBitRate: " + videoBitRate);
        CCLogger.INSTANCE.debug("- videoWidth: " + videoWidth);
        CCLogger.INSTANCE.debug("- videoHeight: " + videoHeight);

        WritableMap metadata = Arguments.createMap();
        metadata.putString("file", path);
        metadata.putString("mimetype", mimetype);
        putNullableFloat(metadata, "durationSeconds", durationSeconds);

        // Encoding parameters
        WritableMap encodingParameters = Arguments.createMap();
        putNullableLong(encodingParameters, "videoBitRate", videoBitRate);
        putNullableLong(encodingParameters, "videoWidth", videoWidth);
        putNullableLong(encodingParameters, "videoHeight", videoHeight);
        // The encoding map is always present, even when all three values are missing and it is
        // empty.
        metadata.putMap("encoding", encodingParameters);

        return metadata;
    }
}
