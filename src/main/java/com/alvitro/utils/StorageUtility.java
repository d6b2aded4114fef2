/*
 * Builds a new file path inside a given directory from the current local timestamp, sixteen random
 * letters and a caller-given suffix; it only builds the path and does not create the file.
 */
package com.alvitro.utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.RandomStringUtils;

public class StorageUtility {
    /**
     * Yields a name of the form timestamp-letters.suffix; the suffix is joined into the format
     * pattern itself, so any percent sign in it is read as a format specifier.
     */
    private static String getRandomShortName(String suffix) {
        // Attempt to generate a randomized filename.
        return String.format(
                "%s-%s." + suffix,
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()),
                RandomStringUtils.randomAlphabetic(16)
        );
    }

    public static File getRandomizedFile(File storageDirectory, String suffix) throws IOException {
        if (storageDirectory == null || !storageDirectory.exists()) {
            throw new IOException("Storage path does not exist--did you call setStoragePath?");
        }
        
        storageDirectory.mkdirs();
        return new File(storageDirectory, getRandomShortName(suffix));
    }
}
