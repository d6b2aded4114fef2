package app.annotations;

import android.graphics.Matrix;

import com.pspdfkit.annotations.Annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The annotations of one page of a document, found by where a touch lands. */
public class AnnotationProvider {
    private final com.pspdfkit.annotations.AnnotationProvider document;
    private final int pageIndex;
    private final Set<Annotation> disabled = new HashSet<>();

    public AnnotationProvider(com.pspdfkit.annotations.AnnotationProvider document, int pageIndex) {
        this.document = document;
        this.pageIndex = pageIndex;
    }

    public void setAnnotationEnabled(Annotation annotation, boolean enabled) {
        if (enabled) disabled.remove(annotation); else disabled.add(annotation);
    }

    public boolean isAnnotationEnabled(Annotation annotation) {
        return !disabled.contains(annotation);
    }

    /**
     * The annotations whose box holds the screen point (x, y).
     *
     * @param pdfToScreen  page matrix.
     * @param topmostFirst <code>true</code> for the topmost annotation first, else the bottom one.
     */
    public List<Annotation> getAnnotationsAt(float x, float y, Matrix pdfToScreen, boolean topmostFirst) {
        Matrix screenToPdf = new Matrix();
        pdfToScreen.invert(screenToPdf);
        float[] point = {x, y};
        screenToPdf.mapPoints(point);
        List<Annotation> found = new ArrayList<>();
        for (Annotation annotation : document.getAnnotations(pageIndex)) {
            if (annotation.getBoundingBox().contains(point[0], point[1])) found.add(annotation);
        }
        if (topmostFirst) Collections.reverse(found);
        return found;
    }
}
