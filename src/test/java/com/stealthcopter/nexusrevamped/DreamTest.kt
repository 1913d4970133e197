/*
 * Attaches the daydream service to a window as the system would. Through the GLSurfaceView's
 * shadow host, it then checks that the renderer draws textured frames, that a tap picks up a
 * colour setting changed after start, and that removing the window stops all drawing.
 */
package com.stealthcopter.nexusrevamped

import android.opengl.GLSurfaceView
import android.view.WindowManager
import com.android.internal.policy.PhoneWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DreamTest {

    @Test
    fun attachedTheDaydreamRunsTheRendererWithTheSettingsAndTakesTaps() {
        prefs().edit().putInt("Setting_SpawnDensity", 0).commit()
        val dream = Robolectric.setupService(MyDreamService::class.java)
        // The system gives a dream its window and shows it.
        val window = PhoneWindow(dream).apply {
            callback = dream
            setWindowManager(dream.getSystemService(WindowManager::class.java), null, null)
        }
        // This is set by reflection so that the dream's own window lookups, such as findViewById,
        // use this window.
        ReflectionHelpers.setField(dream, "mWindow", window)
        window.windowManager.addView(window.decorView, window.attributes)
        ShadowLooper.idleMainLooper()

        val view = dream.findViewById<GLSurfaceView>(R.id.glview)!!
        assertTrue(dream.isInteractive && dream.isFullscreen)
        view.host.drawFrames(1)
        assertTrue(view.host.lastFrame().any { it.name == "glBindTexture" })

        prefs().edit().putString("Setting_FG", "3").apply()
        // The tap comes after the Setting_FG change, and the second of the next two frames shows
        // it: four heads, each red.
        tap(dream::dispatchTouchEvent, 100f, 100f)
        val heads = view.host.headsOfFrames(2).last()
        assertEquals(4, heads.size)
        assertTrue(heads.all { it.color.take(3) == listOf(1f, 0f, 0f) })

        window.windowManager.removeView(window.decorView)
        ShadowLooper.idleMainLooper()
        // The GL call count is taken after the window is removed, so two more frame requests
        // adding no calls shows that the detached dream draws nothing.
        val drawn = view.host.gl.calls.size
        view.host.drawFrames(2)
        assertEquals(drawn, view.host.gl.calls.size)
    }
}
