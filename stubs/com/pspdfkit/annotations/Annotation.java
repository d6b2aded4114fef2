// Stand-in for the PDF SDK's annotation: a typed box on a page with its PDF properties.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.Date;

public class Annotation {
    private final AnnotationType type;
    private final int pageIndex;
    private final RectF boundingBox;
    private int objectNumber = -1;
    private Date createdDate;
    private int color;
    private String contents;
    private String creator;
    private String subject;

    /** @param boundingBox the annotation's box in page coordinates. */
    public Annotation(AnnotationType type, int pageIndex, RectF boundingBox) {
        this.type = type;
        this.pageIndex = pageIndex;
        this.boundingBox = new RectF(boundingBox);
    }

    /** Called by the provider that adds it to a page. */
    void attach(int objectNumber) {
        this.objectNumber = objectNumber;
        this.createdDate = new Date();
    }

    public boolean isAttached() { return objectNumber >= 0; }
    public AnnotationType getType() { return type; }
    public int getPageIndex() { return pageIndex; }
    public RectF getBoundingBox() { return new RectF(boundingBox); }
    public int getObjectNumber() { return objectNumber; }
    public Date getCreatedDate() { return createdDate; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public String getContents() { return contents; }
    public void setContents(String contents) { this.contents = contents; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
}
