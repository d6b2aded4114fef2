/*
 * Holds a sticker's key, remote URL and local image path in public, mutable fields.
 */
package com.alvitro.gl;

public class EditorResourceDefinition {

    public String stickerKey;
    public String stickerURL;
    public String imagePath;

    public EditorResourceDefinition(String key, String url, String imagePathOnDisk) {
        stickerKey = key;
        stickerURL = url;
        imagePath = imagePathOnDisk;
    }

    @Override
    public String toString() {
        String strKey = stickerKey;
        String strURL = stickerURL;
        // Prints only the key and the URL; the image path is left out, and null fields print as
        // null.
        return "Resource {" + strKey + ": \"" + strURL + "\"}";
    }
}
