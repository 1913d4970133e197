/*
 * Drives the particle settings screen. Single and multi colour lists are exclusive choices that
 * share the Setting_FG key. The speed pair shows its maximum only after the single-speed row is
 * clicked, and the custom colours screen is opened directly. Here rows are told apart by pixels
 * rather than resources: the checked icon by its colour at (24, 24), and a swatch by its top left
 * pixel. The tall qualifier lets every row be laid out, so row() finds it.
 */
package com.stealthcopter.nexusrevamped.preferences

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.preference.ListPreference
import androidx.preference.SeekBarPreference
import com.stealthcopter.nexusrevamped.NexusSettingsActivity
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.click
import com.stealthcopter.nexusrevamped.open
import com.stealthcopter.nexusrevamped.openDirectly
import com.stealthcopter.nexusrevamped.openSettings
import com.stealthcopter.nexusrevamped.pickColour
import com.stealthcopter.nexusrevamped.pickFromList
import com.stealthcopter.nexusrevamped.preference
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsParticlesCustomFragment
import com.stealthcopter.nexusrevamped.prefs
import com.stealthcopter.nexusrevamped.row
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.slide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParticleSettingsTest {

    private fun openParticles(): NexusSettingsActivity = openSettings().get().apply { open(R.string.particles) }

    /** Whether each row has the checked radio icon, told apart by its colour. */
    private fun NexusSettingsActivity.checked(vararg keys: String) = keys.map {
        (preference(it).icon as BitmapDrawable).bitmap.getPixel(24, 24) == 0xFFFFB300.toInt()
    }

    /** The top left colour of a row's swatch, or null when it shows none. */
    private fun NexusSettingsActivity.swatch(key: String): Int? =
        row(key).findViewById<View>(R.id.holderView)?.takeIf { it.visibility == View.VISIBLE }
            ?.findViewById<ImageView>(R.id.imageView)?.let { (it.drawable as BitmapDrawable).bitmap.getPixel(0, 0) }

    @Test
    fun choosingSingleOrMultiColoursChecksThatRowAndShowsItsColours() {
        val settings = openParticles()
        val single = settings.preference("Setting_FG") as ListPreference
        val multi = settings.preference("Setting_FG_MULTI") as ListPreference
        // Single entries are the titles of the single colour list in order, and they must be
        // unique, so each can be picked by its label.
        assertEquals(Settings.Foreground.getSingle().map { settings.getString(it.title) }, single.entries.map { it.toString() })
        assertEquals(single.entries.size, single.entries.distinct().size)
        assertEquals(Settings.Foreground.getMulti().map { it.id.toString() }, multi.entryValues.map { it.toString() })
        // At the start only the multi row is checked, and it shows a green swatch.
        assertEquals(listOf(false, true), settings.checked("Setting_FG", "Setting_FG_MULTI"))
        assertEquals(Settings.COLOR_GREEN, settings.swatch("Setting_FG_MULTI"))

        settings.click("Setting_FG")
        // Entry 2 of the single list stores "3" in Setting_FG, checks that row with a red swatch
        // and hides the multi swatch. Entry 1 of the multi list then stores "8" in the same key
        // and turns both rows back, this time with a white swatch.
        pickFromList(2)
        assertEquals("3", prefs().getString("Setting_FG", null))
        assertEquals(listOf(true, false), settings.checked("Setting_FG", "Setting_FG_MULTI"))
        assertEquals(Settings.COLOR_RED, settings.swatch("Setting_FG"))
        assertNull(settings.swatch("Setting_FG_MULTI"))

        settings.click("Setting_FG_MULTI")
        pickFromList(1)
        assertEquals("8", prefs().getString("Setting_FG", null))
        assertEquals(listOf(false, true), settings.checked("Setting_FG", "Setting_FG_MULTI"))
        assertEquals(Settings.COLOR_WHITE, settings.swatch("Setting_FG_MULTI"))
        assertNull(settings.swatch("Setting_FG"))
    }

    @Test
    fun singleSpeedHidesTheMaximumAndAMinimumAboveItSwapsThem() {
        val settings = openParticles()
        val min = settings.preference("Setting_SpeedMin") as SeekBarPreference
        val max = settings.preference("Setting_SpeedMax") as SeekBarPreference
        // Before the click only the minimum shows, with no summary; the click reveals the maximum
        // and labels the minimum.
        assertFalse(max.isVisible)
        assertNull(min.summary)

        settings.click("Setting_SpeedSingle")
        assertTrue(max.isVisible)
        assertEquals(settings.getString(R.string.min_speed), min.summary)

        // Sliding the minimum to 50, above the maximum of 30, swaps them to 30 and 50 in the
        // preferences and in storage. Sliding the maximum to 20, below the minimum of 30, then
        // gives 20 and 30.
        settings.slide("Setting_SpeedMin", 50)
        assertEquals(30 to 50, min.value to max.value)
        assertEquals(30 to 50, prefs().getInt("Setting_SpeedMin", 0) to prefs().getInt("Setting_SpeedMax", 0))
        settings.slide("Setting_SpeedMax", 20)
        assertEquals(20 to 30, min.value to max.value)
    }

    @Test
    fun customColoursShowTheirCountAndSwitchToCustom() {
        val settings = openSettings().get()
        // The custom screen starts with four colour rows visible out of eight.
        settings.openDirectly(SettingsParticlesCustomFragment())
        fun shown() = (1..8).filter { settings.preference("particle_color$it").isVisible }
        assertEquals((1..4).toList(), shown())

        // Sliding the count to 6 shows rows 1 to 6, stores "6" as a string, and switches
        // Setting_FG to "-1".
        settings.slide("Slider_Num_Particles", 6)
        assertEquals((1..6).toList(), shown())
        assertEquals("6", prefs().getString("custom_particle_no", null))
        assertEquals("-1", prefs().getString("Setting_FG", null))

        // Setting_FG is reset to "0" first, so the colour pick alone must switch it back to "-1".
        prefs().edit().putString("Setting_FG", "0").commit()
        settings.click("particle_color2")
        pickColour(0xFF102030.toInt())
        assertEquals(0xFF102030.toInt(), prefs().getInt("particle_color2", 0))
        assertEquals("-1", prefs().getString("Setting_FG", null))
    }
}
