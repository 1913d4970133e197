package com.stealthcopter.nexusrevamped

import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import com.stealthcopter.nexusrevamped.host.GLCall
import com.stealthcopter.nexusrevamped.host.ShadowGLSurfaceView
import javax.microedition.khronos.opengles.GL10
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

/** A particle head that NexusRenderer drew: where, and in which colour (r, g, b, a). */
data class Head(val x: Float, val y: Float, val color: List<Float>)

val GLSurfaceView.host: ShadowGLSurfaceView get() = Shadow.extract(this)

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(Const.SHARED_PREFS_NAME, 0)

/** The calls of the last frame that NexusRenderer drew: each begins by clearing the screen. */
fun ShadowGLSurfaceView.lastFrame(): List<GLCall> =
    gl.calls.subList(gl.calls.indexOfLast { it.name == "glClear" }, gl.calls.size)

/** Each head is drawn with normal alpha blending, then moved to its place and coloured. */
fun List<GLCall>.heads(): List<Head> = indices
    .filter { this[it].name == "glBlendFunc" && this[it].args[1] == GL10.GL_ONE_MINUS_SRC_ALPHA }
    .map { i ->
        val rest = subList(i, size)
        val move = rest.first { it.name == "glTranslatef" }
        val colour = rest.first { it.name == "glColor4f" }
        Head(move.args[0] as Float, move.args[1] as Float, colour.args.map { it as Float })
    }

/** Draws frames one by one and returns the heads of each. */
fun ShadowGLSurfaceView.headsOfFrames(count: Int) = List(count) {
    drawFrames(1)
    lastFrame().heads()
}
