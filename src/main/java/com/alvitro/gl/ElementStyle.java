/*
 * Bundles optional drawing settings for a new element, where any boxed field may be null, and
 * renders them as one line of text for logging.
 */
package com.alvitro.gl;

/**
 * Represents the ideal style to be adopted by a new, drawn element
 */
public class ElementStyle {
    public EditorColor color;
    public Float thickness;
    public Boolean highlighterMode;
    public Boolean closePath;
    public Boolean fillPath;

    @Override
    public String toString() {
        String strColor = (color != null) ? color.toString() : "null";
        String strThickness = (thickness != null) ? thickness.toString() : "null";
        String strHMode = "null";
        // Each Boolean prints as yes, no or null, so an unset flag stays distinct from false; the
        // color text comes from EditorColor's own toString.
        if (highlighterMode != null) strHMode = (highlighterMode ? "yes" : "no");
        String strCPath = "null";
        if (closePath != null) strCPath = (closePath ? "yes" : "no");
        String strFPath = "null";
        if (fillPath != null) strFPath = (fillPath ? "yes" : "no");

        return "[ElementStyle] color: " + strColor + ", thickness: " + strThickness + ", highlighterMode: " + strHMode + ", closePath: " + strCPath + ", fillPath: " + strFPath;
    }
}
