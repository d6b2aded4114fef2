package app.annotations;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;

import java.util.EnumSet;
import java.util.List;

import util.AnnotationUtils;

public final class AnnotationSelector {

    public final AnnotationProvider provider;

    public AnnotationFilter filter;

    public EnumSet<AnnotationType> enabledTypes = EnumSet.allOf(AnnotationType.class);

    public AnnotationSelector(AnnotationProvider annotationProvider) {
        this.provider = annotationProvider;
    }

    public final void setFilter(AnnotationFilter filter) {
        this.filter = filter;
    }

    public final void setEnabledTypes(EnumSet<AnnotationType> enabledTypes) {
        // The set is stored, not copied, so later edits to the caller's set change selection.
        this.enabledTypes = enabledTypes;
    }

    /**
     * Returns the first annotation at the event position that passes the {@link #filter}.
     *
     * @param event       motion event.
     * @param pdfToScreen page matrix.
     * @param shouldSkip  if <code>true</code> will not check is annotation selectable or not.
     */
    public final Annotation findAnnotation(MotionEvent event, Matrix pdfToScreen,
                                           boolean shouldSkip) {
        List<Annotation> annotations = provider.getAnnotationsAt(event.getX(),
                event.getY(), pdfToScreen, true);

        // Checks run per annotation in the provider's order, so the first match wins. A null
        // filter accepts everything. Disabled annotations are skipped even when shouldSkip is
        // true.
        for (Annotation annotation : annotations) {
            if (filter == null || filter.accept(annotation)) {
                if (provider.isAnnotationEnabled(annotation)) {
                    if (shouldSkip || isSelectable(annotation)) {
                        return annotation;
                    }
                }
            }
        }

        // Also reached when nothing lies at the touch point.
        return null;
    }

    /**
     * Determines if the user can select this annotation type and if it is supported.
     *
     * @param annotation to test if selectable
     * @return true if the type is enabled and the annotation is supported and attached
     */
    public final boolean isSelectable(Annotation annotation) {

        AnnotationType type = annotation.getType();

        // All three must hold. An empty enabledTypes set makes every annotation unselectable.
        return enabledTypes.contains(type) && AnnotationUtils.isSupported(annotation)
                && annotation.isAttached();
    }
}
