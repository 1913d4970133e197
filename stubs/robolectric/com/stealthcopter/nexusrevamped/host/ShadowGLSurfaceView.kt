// Stand-in for GLSurfaceView's GL thread and EGL surface, which Robolectric lacks (its real
// setRenderer starts a thread that never calls the renderer). Registered in robolectric.properties.
// Once a renderer is set, the first frame creates and sizes the surface (the size the holder
// reports, else the view's, else the display's); a frame is drawn on the main looper for each
// requestRender() and, in continuous mode, for each frame that drawFrames asks for; none while
// paused or once detached, when the GL thread has ended. Calls go to a RecordingGL10.
package com.stealthcopter.nexusrevamped.host

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import javax.microedition.khronos.egl.EGLConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

@Implements(GLSurfaceView::class)
class ShadowGLSurfaceView : ShadowSurfaceView() {

    @RealObject
    private lateinit var view: GLSurfaceView

    val gl = RecordingGL10()
    private var renderer: GLSurfaceView.Renderer? = null
    private var renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    private var paused = false
    private var surfaceSize: Pair<Int, Int>? = null
    private var surfaceReady = false

    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
        surfaceReady = false
    }

    @Implementation
    protected fun setRenderMode(renderMode: Int) {
        this.renderMode = renderMode
    }

    @Implementation
    protected fun getRenderMode() = renderMode

    @Implementation
    protected fun requestRender() {
        Handler(Looper.getMainLooper()).post { drawFrame() }
    }

    @Implementation
    protected fun onPause() {
        paused = true
    }

    @Implementation
    protected fun onResume() {
        paused = false
    }

    @Implementation
    protected fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = false
    }

    @Implementation
    protected fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceSize = width to height
        surfaceReady = false
    }

    @Implementation
    protected fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    fun drawFrames(count: Int) {
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) repeat(count) { drawFrame() }
    }

    private fun drawFrame() {
        val renderer = renderer ?: return
        if (paused || ReflectionHelpers.getField<Boolean>(view, "mDetached")) return
        if (!surfaceReady) {
            val metrics = view.resources.displayMetrics
            val (width, height) = surfaceSize
                ?: if (view.width > 0 && view.height > 0) view.width to view.height
                else metrics.widthPixels to metrics.heightPixels
            renderer.onSurfaceCreated(gl.gl, object : EGLConfig() {})
            renderer.onSurfaceChanged(gl.gl, width, height)
            surfaceReady = true
        }
        renderer.onDrawFrame(gl.gl)
    }
}
