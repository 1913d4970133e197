package com.stealthcopter.nexusrevamped

import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import com.stealthcopter.nexusrevamped.host.GLCall
import com.stealthcopter.nexusrevamped.host.ShadowGLSurfaceView
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

/** A particle head that NexusRenderer drew: where, in which colour (r, g, b, a) and how wide. */
data class Head(val x: Float, val y: Float, val color: List<Float>, val halfWidth: Float)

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
        val quad = rest.first { it.name == "glVertexPointer" }.args[3] as FloatBuffer
        Head(move.args[0] as Float, move.args[1] as Float, colour.args.map { it as Float }, quad.get(6))
    }

/** Draws frames until one shows particles (each edge spawns at random) and returns its heads. */
fun ShadowGLSurfaceView.nextHeads(): List<Head> =
    generateSequence { headsOfFrames(1)[0] }.take(100).first { it.isNotEmpty() }

/** Draws frames one by one and returns the heads of each. */
fun ShadowGLSurfaceView.headsOfFrames(count: Int) = List(count) {
    drawFrames(1)
    lastFrame().heads()
}

/** A touch event with one pointer for each point, their ids counting from 0. */
fun touch(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
    val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(points.size) {
        MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second }
    }
    return MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
}

fun tap(dispatch: (MotionEvent) -> Unit, x: Float, y: Float) {
    dispatch(touch(MotionEvent.ACTION_DOWN, x to y))
    dispatch(touch(MotionEvent.ACTION_UP, x to y))
}
