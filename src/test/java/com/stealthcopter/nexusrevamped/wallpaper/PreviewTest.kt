/*
 * Runs the wallpaper preview in SetWallpaperActivity with native graphics and checks what its
 * renderer draws. preview() seeds settings and builds the activity. The host helpers then draw
 * frames and return each frame's particle heads or recorded GL calls. Tests cover spawn position
 * and motion per frame, spawning by tap and drag, the touch settings, and preference edits
 * reaching a running preview.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.content.SharedPreferences
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import com.stealthcopter.nexusrevamped.Head
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.SetWallpaperActivity
import com.stealthcopter.nexusrevamped.headsOfFrames
import com.stealthcopter.nexusrevamped.host
import com.stealthcopter.nexusrevamped.host.ShadowGLUtils
import com.stealthcopter.nexusrevamped.lastFrame
import com.stealthcopter.nexusrevamped.nextHeads
import com.stealthcopter.nexusrevamped.prefs
import com.stealthcopter.nexusrevamped.tap
import com.stealthcopter.nexusrevamped.touch
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewTest {

    /** Particles leave the right edge for the left, one at a time, with no tail, at 100 a frame. */
    private val oneParticleAtATime = mapOf(
        "Setting_Direction" to "3", "Setting_SpawnDensity" to 400, "Setting_Max_Particles" to 1,
        "Setting_Tails" to 0, "Setting_SpeedMin" to 100, "Setting_SpeedMax" to 100
    )

    /**
     * Ints are stored as ints and everything else as strings. The default density of 0 keeps
     * particles from spawning on their own, so only touches add them, as the zero counts in the
     * touch test show.
     */
    private fun preview(stored: Map<String, Any> = mapOf("Setting_SpawnDensity" to 0)): GLSurfaceView {
        prefs().edit().apply {
            stored.forEach { (key, value) -> if (value is Int) putInt(key, value) else putString(key, value as String) }
        }.commit()
        // setup() runs create, start and resume, so the GL view exists and has its size.
        return Robolectric.buildActivity(SetWallpaperActivity::class.java).setup().get().requireViewById(R.id.glview)
    }

    @Test
    fun particlesEnterFromTheConfiguredEdgeMoveAndLeave() {
        val view = preview(oneParticleAtATime)

        val frames = view.host.headsOfFrames(30)

        val width = view.width.toFloat()
        assertTrue(frames.all { it.size <= 1 })
        val xs = frames.filter { it.isNotEmpty() }.map { it[0].x }
        // With direction "3" a particle enters at x = width + 75 in GL units, 75 past the right
        // edge.
        assertEquals(width + 75, xs.first())
        // It is removed before x passes -width - 100, one step past the left edge.
        assertTrue(xs.min() > -width - 100)
        // Every backward step is exactly -100, the configured 100 a frame; the positive jumps are
        // respawns at the right edge.
        assertEquals(listOf(-100f), xs.zipWithNext { a, b -> b - a }.filter { it < 0 }.distinct())
        // Once off screen it is removed, and the next one enters.
        assertTrue(xs.drop(1).contains(width + 75))
    }

    /**
     * A tap spawns four particles from one grid point, and they appear on the frame after the tap.
     */
    @Test
    fun aTapAddsFourParticlesAtItsGridPointOnTheNextFrame() {
        val view = preview()
        val host = view.host
        host.drawFrames(1)

        tap(view::dispatchTouchEvent, 100f, 100f)
        // The last of the two frames holds the four heads, each already one step from the grid
        // point.
        val heads = host.headsOfFrames(2).last()

        assertEquals(4, heads.size)
        // Each moved one step its own way from the grid point where they started.
        val beam = heads[0].halfWidth
        // The average of the four heads is taken as their shared starting point.
        val x = heads.map { it.x }.average().toFloat()
        val y = heads.map { it.y }.average().toFloat()
        // The tap in GL units: x runs from -width to width, y from height down to -height.
        val tapX = 2 * (100f - view.width / 2)
        val tapY = -2 * (100f - view.height / 2)
        // Grid points are the centres of 2 * beam cells counted from the left and the top edge,
        // cut to whole units.
        fun offGrid(fromEdge: Float) = abs(fromEdge - 2 * beam * Math.round(fromEdge / (2 * beam)))
        // x - beam + width measures from the left edge to the cell's left side, and height - y -
        // beam measures from the top edge to the cell's top.
        assertTrue(offGrid(x - beam + view.width) < 1 && offGrid(view.height - y - beam) < 1)
        // The grid point lies up to three beams right of and above the tap, never left of or below
        // it.
        assertTrue(x - tapX in 0f..3 * beam && y - tapY in 0f..3 * beam)
        // Heads off the centre row share its x, and heads off the centre column share its y, so
        // the four spread out in a cross.
        assertEquals(setOf(x), heads.filter { it.y != y }.map { it.x }.toSet())
        assertEquals(setOf(y), heads.filter { it.x != x }.map { it.y }.toSet())
    }

    @Test
    fun touchesFollowTheTouchSettings() {
        val view = preview()
        val host = view.host
        host.drawFrames(1)
        // Each case changes touch settings, draws a frame, performs the touches and counts the
        // heads two frames later. Settings carry over from case to case, so each case sets only
        // what it changes.
        fun particlesAfter(settings: Map<String, Boolean>, touches: () -> Any): Int {
            // apply() updates the in-memory values at once; the frame drawn next comes before any
            // touch.
            prefs().edit().apply { settings.forEach { (key, on) -> putBoolean(key, on) } }.apply()
            host.drawFrames(1)
            touches()
            return host.headsOfFrames(2).last().size
        }
        // Down and up 51 pixels apart make a drag.
        val drag = {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f to 100f))
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100f + 51 to 100f))
        }
        // The pointer index 1 is shifted into the action's index bits with shl 8, so the second
        // finger goes down and up as pointer 1.
        val secondFinger = {
            val fingers = arrayOf(100f to 100f, 200f to 200f)
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fingers[0]))
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), *fingers))
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP or (1 shl 8), *fingers))
        }

        assertEquals(0, particlesAfter(mapOf("Setting_SpawnOnDrag" to false), drag))
        assertEquals(4, particlesAfter(mapOf("Setting_SpawnOnDrag" to true), drag))
        // With touch interaction off, even a plain tap adds nothing.
        assertEquals(0, particlesAfter(mapOf("Setting_TouchInteraction" to false)) { tap(view::dispatchTouchEvent, 100f, 100f) })
        // With multi-touch off, a second finger adds nothing.
        assertEquals(0, particlesAfter(mapOf("Setting_TouchInteraction" to true, "Setting_MutliTouchInteraction" to false), secondFinger))
        assertEquals(4, particlesAfter(mapOf("Setting_MutliTouchInteraction" to true), secondFinger))
    }

    @Test
    fun changedSettingsReachThePreviewLive() {
        val view = preview(oneParticleAtATime)
        val host = view.host
        host.drawFrames(2)
        fun change(edit: SharedPreferences.Editor.() -> Unit) = prefs().edit().apply(edit).apply()

        change { putString("Setting_FG", "3") }
        // Setting_FG "3" gives heads whose first three colour components are 1, 0, 0.
        assertEquals(listOf(1f, 0f, 0f), host.nextHeads()[0].color.take(3))

        change { putString("Setting_Direction", "6").putInt("fps", 50) }
        // nextHeads gives the first frame after the change, so its y is the spawn point. Three
        // more frames supply the steps, each exactly 50 downward.
        val ys = (host.nextHeads() + host.headsOfFrames(3).flatten()).map { it.y }
        assertEquals(view.height + 75f, ys.first())
        assertEquals(listOf(-50f), ys.zipWithNext { a, b -> b - a }.distinct())

        // Setting_BG "-2" with blue clears to (0, 0, 1, 1) and binds no texture.
        change { putString("Setting_BG", "-2").putInt("bg_color", Color.BLUE) }
        host.drawFrames(1)
        val clear = host.lastFrame().last { it.name == "glClearColor" }
        assertEquals(listOf(0f, 0f, 1f, 1f), clear.args)
        assertTrue(host.lastFrame().none { it.name == "glBindTexture" })

        change { putString("Setting_BG", "5") }
        host.drawFrames(2)
        // An image background uploads a bitmap through the GLUtils shadow, and its first pixel is
        // compared with the expected colour.
        assertEquals(0xFF1A237E.toInt(), ShadowGLUtils.uploaded.last().getPixel(0, 0))
        change { putBoolean("Setting_BG_TINT", true).putInt("bg_tint_color", Color.RED) }
        host.drawFrames(2)
        // With the tint on and red, the uploaded bitmap's first pixel is red.
        assertEquals(Color.RED, ShadowGLUtils.uploaded.last().getPixel(0, 0))

        change { putBoolean("show_fps", true) }
        val start = System.currentTimeMillis()
        // The frame counter is drawn only after some frames, so frames are drawn until a
        // glScalef(10, 10, 1) call appears. The loop fails after 3 seconds of wall time.
        while (host.lastFrame().none { it.name == "glScalef" && it.args == listOf(10f, 10f, 1f) }) {
            host.drawFrames(1)
            assertTrue(System.currentTimeMillis() - start < 3000)
        }
    }
}
