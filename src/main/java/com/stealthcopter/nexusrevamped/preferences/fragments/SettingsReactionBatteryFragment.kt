/*
 * Shows the reaction battery settings and hides the two particle colour preferences unless
 * Reaction_Batt_Col is on, both when the screen is built and on each change of that preference.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import androidx.preference.Preference

import com.stealthcopter.nexusrevamped.R

class SettingsReactionBatteryFragment : SettingsFragment(R.xml.reaction_batt) {

    private fun showBatteryColors(pCol1: Preference?, pCol2: Preference?, show: Boolean) {
        pCol1?.isVisible = show
        pCol2?.isVisible = show
    }

    override fun onPreferencesCreated() {
        val pKeepColours = findPreference<Preference>("Reaction_Batt_Col")
        val pCol1 = findPreference<Preference>("Setting_ParticleColMax")
        val pCol2 = findPreference<Preference>("Setting_ParticleColMin")

        // Set initial visibility from the stored preference
        showBatteryColors(pCol1, pCol2, settings.prefs.getBoolean("Reaction_Batt_Col", false))

        // Visibility follows the incoming value because the new value is not stored yet; returning
        // true lets it be saved.
        pKeepColours?.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
            showBatteryColors(pCol1, pCol2, newValue as Boolean)
            true
        }
    }
}
