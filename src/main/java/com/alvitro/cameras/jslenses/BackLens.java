/*
 * Holds one selectable lens entry: a camera id, a default zoom, a sort key, and a selected flag
 * with a caption derived from a zoom level. The state classes drive it through unselect and
 * selectWithZoom. Each of these returns whether the selection or the caption changed, so callers
 * can tell whether anything visible moved. Entries order by their sort key through compareTo,
 * which the state classes rely on when they sort their lists.
 */
package com.alvitro.cameras.jslenses;

import com.alvitro.logger.CCLogger;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Objects;

public class BackLens implements Comparable<BackLens> {
    private static final String TAG = "BackLens";

    // ---------- Immutable variables ----------

    public final String cameraId;
    public final float defaultCameraZoomLevel;
    /**
     * When true, an unselected lens gets a null caption instead of one showing its default zoom.
     */
    private final boolean useNullCaptionWhenNotSelected;
    /**
     * Truncates to at most one decimal, so 2.57 becomes "2.5" and 2.0 becomes "2". With zero
     * minimum integer digits, 0.5 may render as ".5". The separator follows the default locale.
     */
    private final NumberFormat zoomFormatter;
    private final float sortOrder;

    // ---------- Mutable variables ----------

    private boolean selected = false;
    private String caption = null;

    // ---------- Public variables ----------

    public int publicId;

    // ---------- Constructors ----------

    public BackLens(String cameraId, float defaultCameraZoomLevel, boolean useNullCaptionWhenNotSelected, float sortOrder) {
        this.cameraId = cameraId;
        this.defaultCameraZoomLevel = defaultCameraZoomLevel;
        this.useNullCaptionWhenNotSelected = useNullCaptionWhenNotSelected;
        this.sortOrder = sortOrder;

        // Configure zoom formatter
        this.zoomFormatter = NumberFormat.getInstance();
        this.zoomFormatter.setMinimumFractionDigits(0);
        this.zoomFormatter.setMaximumFractionDigits(1);
        this.zoomFormatter.setMinimumIntegerDigits(0);
        this.zoomFormatter.setRoundingMode(RoundingMode.DOWN);

        // Puts the lens in its unselected state so the caption follows
        // useNullCaptionWhenNotSelected from the start; the change flag is ignored here.
        this.unselect();
    }

    // ---------- Internal state manipulation ----------

    private boolean setCaption(float zoomLevel) {
        // Rebuilds the caption from the current selected flag and the given zoom, returning true
        // only when the text differs (null-aware). Callers must set selected before calling.
        String previousCaption = this.caption;
        if (this.useNullCaptionWhenNotSelected && !this.selected) {
            this.caption = null;
        } else {
            this.caption = this.zoomFormatter.format(zoomLevel) + "x";
        }
        return !Objects.equals(previousCaption, this.caption);
    }

    /**
     * Returns true if the lens was selected or its caption changed; the caption falls back to the
     * default zoom, or to null.
     */
    protected boolean unselect() {
        boolean wasSelected = this.selected;
        this.selected = false;
        boolean captionChanged = this.setCaption(this.defaultCameraZoomLevel);

        return wasSelected || captionChanged;
    }

    /**
     * Returns true if the lens was newly selected or the caption text changed. For example, a lens
     * already selected at 2.0 asked for 2.04 keeps "2x" and returns false.
     */
    protected boolean selectWithZoom(float zoomLevel) {
        boolean wasSelected = this.selected;
        this.selected = true;
        boolean captionChanged = this.setCaption(zoomLevel);

        return !wasSelected || captionChanged;
    }

    // ---------- Utils ----------

    @Override
    public int compareTo(BackLens other) {
        // Equal sort keys compare as 0, so Collections.sort, being stable, keeps their insertion
        // order.
        return Float.compare(this.sortOrder, other.sortOrder);
    }

    public void printDebugInfo(String prefix) {
        CCLogger.INSTANCE.debug(prefix + "[BackLens " + this.publicId + "]" + (this.selected ? " <- selected" : ""));
        CCLogger.INSTANCE.debug(prefix + "- Camera ID: " + this.cameraId);
        CCLogger.INSTANCE.debug(prefix + "- Default zoom: " + this.defaultCameraZoomLevel);
        CCLogger.INSTANCE.debug(prefix + "- Caption: " + (this.caption == null ? "NULL" : this.caption));
    }

    // ---------- Accessors ----------

    public String getCaption() {
        return this.caption;
    }

    public int getPublicId() {
        return this.publicId;
    }

    public boolean isSelected() {
        return this.selected;
    }
}
