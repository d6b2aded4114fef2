package com.zalnevan.glcore

import android.opengl.GLES20
import com.zalnevan.utils.Logger
import java.nio.FloatBuffer
import java.nio.ShortBuffer

class Quad {
    companion object {
        val TAG = "Quad"

        const val BYTES_PER_SHORT = 2
        const val BYTES_PER_FLOAT = 4
    }

    private var indexBufID: Int = 0
    private var coordBufID: Int = 0

    fun initGL() {
        val arr = IntArray(2)
        GLES20.glGenBuffers(2, arr, 0)
        indexBufID = arr[0]
        coordBufID = arr[1]

        // Build triangle indices (draws 2 tris to view one quad)
        val qIndices = shortArrayOf(0, 1, 2, 0, 2, 3)

        // Fill array, bind buffer and store on GPU
        val qArray = ShortBuffer.wrap(qIndices)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufID)
        // The size is in bytes: 6 indices × 2 bytes = 12.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, qIndices.size * BYTES_PER_SHORT, qArray, GLES20.GL_STATIC_DRAW)

        // Build 2D Vertex coordinates
        val qCoords = floatArrayOf(
            -1.0f, -1.0f,   // 1 Bottom left
            1.0f, -1.0f,    // 2 Bottom right
            1.0f, 1.0f,     // 3 Top right
            -1.0f, 1.0f     // 4 Top left
        )

        // Fill array, bind buffer and store on GPU
        val vArray = FloatBuffer.wrap(qCoords)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, coordBufID)
        // 8 floats × 4 bytes = 32 bytes, holding 4 corners of 2 components each.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, qCoords.size * BYTES_PER_FLOAT, vArray, GLES20.GL_STATIC_DRAW)

        Logger.d(TAG, "Initialized")
    }

    fun prepare() {
        // Bind buffer, and set attribute pointer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, coordBufID)
        // Attribute index 0 is fixed here, so the shader's position input must sit at location 0.
        // Each vertex is 2 tightly packed floats (stride 0) starting at offset 0. Call this before
        // draw.
        GLES20.glVertexAttribPointer(
            0, 2, GLES20.GL_FLOAT, false,
            0, 0
        )
    }

    fun draw() {
        // Bind index and draw with it
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufID)
        // The 6 indices match qIndices. GL_UNSIGNED_SHORT matches the short array uploaded in
        // initGL.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, 3 * 2,
            GLES20.GL_UNSIGNED_SHORT, 0
        )
    }

    fun freeGL() {
        GLES20.glDeleteBuffers(2, intArrayOf(indexBufID, coordBufID), 0)
        indexBufID = 0
        coordBufID = 0

        Logger.d(TAG, "Deleted")
    }
}
