// Stand-in for the PDF SDK's annotation types (UNKNOWN: a type the SDK cannot handle).
package com.pspdfkit.annotations;

public enum AnnotationType {
    NOTE, INK, SOUND, UNKNOWN
}
