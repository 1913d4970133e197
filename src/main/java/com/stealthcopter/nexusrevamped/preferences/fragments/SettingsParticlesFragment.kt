/*
 * Builds the particle appearance screen from a single-colour list, a multi-colour list, a
 * pro-restricted custom-colour entry and the speed sliders. The three foreground entries act as
 * one radio group: setOptionSelected marks the chosen entry and shows its colours, first from the
 * stored foreground and then from each list's change listener. Speed uses either one slider or a
 * min/max pair, depending on Setting_SpeedSingle, and updateSpeeds keeps the pair ordered. After
 * this method returns, the base class applies the pro restriction to CustomPartCols.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.preferences.prefrences.PreferenceIcon
import com.stealthcopter.nexusrevamped.preferences.prefrences.PreferenceListIcon
import com.stealthcopter.nexusrevamped.settings.Settings
import timber.log.Timber

class SettingsParticlesFragment : SettingsFragment(
    R.xml.particles,
    listOf("CustomPartCols")
) {

    override fun onPreferencesCreated() {
        val prefForegroundSingle: PreferenceListIcon? = findPreference("Setting_FG")
        val prefForegroundMulti: PreferenceListIcon? = findPreference("Setting_FG_MULTI")
        val prefForegroundCustom: PreferenceIcon? =
            findPreference("CustomPartCols")

        // Single
        prefForegroundSingle?.entries = Settings.Foreground.getSingle()
            .map { getString(it.title) }
            .toTypedArray()
        // Labels and values come from the same getSingle() list in the same order, so the title at
        // index i matches the value at index i, which is that foreground's id as a string.
        prefForegroundSingle?.entryValues = Settings.Foreground.getSingle()
            .map { it.id.toString() }
            .toTypedArray()

        // Multi
        prefForegroundMulti?.entries = Settings.Foreground.getMulti()
            .map { getString(it.title) }
            .toTypedArray()
        // The multi list uses the same pairing, built from getMulti().
        prefForegroundMulti?.entryValues = Settings.Foreground.getMulti()
            .map { it.id.toString() }
            .toTypedArray()

        // Particle speed stuff
        val prefSpeedSingle: Preference? = findPreference("Setting_SpeedSingle")
        val prefSpeedMin: SeekBarPreference? = findPreference("Setting_SpeedMin")
        val prefSpeedMax: SeekBarPreference? = findPreference("Setting_SpeedMax")

        // Initial visibility comes from the stored flag, which defaults to true, so the max slider
        // starts hidden when the flag was never saved.
        prefMaxSpeedVisible(
            prefSpeedMax,
            prefSpeedMin,
            this,
            settings.prefs.getBoolean("Setting_SpeedSingle", true).not()
        )

        // Listen to changes on settings displays
        prefSpeedSingle?.setOnPreferenceChangeListener { _, newValue: Any ->
            prefMaxSpeedVisible(
                prefSpeedMax,
                prefSpeedMin,
                this,
                newValue == false
            )
            true
        }

        prefSpeedMin?.setOnPreferenceChangeListener { _, newValue ->
            // Update the max as well
            if (prefSpeedMax != null) {
                // With max at 5 and min dragged to 8, updateSpeeds stores min 5 and max 8, so the
                // two sliders swap instead of crossing.
                updateSpeeds(prefSpeedMin, prefSpeedMax, newValue as Int, prefSpeedMax.value)
            }
            // updateSpeeds has stored both values; the seek bar storing newValue would undo a swap.
            prefSpeedMax == null
        }

        // This mirrors the min listener: the pair is reordered, and the raw value is accepted only
        // when there is no min slider to reorder against.
        prefSpeedMax?.setOnPreferenceChangeListener { _, newValue ->
            Timber.d("Max changed $newValue")

            // Update the min as well
            if (prefSpeedMin != null) {
                updateSpeeds(prefSpeedMin, prefSpeedMax, prefSpeedMin.value, newValue as Int)
            }
            prefSpeedMin == null
        }

        // Particle colour
        setOptionSelected(
            prefForegroundSingle,
            prefForegroundMulti,
            prefForegroundCustom,
            this,
            settings.foreground
        )

        prefForegroundSingle?.setOnPreferenceChangeListener { _, newValue: Any? ->
            val id: String = newValue as String
            // The stored value is a numeric id string, and a non-numeric id reaches fromId as
            // null.
            val fg = Settings.Foreground.fromId(id.toIntOrNull())
            setOptionSelected(
                prefForegroundSingle,
                prefForegroundMulti,
                prefForegroundCustom,
                this,
                fg
            )
            true
        }

        // Setting_FG is written here as well, so a multi-colour pick ends up under the same key
        // the single list uses, while returning true accepts the change for this list too.
        prefForegroundMulti?.setOnPreferenceChangeListener { _, newValue: Any? ->

            // Store the multi selection under the main foreground key as well
            preferenceManager.sharedPreferences
                ?.edit()
                ?.putString("Setting_FG", newValue as String)
                ?.apply()

            val id: String = newValue as String
            val fg = Settings.Foreground.fromId(id.toIntOrNull())
            setOptionSelected(
                prefForegroundSingle,
                prefForegroundMulti,
                prefForegroundCustom,
                this,
                fg
            )
            true
        }
    }

    /**
     * Shows the max slider only in range mode and gives the min slider the min-speed summary only
     * then, clearing that summary in single-speed mode.
     */
    private fun prefMaxSpeedVisible(
        prefSpeedMax: SeekBarPreference?,
        prefSpeedMin: SeekBarPreference?,
        fragment: SettingsParticlesFragment,
        show: Boolean
    ) {
        prefSpeedMax?.isVisible = show
        prefSpeedMin?.summary = if (show) fragment.getString(R.string.min_speed) else null
    }

    /**
     * In each branch, one of the three entries gets the checked radio icon and a colour swatch
     * from getColorsFromForeground, while the other two get the unchecked icon and are cleared.
     * The first group of foregrounds selects the multi list, the second group selects the single
     * list, and FG_CUSTOM selects the custom entry.
     */
    private fun setOptionSelected(
        single: PreferenceListIcon?,
        multi: PreferenceListIcon?,
        custom: PreferenceIcon?,
        settingsParticlesFragment: SettingsParticlesFragment,
        selected: Settings.Foreground
    ) {
        when (selected) {
            Settings.Foreground.FG_RAINBOW, Settings.Foreground.FG_IRIDESCENCE, Settings.Foreground.FG_REVIVED, Settings.Foreground.FG_REVAMPED, Settings.Foreground.FG_NEXUS, Settings.Foreground.FG_PURPLES, Settings.Foreground.FG_CANDY, Settings.Foreground.FG_SEPIA_TONE ->
            {
                single?.setIcon(R.drawable.radio_unchecked)
                multi?.setIcon(R.drawable.radio_checked)
                custom?.setIcon(R.drawable.radio_unchecked)
                multi?.setImageColors(settingsParticlesFragment.settings.getColorsFromForeground(selected))
                single?.clear()
                custom?.clear()
            }

            Settings.Foreground.FG_RED, Settings.Foreground.FG_YELLOW, Settings.Foreground.FG_GREEN, Settings.Foreground.FG_BLUE, Settings.Foreground.FG_WHITE, Settings.Foreground.FG_PURPLE, Settings.Foreground.FG_PINK, Settings.Foreground.FG_ROYAL_BLUE, Settings.Foreground.FG_AQUA, Settings.Foreground.FG_BLACK, Settings.Foreground.FG_CYAN, Settings.Foreground.FG_ORANGE ->
            {
                single?.setIcon(R.drawable.radio_checked)
                multi?.setIcon(R.drawable.radio_unchecked)
                custom?.setIcon(R.drawable.radio_unchecked)
                multi?.clear()
                single?.setImageColors(settingsParticlesFragment.settings.getColorsFromForeground(selected))
                custom?.clear()
            }

            Settings.Foreground.FG_CUSTOM -> {
                single?.setIcon(R.drawable.radio_unchecked)
                multi?.setIcon(R.drawable.radio_unchecked)
                custom?.setIcon(R.drawable.radio_checked)
                multi?.clear()
                single?.clear()
                custom?.setImageColors(settingsParticlesFragment.settings.getColorsFromForeground(selected))
            }
        }
    }

    /**
     * Orders the two values before storing them, so min never ends above max; equal values are
     * stored unchanged.
     */
    private fun updateSpeeds(
        prefSpeedMin: SeekBarPreference?,
        prefSpeedMax: SeekBarPreference?,
        min: Int,
        max: Int
    ) {
        val finalMin = Math.min(min, max)
        val finalMax = Math.max(min, max)

        prefSpeedMin?.value = finalMin
        prefSpeedMax?.value = finalMax
    }
}
