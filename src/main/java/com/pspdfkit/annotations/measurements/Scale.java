package com.pspdfkit.annotations.measurements;

/** A length on the document that stands for a real length, e.g. 1 cm for 2 m. */
public record Scale(float documentValue, String documentUnit, float realValue, String realUnit) {
}
