/*
 * Lists the uniform kinds and maps each to and from its exact constant name; fromString gives
 * UTYPE_UNKNOWN for null or any text that matches no name.
 */
package com.zalnevan.glcore

enum class UniformType {
    UTYPE_UNKNOWN,
    UTYPE_FLOAT,
    UTYPE_VEC2,
    UTYPE_VEC3,
    UTYPE_VEC4,
    UTYPE_MAT2,
    UTYPE_MAT3,
    UTYPE_MAT4,
    UTYPE_INT,
    UTYPE_IVEC2,
    UTYPE_IVEC3,
    UTYPE_IVEC4,
    UTYPE_BOOL,
    UTYPE_TIME,
    UTYPE_TEXTURE2D;

    override fun toString(): String {
        return when (this) {
            UTYPE_FLOAT -> "UTYPE_FLOAT"
            UTYPE_VEC2 -> "UTYPE_VEC2"
            UTYPE_VEC3 -> "UTYPE_VEC3"
            UTYPE_VEC4 -> "UTYPE_VEC4"
            UTYPE_MAT2 -> "UTYPE_MAT2"
            UTYPE_MAT3 -> "UTYPE_MAT3"
            UTYPE_MAT4 -> "UTYPE_MAT4"
            UTYPE_INT -> "UTYPE_INT"
            UTYPE_IVEC2 -> "UTYPE_IVEC2"
            UTYPE_IVEC3 -> "UTYPE_IVEC3"
            UTYPE_IVEC4 -> "UTYPE_IVEC4"
            UTYPE_BOOL -> "UTYPE_BOOL"
            UTYPE_TIME -> "UTYPE_TIME"
            UTYPE_TEXTURE2D -> "UTYPE_TEXTURE2D"
            else -> "UTYPE_UNKNOWN"
        }
    }

    companion object {
        fun fromString(value: String?): UniformType {
            // Matching is exact and case-sensitive: "UTYPE_INT" gives UTYPE_INT, while "utype_int"
            // or "INT" gives UTYPE_UNKNOWN.
            return values().firstOrNull { t ->
                value == t.toString()
            } ?: UTYPE_UNKNOWN
        }

    }
}
