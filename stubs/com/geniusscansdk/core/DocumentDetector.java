// Stand-in for the GeniusScan SDK (not served): a licensed detector; no licence key is set, so every detection is refused.
package com.geniusscansdk.core;

import android.content.Context;
import android.graphics.Bitmap;

public class DocumentDetector {
    private DocumentDetector() {}

    public static DocumentDetector create(Context context) {
        return new DocumentDetector();
    }

    public Quadrangle detectDocument(byte[] nv21, int width, int height, int rowStride)
            throws ProcessingException, LicenseException {
        throw new LicenseException("No licence key has been set");
    }

    public Quadrangle detectDocument(Bitmap bitmap) throws ProcessingException, LicenseException {
        throw new LicenseException("No licence key has been set");
    }
}
