/*
 * Base for a set of back lenses that subclasses fill and update through the two abstract hooks. It
 * offers lookups by selection, public id and lowest id. It also converts the set into a React
 * Native array of id, selected and caption maps. Lookups scan the list and return the first match
 * or null.
 */
package com.alvitro.cameras.jslenses;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.alvitro.logger.CCLogger;

import java.util.ArrayList;
import java.util.Comparator;

import javax.annotation.Nullable;

public abstract class BackLensStateGeneric {
    private static final String TAG = "BackLensStateGeneric";

    /**
     * Subclasses keep this sorted by sort key, and that order is the order of getAsWritableArray
     * output.
     */
    protected final ArrayList<BackLens> lenses = new ArrayList<>();

    // ---------- State manipulation hooks ----------

    public abstract boolean setSelectedLens(String selectedCameraId, float zoomLevelForSelected);

    /**
     * Both hooks return true when any lens's selection or caption changed.
     */
    public abstract boolean setZoomLevelForSelected(float zoomLevelForSelected);

    // ---------- Public interface ----------

    public BackLens getSelectedBackLens() {
        // Returns the first selected lens in list order, or null if none is selected.
        for (BackLens lens : this.lenses) {
            if (lens.isSelected()) {
                return lens;
            }
        }
        return null;
    }

    public BackLens getBackLensFromPublicId(int publicId) {
        for (BackLens lens : this.lenses) {
            if (lens.publicId == publicId) {
                return lens;
            }
        }
        return null;
    }

    @Nullable
    public BackLens getDefaultBackLens() {
        // Picks the smallest publicId rather than the first list entry; with ids handed out in add
        // order, that is the first lens added. Returns null on an empty list.
        return this.lenses.stream().min(Comparator.comparingInt(BackLens::getPublicId)).orElse(null);
    }

    public WritableArray getAsWritableArray() {
        WritableArray arr = Arguments.createArray();
        for (BackLens lens : this.lenses) {
            WritableMap lensMap = Arguments.createMap();
            lensMap.putInt("id", lens.publicId);
            lensMap.putBoolean("selected", lens.isSelected());
            // May be null, for an unselected lens that uses a null caption.
            lensMap.putString("caption", lens.getCaption());
            arr.pushMap(lensMap);
        }
        return arr;
    }

    // ---------- Utils ----------

    public void printDebugInfo(String prefix) {
        CCLogger.INSTANCE.debug("[printDebugInfo (" + prefix + ")]");
        for (BackLens lens : this.lenses) {
            lens.printDebugInfo("  ");
        }
    }
}
