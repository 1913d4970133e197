/*
 * Adapts the frame-rate slider to the user's tier and device. Its maximum is 120 for pro users and
 * 60 otherwise, and the summary adds a pro note for non-pro users plus the display's refresh rate
 * truncated to a whole number, so a rate of 59.94 is shown as 59.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.view.WindowManager
import androidx.preference.SeekBarPreference
import com.stealthcopter.nexusrevamped.R

class SettingsPerformanceFragment : SettingsFragment(R.xml.performance) {

    override fun onPreferencesCreated() {
        val fpsPreference: SeekBarPreference? =
            findPreference(R.string.pref_fps)

        val windowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val refreshRate = windowManager.defaultDisplay.refreshRate

        fpsPreference?.let {
            it.max = if (settings.isProVersion) 120 else 60
            it.summary =
                (
                    getString(R.string.setting_fps_summary) + (
                        if (settings.isProVersion) "" else getString(
                            R.string.setting_fps_summary_pro
                        ))
                    ) + ". " + getString(R.string.refresh_rate_device, refreshRate.toInt())
        }
    }
}
