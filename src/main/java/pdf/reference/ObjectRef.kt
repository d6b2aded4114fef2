/*
 * Identifies a PDF object by its object number and an optional form field name. Equality and
 * hashing ignore the generation number. toString labels the object as a form element when a field
 * name is present and as an annotation otherwise.
 */
package pdf.reference

data class ObjectRef(val fieldName: String?, val objectNumber: Int, val generationNumber: Int) {
  override fun equals(other: Any?): Boolean {
    if( this === other) {
      return true
    }

    if (other !is ObjectRef) {
      return false
    }

    if(objectNumber != other.objectNumber) {
      return false
    }

    if(fieldName != other.fieldName) {
      return false
    }

    return true
  }

  // Consistent with equals: the generation number is not part of the identity.
  override fun hashCode(): Int {
    return objectNumber * 31 + (fieldName?.hashCode() ?: 0)
  }

  override fun toString(): String {
    return fieldName?.let {
      "FormElement(fieldName=$fieldName)"
    } ?: "Annotation(objectNumber=$objectNumber,generationNumber=$generationNumber)"
  }
}
