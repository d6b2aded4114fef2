// Stand-in for the PDF SDK's review summary of an annotation (no member of it is used here).
package com.pspdfkit.annotations.note;

public final class AnnotationReviewSummary {
}
