// Stand-in for the PDF SDK's note annotation: an annotation with an icon.
package com.pspdfkit.annotations;

import android.graphics.RectF;

public class NoteAnnotation extends Annotation {
    private final String iconName;

    public NoteAnnotation(int pageIndex, RectF boundingBox, String contents, String iconName) {
        super(AnnotationType.NOTE, pageIndex, boundingBox);
        setContents(contents);
        this.iconName = iconName;
    }

    public String getIconName() { return iconName; }
}
