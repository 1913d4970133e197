/*
 * Configures the screen for up to eight user-chosen particle colours. The stored particle count
 * decides how many colour entries are visible. Changing the count slider rewrites that count,
 * reshows the entries and switches the foreground setting to the custom palette, and editing any
 * colour also switches to custom. The base class calls onPreferencesCreated on create and on every
 * resume, so the count is reread and the listeners are set again each time.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.settings.Settings

class SettingsParticlesCustomFragment : SettingsFragment(R.xml.particles_custom) {

    override fun onPreferencesCreated() {
        val particleNumPref: SeekBarPreference? =
            findPreference("Slider_Num_Particles")

        val colorPrefs = listOf<Preference?>(
            findPreference(R.string.pref_particle_color1),
            findPreference(R.string.pref_particle_color2),
            findPreference(R.string.pref_particle_color3),
            findPreference(R.string.pref_particle_color4),
            findPreference(R.string.pref_particle_color5),
            findPreference(R.string.pref_particle_color6),
            findPreference(R.string.pref_particle_color7),
            findPreference(R.string.pref_particle_color8)
        )

        // Entries are numbered from 1 for display, so the third entry in the list shows colour 3.
        colorPrefs.forEachIndexed { index, colorPref ->
            colorPref?.title = getString(R.string.setting_particle_color, index + 1)
            colorPref?.summary = getString(R.string.setting_particle_color_summary, index + 1)
        }

        // Get number particles
        val defaultNum = 4
        val numStr: String =
            settings.getString(R.string.prefs_custom_particles_no, defaultNum.toString())!!

        // Show only as many colour prefs as there are particles
        disableParticlePrefs(this, colorPrefs, numStr.toInt())

        // Update particle numbers on preference changes
        particleNumPref?.value = numStr.toInt()
        // The slider reports its new value as an Int, and returning true accepts the change.
        particleNumPref?.setOnPreferenceChangeListener { _, newValue: Any ->
            disableParticlePrefs(
                this,
                colorPrefs,
                newValue as Int
            )
            setForegroundCustom()
            true
        }

        // Swap this particle set to custom colors
        val onChange = Preference.OnPreferenceChangeListener { _, _: Any? ->
            setForegroundCustom()
            true
        }

        colorPrefs.forEach {
            it?.onPreferenceChangeListener = onChange
        }
    }

    /**
     * Writes the count back as a string under prefs_custom_particles_no and shows only the entries
     * whose index is below it; with 3, entries 0 to 2 stay visible and 3 to 7 are hidden.
     */
    private fun disableParticlePrefs(
        fragment: SettingsParticlesCustomFragment,
        colorPrefs: List<Preference?>,
        newValue: Int
    ) {
        // Set number of particles
        fragment.settings.prefs.edit()
            .putString(fragment.getString(R.string.prefs_custom_particles_no), newValue.toString())
            .apply()

        // Show the custom particles we are interested in, all others will be hidden
        colorPrefs.forEachIndexed { index: Int, colorPref: Preference? ->
            colorPref?.isVisible = index < newValue
        }
    }

    /**
     * Writes the string form of FG_CUSTOM under Setting_FG through the preference manager's store,
     * which the base class pointed at Const.SHARED_PREFS_NAME.
     */
    private fun setForegroundCustom() {
        preferenceManager.sharedPreferences
            ?.edit()
            ?.putString("Setting_FG", Settings.Foreground.FG_CUSTOM.toString())
            ?.apply()
    }
}
