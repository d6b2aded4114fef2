/*
 * Converts values between React Native bridge maps and arrays and plain Java values or editor
 * types. The getXOrNull helpers return null when a key is absent or holds another type, which lets
 * callers tell unset fields apart from set ones. styleFromReadableMap and
 * resourcesFromReadableArray build on these helpers. The array converters keep only elements of
 * the wanted type.
 */
package com.alvitro.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.alvitro.gl.EditorColor;
import com.alvitro.gl.EditorResourceDefinition;
import com.alvitro.gl.ElementStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper functions for ReadableMaps
 */
public class ReadableMapUtils {
    /**
     * Get float or null
     */
    public static Float getFloatOrNull(ReadableMap readableMap, String key) {
        // Returns null for a missing key, a JS null or any non-number. Otherwise the double is
        // narrowed to a float.
        Float returnValue = null;
        if (readableMap.hasKey(key) && readableMap.getType(key) == ReadableType.Number) {
            returnValue = (float) readableMap.getDouble(key);
        }
        return returnValue;
    }

    /**
     * Get boolean or null
     */
    public static Boolean getBoolOrNull(ReadableMap readableMap, String key) {
        // Returns null unless the key holds an actual boolean, so a JS null also yields null.
        Boolean returnBool = null;
        if (readableMap.hasKey(key) && readableMap.getType(key) == ReadableType.Boolean) {
            returnBool = readableMap.getBoolean(key);
        }
        return returnBool;
    }

    /**
     * Get boolean or false.
     * This function assumes that 'not present' or 'present but null' is safely converted to 'false'
     */
    public static boolean getBoolOrFalse(ReadableMap readableMap, String key) {
        // A missing key, a JS null or a non-boolean all collapse to false.
        Boolean returnBool = getBoolOrNull(readableMap, key);
        return (returnBool == null) ? false : returnBool.booleanValue();
    }


    /**
     * Get array as ReadableArray, or null!
     */
    public static ReadableArray getArrayOrNull(ReadableMap readableMap, String key) {
        // Returns null for a missing key or any non-array value, including a JS null.
        ReadableArray returnArray = null;
        if (readableMap.hasKey(key) && readableMap.getType(key) == ReadableType.Array) {
            returnArray = readableMap.getArray(key);
        }
        return returnArray;
    }


    /**
     * Convert JS float array to Java float array
     */
    public static float[] floatsFromReadableArray(ReadableArray readableArray) {
        // The first pass counts numbers so the result array is sized exactly. Non-number elements
        // are skipped, so positions shift: [1, "a", 2] becomes [1.0, 2.0].
        int numFloats = 0;
        for (int i = 0; i < readableArray.size(); ++i) {
            if (readableArray.getType(i) == ReadableType.Number) {
                numFloats++;
            }
        }
        float[] floatsArray = new float[numFloats];
        int floatIndex = 0;
        for (int i = 0; i < readableArray.size(); ++i) {
            if (readableArray.getType(i) == ReadableType.Number) {
                floatsArray[floatIndex++] = (float) readableArray.getDouble(i);
            }
        }
        return floatsArray;
    }

    /**
     * Convert float array to WritableArray
     */
    public static WritableArray floatsToWritableArray(float[] floatArray) {
        // Each float is widened to a double, the bridge's number type.
        WritableArray writableArray = Arguments.createArray();
        for (float v : floatArray) {
            writableArray.pushDouble(v);
        }
        return writableArray;
    }


    /**
     * Convert JS string array to Java string array
     */
    public static String[] stringsFromReadableArray(ReadableArray readableArray) {
        // Same two-pass filter as for floats: ["a", null, "b"] becomes ["a", "b"].
        int numStrings = 0;
        for (int i = 0; i < readableArray.size(); ++i) {
            if (readableArray.getType(i) == ReadableType.String) {
                numStrings++;
            }
        }
        String[] stringsArray = new String[numStrings];
        int stringIndex = 0;
        for (int i = 0; i < readableArray.size(); ++i) {
            if (readableArray.getType(i) == ReadableType.String) {
                stringsArray[stringIndex++] = readableArray.getString(i);
            }
        }
        return stringsArray;
    }

    public static WritableArray stringsToWritableArray(String[] stringArray) {
        WritableArray writableArray = Arguments.createArray();
        for (String value : stringArray) {
            writableArray.pushString(value);
        }
        return writableArray;
    }

    /**
     * Convert RGBA array to color
     */
    public static EditorColor colorFromIntArray(ReadableArray rgbaArray) {
        // With fewer than three elements, the fixed color (255, 0, 255) is returned. Only indexes
        // 0 to 2 are read, so a fourth element is ignored.
        if (rgbaArray.size() < 3) {
            return new EditorColor(255, 0, 255);
        }

        int readRed = rgbaArray.getInt(0);
        int readGreen = rgbaArray.getInt(1);
        int readBlue = rgbaArray.getInt(2);

        return new EditorColor(readRed, readGreen, readBlue);
    }

    /**
     * Parse a JSON object for style definition
     */
    public static ElementStyle styleFromReadableMap(ReadableMap readableMap) {
        // Each optional field stays null when its key is missing or mistyped. The color is
        // assigned only when a "color" array is present.
        ElementStyle newElementStyle = new ElementStyle();

        // COLOR (optional):
        ReadableArray rgbaArray = ReadableMapUtils.getArrayOrNull(readableMap, "color");
        if (rgbaArray != null) {
            newElementStyle.color = ReadableMapUtils.colorFromIntArray(rgbaArray);
        }

        // THICKNESS (optional):
        newElementStyle.thickness = ReadableMapUtils.getFloatOrNull(readableMap, "thickness");
        // HIGHLIGHTER MODE (optional):
        newElementStyle.highlighterMode = ReadableMapUtils.getBoolOrNull(readableMap, "highlighterMode");

        // CLOSE PATH (optional):
        newElementStyle.closePath = ReadableMapUtils.getBoolOrNull(readableMap, "closePath");

        // FILL PATH (optional):
        newElementStyle.fillPath = ReadableMapUtils.getBoolOrNull(readableMap, "fillPath");

        System.out.println("[DEBUG TODO] READ STYLE: " + newElementStyle);
        return newElementStyle;
    }

    /**
     * Decode a resource definition from a JSON object
     */
    public static EditorResourceDefinition resourceFromReadableMap(ReadableMap readableMap) {
        // Gives null unless both key and url are non-null, while src may be null.
        EditorResourceDefinition resourceDefinition = null;

        // 'key' and 'url' are required to fetch resource, but may be null
        String resourceKey = readableMap.getString("key");
        String resourceURL = readableMap.getString("url");
        String resourceSrc = readableMap.getString("src");
        if (resourceKey != null && resourceURL != null) {
            resourceDefinition = new EditorResourceDefinition(resourceKey, resourceURL, resourceSrc);
        }

        return resourceDefinition;
    }


    /**
     * Get a list of resource definitions from a Javascript array
     */
    public static List<EditorResourceDefinition> resourcesFromReadableArray(ReadableArray readableArray) {
        // Entries for which resourceFromReadableMap gives null are dropped, so the list can be
        // shorter than the input. Each element is read as a map.
        List<EditorResourceDefinition> resourceDefinitionList = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); ++i) {
            ReadableMap localReadMap = readableArray.getMap(i);
            EditorResourceDefinition localResourceDefinition = ReadableMapUtils.resourceFromReadableMap(localReadMap);
            if (localResourceDefinition != null) {
                resourceDefinitionList.add(localResourceDefinition);
            }
        }
        return resourceDefinitionList;
    }

}
