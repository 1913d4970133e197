package com.stealthcopter.nexusrevamped.wallpaper

import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.MotionEvent
import com.stealthcopter.nexusrevamped.Head
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.SetWallpaperActivity
import com.stealthcopter.nexusrevamped.headsOfFrames
import com.stealthcopter.nexusrevamped.host
import com.stealthcopter.nexusrevamped.host.ShadowGLUtils
import com.stealthcopter.nexusrevamped.lastFrame
import com.stealthcopter.nexusrevamped.prefs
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

    private fun preview(): GLSurfaceView =
        Robolectric.buildActivity(SetWallpaperActivity::class.java).setup().get().requireViewById(R.id.glview)

    @Test
    fun particlesEnterFromTheConfiguredEdgeMoveAndLeave() {
        prefs().edit().putString("Setting_Direction", "3").putInt("Setting_SpawnDensity", 400)
            .putInt("Setting_Max_Particles", 1).putInt("Setting_Tails", 0)
            .putInt("Setting_SpeedMin", 100).putInt("Setting_SpeedMax", 100).commit()
        val view = preview()

        val frames = view.host.headsOfFrames(20)

        val width = view.width.toFloat()
        assertTrue(frames.all { it.size <= 1 })
        val xs = frames.filter { it.isNotEmpty() }.map { it[0].x }
        assertEquals(width + 75, xs.first())
        assertTrue(xs.min() > -width - 100)
        assertEquals(listOf(-100f), xs.zipWithNext { a, b -> b - a }.filter { it < 0 }.distinct())
        // Once off screen it is removed, and the next one enters.
        assertTrue(xs.drop(1).contains(width + 75))
    }
}
