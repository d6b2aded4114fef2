// Stand-in for the PDF SDK's document annotation provider: each page's annotations in drawing order.
package com.pspdfkit.annotations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationProvider {
    private final Map<Integer, List<Annotation>> pages = new HashMap<>();
    private int nextObjectNumber = 0;

    /** Attaches the annotation and draws it above the others on its page. */
    public void addAnnotationToPage(Annotation annotation) {
        page(annotation.getPageIndex()).add(annotation);
        annotation.attach(nextObjectNumber++);
    }

    /** The page's annotations, the bottom one first. */
    public List<Annotation> getAnnotations(int pageIndex) {
        return new ArrayList<>(page(pageIndex));
    }

    public int getZIndex(Annotation annotation) {
        return page(annotation.getPageIndex()).indexOf(annotation);
    }

    public void setZIndex(Annotation annotation, int zIndex) {
        List<Annotation> page = page(annotation.getPageIndex());
        if (!page.remove(annotation)) throw new IllegalArgumentException("Annotation is not on its page.");
        page.add(zIndex, annotation);
    }

    private List<Annotation> page(int pageIndex) {
        return pages.computeIfAbsent(pageIndex, i -> new ArrayList<>());
    }
}
