package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.rarepebble.colorpicker.ColorPreference
import com.stealthcopter.nexusrevamped.NexusSettingsActivity
import com.stealthcopter.nexusrevamped.App
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.settings.Settings
import timber.log.Timber

/**
 * SettingsFragment is the base imp of PreferenceFragmentCompat which contains some common
 * preference functionality
 */
open class SettingsFragment(
    private val xmlId: Int,
    private val proFeatureKeys: List<String> = emptyList()
) : PreferenceFragmentCompat() {

    val settings: Settings = Settings()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before setPreferencesFromResource so the inflated preferences read and write this
        // file instead of the default shared preferences.
        preferenceManager.sharedPreferencesName = Const.SHARED_PREFS_NAME // File to save in
        Timber.i("Settings: " + javaClass)
        setPreferencesFromResource(xmlId, rootKey)
        // Subclass setup runs first so the pro click handler set afterwards replaces any click
        // listener the subclass put on a pro-only key.
        onPreferencesCreated()
        afterPreferencesCreated()
    }

    /**
     * Empty method for deriving classes to setup their preferences
     */
    open fun onPreferencesCreated() {

    }

    override fun onResume() {
        super.onResume()

        // Refresh the preferences when returning to the screen
        onPreferencesCreated()
        // Both steps run again on every resume, so subclass setup must be safe to repeat.
        afterPreferencesCreated()
    }

    /**
     * Sets up the preferences that were listed in the constructor to be pro only
     */
    private fun afterPreferencesCreated() {
        for (key in proFeatureKeys) {
            val pref: Preference? = findPreference(key)
            pref?.applyProRestriction(context)
        }
    }

    /**
     * Adds appropriate text, and click handler to prevent the preference from working without the pro
     * upgrade unlocking it
     */
    private fun Preference.applyProRestriction(context: Context?) {
        if (settings.isProVersion) {
            return // If pro version don't bother
        }

        // Add pro only text
        val proText = getString(R.string.pro_only)
        // The contains check stops the pro text from being added again on each resume.
        if (summary == null) {
            summary = proText
        } else if (summary != null && summary!!.contains(proText).not()) {
            summary = proText + " " + summary
        }

        // Handle attempt to click preference without pro version
        setOnPreferenceClickListener {
            if (context is NexusSettingsActivity) {
                context.upgradeDialog(false)
            }
            // Returning true marks the click as handled, so the locked preference's own action
            // never runs.
            true
        }
    }

    /**
     * Wrapper for getting prefs with string ids
     */
    fun <T : Preference?> findPreference(res: Int): T? {
        return findPreference(getString(res))
    }

    /**
     * Required to display dialog for our custom color picker
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is ColorPreference) {
            // The color picker shows its own dialog because the base fragment only knows the
            // built-in preference types.
            preference.showDialog(this, 0)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}

/**
 * Convenience function for removing a setting using string resource
 */
fun SharedPreferences.Editor.remove(res: Int): SharedPreferences.Editor {
    // The key comes from the application context, so this works without a fragment or activity.
    return remove(App.get().getString(res))
}
