/*
 * Models a single camera whose lenses are zoom presets sharing this camera id, each preset's zoom
 * serving as both default and sort key. Selecting this camera maps the requested zoom to a preset
 * and selects just that lens. Selecting any other camera id unselects every preset.
 */
package com.alvitro.cameras.jslenses;

import java.util.Collections;
import java.util.Objects;

/**
 * State for a logical camera.
 */
public class BackLensStateLogical extends BackLensStateGeneric {
    private static final String TAG = "BackLensStateLogical";

    /**
     * Ids follow add order, not zoom order; sorting does not renumber them.
     */
    private int nextPublicId = 0;
    private final String cameraId;

    public BackLensStateLogical(String cameraId) {
        this.cameraId = cameraId;
    }

    public void addZoomLevel(float rawZoomLevel) {
        // The null-caption flag is false, so unselected presets always show their default zoom.
        final BackLens lens = new BackLens(this.cameraId, rawZoomLevel, false, rawZoomLevel);
        lens.publicId = this.nextPublicId;
        this.nextPublicId++;
        this.lenses.add(lens);

        // Re-sorting after each add keeps the list in ascending zoom order.
        Collections.sort(this.lenses);
    }

    @Override
    public boolean setSelectedLens(String selectedCameraId, float rawZoomFactor) {
        boolean isThisCamera = Objects.equals(this.cameraId, selectedCameraId);
        if (isThisCamera) {
            return this.setZoomLevelForSelected(rawZoomFactor);
        } else {
            boolean somethingChanged = false;
            for (BackLens lens : this.lenses) {
                if (lens.unselect()) {
                    somethingChanged = true;
                }
            }
            return somethingChanged;
        }
    }

    @Override
    public boolean setZoomLevelForSelected(float rawZoomFactor) {
        // Find the more appropriate lens
        BackLens selectedLens = null;
        {
            // First pass: lens with the largest default zoom not above the requested zoom
            float minDefaultZoomDiff = 0f;

            // Keeps the preset with the smallest non-negative gap. For presets 0.5, 1 and 2 and a
            // request of 1.5, the gaps are 1.0 and 0.5, 2 is skipped, and preset 1 wins.
            for (BackLens lens : this.lenses) {
                if (rawZoomFactor < lens.defaultCameraZoomLevel) {
                    continue;
                }
                float defaultZoomDiff = rawZoomFactor - lens.defaultCameraZoomLevel;
                if (
                    selectedLens == null ||
                    defaultZoomDiff < minDefaultZoomDiff
                ) {
                    selectedLens = lens;
                    minDefaultZoomDiff = defaultZoomDiff;
                }
            }
        }

        // Reached when every preset exceeds the request, or when the list is empty. A request of
        // 0.3 with presets 0.5, 1 and 2 picks 0.5. On an empty list it stays null and nothing is
        // selected.
        if (selectedLens == null) {
            // Second pass: smallest lens, for zoom factors below every lens
            float minDefaultZoom = 0f;

            for (BackLens lens : this.lenses) {
                // The first lens is always taken; later ones replace it only when strictly
                // smaller, so ties keep the earliest.
                if (selectedLens != null && !(lens.defaultCameraZoomLevel < minDefaultZoom)) {
                    continue;
                }
                minDefaultZoom = lens.defaultCameraZoomLevel;
                selectedLens = lens;
            }
        }

        boolean somethingChanged = false;

        for (BackLens lens : this.lenses) {
            boolean changed;
            if (lens == selectedLens) {
                // The chosen preset's caption shows the requested zoom (1.5 gives "1.5x"), while
                // the others revert to their defaults.
                changed = lens.selectWithZoom(rawZoomFactor);
            } else {
                changed = lens.unselect();
            }
            if (changed) {
                somethingChanged = true;
            }
        }

        return somethingChanged;
    }
}
