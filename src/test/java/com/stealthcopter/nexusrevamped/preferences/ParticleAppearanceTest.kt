/*
 * Checks the particle appearance screen's live GL preview against its five seek bars. keys and
 * bars match by index, so store() and the progress lists use the same order: head, tail and glow
 * saturation, glow size, then tail length. drawn() reads the preview's last frame back and turns
 * GL arguments into the numbers the bars hold. Edits change only the preview until back is
 * pressed: undo returns to the stored values, and defaults only moves the bars.
 */
package com.stealthcopter.nexusrevamped.preferences

import android.opengl.GLSurfaceView
import android.widget.SeekBar
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.heads
import com.stealthcopter.nexusrevamped.host
import com.stealthcopter.nexusrevamped.host.ShadowGLUtils
import com.stealthcopter.nexusrevamped.lastFrame
import com.stealthcopter.nexusrevamped.open
import com.stealthcopter.nexusrevamped.openSettings
import com.stealthcopter.nexusrevamped.prefs
import com.stealthcopter.nexusrevamped.preferences.fragments.ParticleAppearanceFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsMain
import com.stealthcopter.nexusrevamped.screen
import java.nio.FloatBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParticleAppearanceTest {

    private val keys = listOf("Setting_Saturation_Head", "Setting_Saturation_Tail", "Setting_Saturation_Glow", "Setting_Glow_Size", "Setting_Tails")
    private val bars = listOf(R.id.seek_head, R.id.seek_tail, R.id.seek_glow, R.id.seek_glowsize, R.id.seek_length)

    private fun store(values: List<Int>) =
        prefs().edit().apply { keys.zip(values).forEach { (key, value) -> putInt(key, value) } }.commit()

    /** What the preview's last frame drew: head, tail and glow alpha (0-255), glow size, tail length in beams. */
    private fun drawn(view: GLSurfaceView): List<Float> {
        // The frame's heads supply the head alpha and the half width that the tail length is
        // measured in.
        val frame = view.host.lastFrame()
        val head = frame.heads()
        val colours = frame.filter { it.name == "glColorPointer" }.map { it.args[3] as FloatBuffer }
        // The background, then the first beam's head and tail.
        val tail = frame.filter { it.name == "glVertexPointer" }.map { it.args[3] as FloatBuffer }[2]
        // Each value is scaled back to bar units and rounded. A head alpha of 200/255 times 255
        // gives 200; component 19 of the second colour buffer times 4 times 255 gives 40; a
        // glScalef of 2.0 times 10 gives 20; and a tail vertex 30 half widths out gives 30.
        return listOf(
            head[0].color[3] * 255, colours[0].get(3) * 255, colours[1].get(19) * 4 * 255,
            frame.first { it.name == "glScalef" }.args[0] as Float * 10, tail.get(6) / head[0].halfWidth
        ).map { Math.round(it).toFloat() }
    }

    @Test
    fun thePreviewDrawsTheTextureAndBeamsAsGiven() {
        store(listOf(200, 100, 40, 20, 30))
        val settings = openSettings().get()
        settings.open(R.string.particle_appearance)
        val view = settings.screen.requireView().requireViewById<GLSurfaceView>(R.id.glview)

        // This lets the preview upload its texture and draw a frame before either is read.
        ShadowLooper.idleMainLooper()

        // The last uploaded bitmap is the background texture, checked at its corner pixel.
        assertEquals(0xFF37474F.toInt(), ShadowGLUtils.uploaded.last().getPixel(0, 0))
        val frame = view.host.lastFrame()
        // The preview draws three heads, coloured red, blue and green in that order.
        assertEquals(listOf(listOf(1f, 0f, 0f), listOf(0f, 0f, 1f), listOf(0f, 1f, 0f)), frame.heads().map { it.color.take(3) })
        assertEquals(listOf(200f, 100f, 40f, 20f, 30f), drawn(view))
    }

    @Test
    fun seekBarsChangeThePreviewUndoDefaultsAndBackStores() {
        store(listOf(200, 100, 40, 20, 30))
        val settings = openSettings().get()
        settings.open(R.string.particle_appearance)
        val screen = settings.screen as ParticleAppearanceFragment
        val view = screen.requireView().requireViewById<GLSurfaceView>(R.id.glview)
        val seekBars = bars.map { screen.requireView().requireViewById<SeekBar>(it) }
        assertEquals(listOf(200, 100, 40, 20, 30), seekBars.map { it.progress })

        // Setting the progress redraws the preview without storing anything, as the stored values
        // checked after defaults show.
        listOf(150, 60, 30, 15, 40).zip(seekBars).forEach { (value, bar) -> bar.progress = value }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(150f, 60f, 30f, 15f, 40f), drawn(view))
        // Each frame's background texture replaces the last one's.
        val calls = view.host.gl.calls
        assertEquals(calls.count { it.name == "glGenTextures" }, calls.count { it.name == "glDeleteTextures" })

        // Undo returns both the bars and the preview to the values stored when the screen opened.
        screen.requireView().requireViewById<android.view.View>(R.id.button_undo).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(200, 100, 40, 20, 30), seekBars.map { it.progress })
        assertEquals(listOf(200f, 100f, 40f, 20f, 30f), drawn(view))

        screen.requireView().requireViewById<android.view.View>(R.id.button_defaults).performClick()
        assertEquals(listOf(180, 90, 50, 10, 55), seekBars.map { it.progress })
        // Defaults only move the bars, to 180, 90, 50, 10 and 55. The stored values stay until
        // back writes them and returns to the main settings screen.
        assertEquals(listOf(200, 100, 40, 20, 30), keys.map { prefs().getInt(it, 0) })

        settings.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(180, 90, 50, 10, 55), keys.map { prefs().getInt(it, 0) })
        assertTrue(settings.screen is SettingsMain)
    }
}
