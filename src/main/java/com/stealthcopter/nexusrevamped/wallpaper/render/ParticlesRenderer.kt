/*
 * Connects Particles to a GLSurfaceView: it sets fixed-function state and a projection, passes on
 * the surface size, and draws each frame. The setters turn integer settings into the fields
 * Particles reads while drawing.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class ParticlesRenderer : GLSurfaceView.Renderer {
    private val particles = Particles()

    /**
     * Turns off the culling and depth testing that onSurfaceCreated enabled, so the flat quads
     * draw whatever their winding or order.
     */
    override fun onDrawFrame(gl: GL10) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glDisable(GL10.GL_LIGHTING)
        gl.glDisable(GL10.GL_CULL_FACE)
        gl.glDisable(GL10.GL_DEPTH_TEST)
        gl.glEnable(GL10.GL_DITHER)
        gl.glClearColor(0f, 0f, 0f, 1f)
        gl.glShadeModel(GL10.GL_SMOOTH)
        particles.draw(gl)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        gl.glViewport(0, 0, width, height)
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        // The near plane is 1 and the model sits at z -2, so the visible plane spans x
        // -width..width and y -height..height. One unit is then half a pixel.
        gl.glFrustumf(-width / 2f, width / 2f, -height / 2f, height / 2f, 1f, 3f)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
        gl.glTranslatef(0f, 0f, -2f)
        // Rebuilds all the particle geometry. This has to happen before the first onDrawFrame.
        particles.onSurfaceChanged(width, height)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        gl.glDisable(GL10.GL_DITHER)
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST)
        gl.glClearColor(0f, 0f, 0f, 1f)
        gl.glEnable(GL10.GL_CULL_FACE)
        gl.glShadeModel(GL10.GL_SMOOTH)
        gl.glEnable(GL10.GL_DEPTH_TEST)
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
    }

    fun setBGBitmap(b: Bitmap?) {
        particles.setBGBitmap(b)
    }

    /**
     * The quads are resized only at the next onSurfaceChanged, but grid snapping and tail offsets
     * use the new value at once.
     */
    fun setBeamHeight(bh: Int) {
        particles.beamHeight = bh
    }

    /**
     * Maps 0..255 to an alpha of 0..1.
     */
    fun setGlow(saturation: Int) {
        particles.saturation_glow = saturation / 255f
    }

    /**
     * A value of 10 gives a scale of 1.
     */
    fun setGlowSize(glowSize: Int) {
        particles.glowsize = glowSize / 10f
    }

    fun setHead(saturation: Int) {
        particles.saturation_head = saturation / 255f
    }

    fun setLength(length: Int) {
        particles.tails = length
    }

    fun setTail(saturation: Int) {
        particles.saturation_tail = saturation / 255f
    }
}
