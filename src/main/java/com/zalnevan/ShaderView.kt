/*
 * Draws a fragment shader over a full-view quad on a GLSurfaceView that is also its own renderer,
 * redrawing continuously. GL setup waits until both the fragment source and the uniforms props
 * have arrived, then builds the framebuffer, quad, output texture and shader on the GL thread in
 * one pass. Work scheduled from the UI thread goes into a queue that each frame drains before
 * drawing, so GL calls stay on the GL thread. A save request renders once offscreen at the
 * requested size with alternate uniform values, reads the pixels back, then writes the JPEG and
 * sends onSaveImage from the UI thread.
 */
package com.zalnevan

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.zalnevan.glcore.FBO
import com.zalnevan.glcore.Quad
import com.zalnevan.glcore.Shader
import com.zalnevan.glcore.Texture
import com.zalnevan.glcore.Uniforms
import com.zalnevan.utils.Logger
import com.zalnevan.utils.ReadableUtils
import com.zalnevan.utils.writeBitmapToDiskAsJPG
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class ShaderView(private val reactContext: ThemedReactContext, private val asMediaOverlay: Boolean) :
  GLSurfaceView(reactContext),
  GLSurfaceView.Renderer {
  /**
   * Set by initGL on the GL thread; reset in onSurfaceCreated so a new context gets fresh GL
   * objects.
   */
  private var didInitGL = false

  /**
   * Both flags must be true before onDrawFrame will run initGL.
   */
  private var didReceiveFragmentSource = false
  private var didReceiveUniforms = false

  private var shader: Shader? = null
  private var pixelRatio = 1f

  private val fbo = FBO() // used as an output target
  private val quad = Quad()
  /**
   * Starts at 1x1; each save request resizes it to the requested output size.
   */
  private val texOutput = Texture("Output", true, true, 1, 1)

  private val uniforms = Uniforms()

  // Actions queued from the UI thread, run on the GL thread before the next frame
  private val actionQueue: BlockingQueue<() -> Unit> = LinkedBlockingQueue()

  init {
    Logger.d(TAG, "Initializing view")
    pixelRatio = reactContext.resources.displayMetrics.density
    Logger.d(TAG, "Pixel ratio: $pixelRatio")

    // Init GL
    setEGLContextClientVersion(2)
    // 8 bits per RGBA channel, a 16-bit depth buffer and no stencil.
    setEGLConfigChooser(8, 8, 8, 8, 16, 0)
    // Keep the EGL context across pause; initGL runs again only for a new context.
    preserveEGLContextOnPause = true;
    if (asMediaOverlay) {
      setZOrderMediaOverlay(true)
      setZOrderOnTop(true)
    }
    holder.setFormat(PixelFormat.RGBA_8888)
    setRenderer(this)
    // Continuous mode keeps frames coming, so queued uniform work is applied on the next frame
    // without an explicit redraw request.
    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
  }

  fun setFragmentSource(srcFrag: String) {
    // Only the first source is kept; later values are ignored because the Shader is built and
    // compiled from it once.
    if (didReceiveFragmentSource) {
      return;
    }

    // Only the Shader object is made here; its GL setup waits for initGL on the GL thread.
    shader = Shader("Main", SRC_VERT, srcFrag)
    didReceiveFragmentSource = true
  }

  @Throws(IOException::class)
  fun setUniforms(value: ReadableArray) {
    // Uniforms gets a callback that queues closures, which onDrawFrame runs on the GL thread.
    uniforms.update(value) { x -> actionQueue.add(x) }
    didReceiveUniforms = true
  }

  private fun initGL() {
    if (didInitGL) {
      return
    }

    fbo.initGL()
    quad.initGL()
    texOutput.initGL()

    // Runs after the other objects exist and receives the uniforms, which is why initGL waits for
    // both props.
    shader?.initGL(uniforms)
    didInitGL = true
  }

  private fun freeGL() {
    fbo.freeGL()
    quad.freeGL()
    texOutput.freeGL()
    shader?.freeGL()
    uniforms.freeGL()
  }

  override fun onSurfaceCreated(gl: GL10, eglConfig: EGLConfig) {
    Logger.d(TAG, "onSurfaceCreated")
    // A new EGL context, as after the view is detached and attached again, holds none of the GL
    // objects made before. Their stale names are dropped while the context is still empty, and all
    // are made again on the next frame.
    if (didInitGL) {
      freeGL()
      // Hands the uniforms the queueing callback again; whatever it queues runs after the next
      // frame's initGL, since onDrawFrame initialises before draining.
      uniforms.initGL { x -> actionQueue.add(x) }
      didInitGL = false
    }
  }

  override fun onPause() {
    super.onPause()
    Logger.d(TAG, "onPause")
  }

  override fun onResume() {
    super.onResume()
    Logger.d(TAG, "onResume")
  }

  override fun onSurfaceChanged(gl: GL10, wPX: Int, hPX: Int) {
    Logger.d(TAG, "onSurfaceChanged: $wPX x $hPX")
    GLES20.glViewport(0, 0, wPX, hPX)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    Logger.d(TAG, "onSizeChanged: $oldw x $oldh -> $w x $h")
  }

  private fun render(useAlternates: Boolean) {
    // GL STATES
    // Disabled flags
    GLES20.glDisable(GLES20.GL_BLEND)
    GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    GLES20.glDepthMask(false)
    GLES20.glColorMask(true, true, true, true)

    shader?.use()
    uniforms.setValues(useAlternates)
    uniforms.bindTextures()
    quad.prepare()
    quad.draw()
    uniforms.unbindTextures()
    shader?.unuse()
  }

  override fun onDrawFrame(gl: GL10) {
    // Deferred to the first frame after both props have arrived, since GL objects can only be made
    // on this thread.
    if (didReceiveFragmentSource && didReceiveUniforms && !didInitGL) {
      initGL()
    }

    if (!didInitGL) {
      return
    }

    // Execute pending actions
    val pendingActions = ArrayList<() -> Unit>()
    // drainTo moves what is queued now into a local list; actions added while these run wait for
    // the next frame.
    actionQueue.drainTo(pendingActions)

    for (action in pendingActions) {
      action()
    }
    pendingActions.clear()

    // Normal render
    render(false)
  }

  /**
   * Expects exactly one map argument: filename, width and height are required, while flipY
   * defaults to false and quality to 0.8.
   */
  fun doSaveImage(commandArgs: ReadableArray?) {
    if (commandArgs == null || commandArgs.size() != 1) {
      Logger.e(TAG, "saveImage: Invalid arguments")
      return
    }

    if (commandArgs.getType(0) != ReadableType.Map) {
      Logger.e(TAG, "saveImage: Invalid arguments")
      return
    }

    val args = commandArgs.getMap(0)!!
    val filename = ReadableUtils.readStringAt(TAG, args, "filename") ?: return
    val fileWidth = ReadableUtils.readIntAt(TAG, args, "width") ?: return
    val fileHeight = ReadableUtils.readIntAt(TAG, args, "height") ?: return
    val flipY = ReadableUtils.readBooleanAt(TAG, args, "flipY") ?: false
    val quality = ReadableUtils.readFloatAt(TAG, args, "quality") ?: 0.8f

    // Optional param
    val uniformOverrides = ReadableUtils.readArrayAt(TAG, args, "uniforms")

    Logger.d(TAG, "Received saveImage request");

    val f = File(filename)
    // Four bytes per RGBA pixel, e.g. 512 x 256 gives 524288 bytes.
    val buffer = ByteBuffer.allocate(fileWidth * fileHeight * 4)

    // Rendering + readPixels needs to happen in the GL thread... it happens *asynchronously*
    queueEvent {
      fbo.bind()
      // The output texture, resized and attached for writing, takes this render instead of the
      // screen.
      texOutput.resize(fileWidth, fileHeight)
      texOutput.bindWrite()

      uniforms.updateAlternates(uniformOverrides)

      render(true)

      // Cleared right after the offscreen render so normal frames go back to the regular values.
      uniforms.clearAlternates()

      // Rows are read with no padding, matching the width x height x 4 buffer.
      GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1)
      GLES20.glReadPixels(0, 0, fileWidth, fileHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)

      texOutput.unbindWrite()
      // Restores the default framebuffer so the next frame draws to the screen again.
      fbo.unbind()

      // Write out the file
      // UI Thread only
      handler.post {
        val bitmap = Bitmap.createBitmap(fileWidth, fileHeight, Bitmap.Config.ARGB_8888)
        // An ARGB_8888 bitmap copies its bytes in RGBA order, the same layout glReadPixels wrote
        // with GL_RGBA.
        bitmap.copyPixelsFromBuffer(buffer)
        writeBitmapToDiskAsJPG(bitmap, f, quality, flipY)

        val event = Arguments.createMap()
        event.putString("filename", filename)
        // Sent only after the file write returns, addressed to this view's id.
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "onSaveImage", event)
      }
    }
  }

  companion object {
    val TAG: String = ShaderView::class.simpleName as String
    /**
     * Maps vertexPos from -1..1 to uv in 0..1, e.g. -1 gives 0, 0 gives 0.5 and 1 gives 1.
     */
    const val SRC_VERT = """
attribute vec2 vertexPos;

varying vec2 uv;

void main(){
  uv = 0.5 * (1.0 + vertexPos);
  gl_Position = vec4(vertexPos, 0.0, 1.0);
}
        """
  }
}
