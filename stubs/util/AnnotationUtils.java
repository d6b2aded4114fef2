// Stand-in for the PDF SDK's annotation helpers: which annotations its UI can handle.
package util;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;

public final class AnnotationUtils {
    private AnnotationUtils() {}

    public static boolean isSupported(Annotation annotation) {
        return annotation.getType() != AnnotationType.UNKNOWN;
    }
}
