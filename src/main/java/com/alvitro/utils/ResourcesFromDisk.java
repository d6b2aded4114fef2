package com.alvitro.utils;

import android.content.Context;
import android.content.res.Resources;

import com.alvitro.logger.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a raw resource to disk so that its data can be accessed as a file.
 */
public class ResourcesFromDisk {
    private static final String TAG = "ResourcesFromDisk";

    /**
     * Attempts to fetch a resource as a {@link File} instance that contains the
     * data.
     *
     * The resource is written to `{app root}/files/{fileName}`.
     *
     * This function can and will fail in a wide array of ways; it's up to the
     * caller to handle these.
     *
     * @param context The current Android context.
     * @param resourceId The ID of the resource we're trying to fetch.
     * @param fileName The filename to save the resource to.
     * @return The {@link File} instance pointed at the resource on success; null otherwise.
     */
    public static File fetchResourceAsFile(final Context context, final int resourceId, final String fileName) {
        // A file already at this path is returned as is. Its contents are not compared with the
        // resource, so a changed resource does not replace a file written by an earlier call.
        CCLogger.INSTANCE.debug("[" + fileName + "] Finding file:");
        final File rootDirectory = context.getFilesDir();
        final File outputFile = new File(rootDirectory, fileName);

        if(outputFile.exists()) {
            CCLogger.INSTANCE.debug("- Found file '" + outputFile.getAbsolutePath() + "'; returning it");
            return outputFile;

        } else {
            CCLogger.INSTANCE.debug("- File not found in '" + rootDirectory + "'; will now create it");
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean success = false;

       // Only NotFoundException and IOException are caught. Any other exception propagates, but
       // only after the finally block has closed the streams and removed the partial file.
       try {
           // Attempt to write the resource file to the output file
           inputStream = context.getResources().openRawResource(resourceId);

           // The size is used only for logging. The loop below copies until end of stream and does
           // not depend on this estimate.
           int size = inputStream.available();
           CCLogger.INSTANCE.debug("- Found resource.  Size: " + size + " bytes");
           // The output file is created only after the resource has opened, so a missing resource
           // leaves nothing on disk.
           outputStream = new FileOutputStream(outputFile);

           // Copy the bytes
           int read = 0;
           // The 4 KiB buffer may be only partly filled on each read, so exactly `read` bytes are
           // written. A return of -1 marks end of stream.
           byte[] bytes = new byte[1024 * 4];
           while ((read = inputStream.read(bytes)) != -1) {
               outputStream.write(bytes, 0, read);
           }
           outputStream.flush();
           // Set only after the flush, so any exception during the copy leaves this false and the
           // finally block deletes the partial file.
           success = true;
           CCLogger.INSTANCE.debug("- Wrote file '" + outputFile.getAbsolutePath() + "'; returning it");

       } catch(Resources.NotFoundException ex) {
           CCLogger.INSTANCE.error("- Resource not found (id: " + resourceId + "), returning null", null, ex);
           success = false;

       } catch (IOException ex) {
           CCLogger.INSTANCE.error("- Error writing resource to '" + outputFile.getAbsolutePath()  + "'", null, ex);
           success = false;

       } finally {
           // Close the input stream
           if(inputStream != null) {
               try {
                   inputStream.close();
               } catch (IOException ex) {
                   CCLogger.INSTANCE.error("- Error closing input stream", null, ex);
               }
           }

           // Close the output stream
           if(outputStream != null) {
               try {
                   outputStream.close();
               } catch (IOException ex) {
                   CCLogger.INSTANCE.error("- Error closing output stream", null, ex);
               }
           }

           // If an error occurred before the file was written, try to delete the file.
           if (!success && outputFile.exists()) {
               if(outputFile.delete()) {
                   CCLogger.INSTANCE.debug("- Error encountered and file exists; successfully deleted");
               } else {
                   CCLogger.INSTANCE.error("- Error encountered and file exists; failed to delete!", null, null);
               }
           }
       }

       // If an error occurred, return null.
       if (!success) {
           return null;
       }

       return outputFile;
    }
}
