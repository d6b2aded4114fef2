package com.zalnevan.glcore

import android.opengl.GLES20
import com.zalnevan.utils.Logger

/**
 * One GL program made from a vertex and a fragment source. The vertex position attribute is bound
 * to location 0, where Quad points its coordinates.
 */
class Shader(private val name: String, private val vertexSource: String, private val fragmentSource: String) {
    companion object {
        val TAG = "Shader"
        const val ATTRIB_VERTEX_POS = "vertexPos"
    }

    private var progID: Int = 0

    /**
     * Compiles and links the program, then has the uniforms look up their locations in it. On a
     * failed compile or link the error is logged and the program stays 0.
     */
    fun initGL(uniforms: Uniforms) {
        val vertID = compile(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragID = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        if (vertID == 0 || fragID == 0) {
            GLES20.glDeleteShader(vertID)
            GLES20.glDeleteShader(fragID)
            return
        }

        val prog = GLES20.glCreateProgram()
        GLES20.glAttachShader(prog, vertID)
        GLES20.glAttachShader(prog, fragID)
        GLES20.glBindAttribLocation(prog, 0, ATTRIB_VERTEX_POS)
        GLES20.glLinkProgram(prog)
        // The linked program keeps what it needs; the shader objects are no longer used.
        GLES20.glDeleteShader(vertID)
        GLES20.glDeleteShader(fragID)

        val status = IntArray(1)
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Logger.e("$TAG ($name)", "Link failed: ${GLES20.glGetProgramInfoLog(prog)}")
            GLES20.glDeleteProgram(prog)
            return
        }
        progID = prog
        uniforms.getUniformLocations(progID)

        Logger.d("$TAG ($name)", "Initialized")
    }

    private fun compile(type: Int, source: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, source)
        GLES20.glCompileShader(id)

        val status = IntArray(1)
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Logger.e("$TAG ($name)", "Compile failed: ${GLES20.glGetShaderInfoLog(id)}")
            GLES20.glDeleteShader(id)
            return 0
        }
        return id
    }

    fun use() {
        GLES20.glUseProgram(progID)
        GLES20.glEnableVertexAttribArray(0)
    }

    fun unuse() {
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glUseProgram(0)
    }

    fun freeGL() {
        GLES20.glDeleteProgram(progID)
        progID = 0

        Logger.d("$TAG ($name)", "Deleted")
    }
}
