/*
 * Tests the presets screen: the built-in preset list, saving the current settings as a custom
 * theme, and listing, deleting and applying custom themes. Each test starts through openThemes,
 * and rows() reads every bound row of the screen's RecyclerView after idling. Applying a theme
 * replaces every stored setting except the upgrade bookkeeping, so results are compared with kept
 * plus the theme's values. Custom themes are files in filesDir named theme_<id>.json, with a
 * background_<id>.image beside them.
 */
package com.stealthcopter.nexusrevamped.preferences

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.stealthcopter.nexusrevamped.NexusSettingsActivity
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.open
import com.stealthcopter.nexusrevamped.openSettings
import com.stealthcopter.nexusrevamped.prefs
import com.stealthcopter.nexusrevamped.screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class ThemesTest {

    /**
     * Bookkeeping expected after any theme is applied. openThemes stores launch_count 2 and
     * starting the activity raises it to 3; the first-launch date 5 and the opt-out stay
     * unchanged.
     */
    private val kept = mapOf("launch_count" to 3L, "date_firstlaunch" to 5L, "dontshowupgradeagain" to true)

    /**
     * Only two launches and the opt-out keep the upgrade sheet from opening, so the latest dialog
     * is always the one a test opens.
     */
    private fun openThemes(): NexusSettingsActivity {
        prefs().edit().putLong("launch_count", 2).putLong("date_firstlaunch", 5)
            .putBoolean("dontshowupgradeagain", true).commit()
        return openSettings().get().apply { open(R.string.presets) }
    }

    private fun NexusSettingsActivity.rows(): List<View> {
        // Idles first so pending adapter updates are laid out. findViewHolderForAdapterPosition
        // returns null for an unbound row, and the !! then fails the test.
        ShadowLooper.idleMainLooper()
        val list = screen.requireView().requireViewById<RecyclerView>(R.id.presetRecyclerView)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.name() = requireViewById<TextView>(R.id.name).text.toString()

    /**
     * Tab 1 holds custom themes and tab 0 the built-in presets.
     */
    private fun NexusSettingsActivity.customTab() {
        screen.requireView().requireViewById<TabLayout>(R.id.presetTabs).getTabAt(1)!!.select()
    }

    /**
     * Checks the nine built-in presets' names, icons and hidden delete buttons, then applies one
     * of them.
     */
    @Test
    fun tappingAPresetWritesItsSettingsAndClosesTheSettings() {
        val settings = openThemes()
        // These values are not part of the preset. Their absence afterwards shows that applying
        // replaces the stored settings rather than merging into them.
        prefs().edit().putInt("Setting_Tails", 5).putInt("bg_color", 7).commit()
        val rows = settings.rows()

        assertEquals(
            listOf(R.string.preset_original, R.string.preset_revamped, R.string.preset_nexus_s, R.string.preset_grid_blue,
                R.string.preset_grid_green, R.string.preset_grid_red, R.string.preset_matrix, R.string.preset_purple_pixels,
                R.string.preset_retro_arcade).map { settings.getString(it) },
            rows.map { it.name() }
        )
        assertEquals(
            listOf(R.drawable.ps_nexus, R.drawable.ps_nexusrev, R.drawable.ps_nexus, R.drawable.ps_bluegrid, R.drawable.ps_greengrid,
                R.drawable.ps_redgrid, R.drawable.ps_matrix, R.drawable.ps_pixels, R.drawable.ps_retro_arcade),
            rows.map { shadowOf(it.requireViewById<android.widget.ImageView>(R.id.icon).drawable).createdFromResId }
        )
        assertTrue(rows.all { it.requireViewById<View>(R.id.deleteButton).visibility == View.INVISIBLE })

        // After this click the stored values are exactly the preset's three keys plus kept;
        // bg_color and the earlier Setting_Tails 5 are gone.
        rows[7].performClick()

        assertEquals(kept + mapOf("Setting_BG" to "1", "Setting_FG" to "17", "Setting_Tails" to 0), prefs().all)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun savingAThemeTakesANameAndKeepsTheSettingsAndBackground() {
        val settings = openThemes()
        prefs().edit().putString("Setting_FG", "3").putInt("fps", 40).putBoolean("Setting_SpeedSingle", false).commit()
        File(settings.filesDir, "background.image").writeText("picture")

        settings.screen.requireView().requireViewById<View>(R.id.saveNewThemeFAB).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.requireViewById<EditText>(R.id.renameEditText).setText("Mine")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        // single fails unless exactly one theme file was created.
        val theme = settings.filesDir.listFiles()!!.single { it.name.matches(Regex("theme_\\d+\\.json")) }
        // Gson reads JSON numbers into a raw Map as Double, so fps 40 comes back as 40.0.
        assertEquals(
            mapOf("Setting_FG" to "3", "fps" to 40.0, "Setting_SpeedSingle" to false, "name" to "Mine"),
            Gson().fromJson(theme.readText(), Map::class.java)
        )
        val id = theme.name.removePrefix("theme_").removeSuffix(".json")
        assertEquals("picture", File(settings.filesDir, "background_$id.image").readText())
        assertEquals(listOf("Mine"), settings.rows().map { it.name() })
    }

    /**
     * Starts on the empty custom tab and writes two theme files. It reloads the list by switching
     * tabs, deletes one theme and applies the other.
     */
    @Test
    fun customThemesListLoadAndDelete() {
        val settings = openThemes()
        settings.customTab()
        // With no theme files, the custom tab has one placeholder row showing the empty message,
        // with its delete button hidden.
        val empty = settings.rows().single()
        assertEquals(settings.getString(R.string.no_custom_themes_saved_yet), empty.name())
        assertEquals(View.INVISIBLE, empty.requireViewById<View>(R.id.deleteButton).visibility)

        File(settings.filesDir, "theme_1.json").writeText("""{"name":"One","fps":40.0,"Setting_FG":"3","show_fps":true}""")
        File(settings.filesDir, "background_1.image").writeText("picture")
        // theme_2 has no name, so it is listed as "unnamed".
        File(settings.filesDir, "theme_2.json").writeText("""{"fps":30.0}""")
        File(settings.filesDir, "background_2.image").writeText("picture")
        // Switching to tab 0 and back makes the list pick up the files written after the tab was
        // first shown.
        settings.customTab()
        settings.screen.requireView().requireViewById<TabLayout>(R.id.presetTabs).getTabAt(0)!!.select()
        settings.customTab()
        val rows = settings.rows().associateBy { it.name() }
        assertEquals(setOf("One", "unnamed"), rows.keys)
        assertEquals(View.VISIBLE, rows.getValue("One").requireViewById<View>(R.id.icon).visibility)

        // Delete removes both the theme file and its background image.
        rows.getValue("unnamed").requireViewById<View>(R.id.deleteButton).performClick()
        assertFalse(File(settings.filesDir, "theme_2.json").exists() || File(settings.filesDir, "background_2.image").exists())
        val left = settings.rows()
        assertEquals(listOf("One"), left.map { it.name() })

        left[0].performClick()
        // The name is stored too, and fps 40.0 from the JSON is stored as Int 40.
        assertEquals(kept + mapOf("name" to "One", "fps" to 40, "Setting_FG" to "3", "show_fps" to true), prefs().all)
        assertTrue(settings.isFinishing)
    }
}
