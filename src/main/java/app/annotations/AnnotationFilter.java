package app.annotations;

import com.pspdfkit.annotations.Annotation;

/** Decides which annotations a touch may select. */
public interface AnnotationFilter {
    boolean accept(Annotation annotation);
}
