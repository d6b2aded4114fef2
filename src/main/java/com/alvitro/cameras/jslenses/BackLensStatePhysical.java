/*
 * Models a set of separate cameras, one caller-built BackLens per camera id. Selection matches
 * lenses by camera id, and zoom updates touch only the selected lens.
 */
package com.alvitro.cameras.jslenses;

import java.util.Collections;
import java.util.Objects;

/**
 * State for a physical camera.
 */
public class BackLensStatePhysical extends BackLensStateGeneric {
    private static final String TAG = "BackLensStatePhysical";

    private int nextPublicId = 0;

    /**
     * Overwrites any publicId with the add-order index, then re-sorts by each lens's own sort key.
     */
    public void addLens(BackLens lens) {
        lens.publicId = this.nextPublicId;
        this.nextPublicId++;

        this.lenses.add(lens);

        Collections.sort(this.lenses);
    }

    @Override
    public boolean setSelectedLens(String selectedCameraId, float zoomLevelForSelected) {
        boolean somethingChanged = false;
        for (BackLens lens : this.lenses) {
            boolean changed;
            // Every lens whose id matches is selected, so duplicate ids would all end up selected.
            if (Objects.equals(lens.cameraId, selectedCameraId)) {
                changed = lens.selectWithZoom(zoomLevelForSelected);
            } else {
                changed = lens.unselect();
            }
            if (changed) {
                somethingChanged = true;
            }
        }
        return somethingChanged;
    }

    @Override
    public boolean setZoomLevelForSelected(float zoomLevelForSelected) {
        for (BackLens lens : this.lenses) {
            if (!lens.isSelected()) {
                continue;
            }

            // Only the first selected lens is updated; the method returns false when none is
            // selected.
            return lens.selectWithZoom(zoomLevelForSelected);
        }

        return false;
    }
}
