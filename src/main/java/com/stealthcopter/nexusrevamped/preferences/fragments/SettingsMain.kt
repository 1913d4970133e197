/*
 * Sets up the top-level settings screen from R.xml.settings each time it is created or resumed.
 * The store upgrade entry gets the store icon and store name and opens the store page of the pro
 * package, and the whole upgrade category is hidden for pro users. The reset entry opens a yes/no
 * dialog whose yes button wipes all settings and files and then closes the activity.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.DialogInterface
import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.Preference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.launchAppStore

class SettingsMain : SettingsFragment(R.xml.settings) {

    override fun onPreferencesCreated() {
        val preferenceUpgradeMarket: Preference? = findPreference("Market_Upgrade")
        val upgradePref: Preference? = findPreference("UpgradeCategory")

        preferenceUpgradeMarket?.icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_app_store)
        upgradePref?.title = Const.appStoreName
        preferenceUpgradeMarket?.summary =
            getString(R.string.settings_upgrade_market_summary, Const.appStoreName)

        preferenceUpgradeMarket?.setOnPreferenceClickListener {
            launchAppStore(requireActivity(), Const.PACKAGE_ID_PRO)
            // Returning false leaves the click unconsumed, so the preference can still run its
            // default click handling after the store is launched.
            false
        }

        // Hide upgrade buttons if pro version
        if (settings.isProVersion) {
            val upgradePref: Preference? =
                findPreference("UpgradeCategory")
            upgradePref?.isVisible = false
        }

        // Reset button monitoring
        val resetPreference: Preference? = findPreference("Settings_Reset")
            resetPreference?.setOnPreferenceClickListener {
                showClearDialog()
                false
            }
    }

    private fun showClearDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.reset)
        builder.setMessage(R.string.reset_summary)
        builder.setNegativeButton(R.string.no) { _: DialogInterface?, _: Int -> }
        builder.setPositiveButton(
            R.string.yes
        ) { _: DialogInterface?, _: Int ->
            settings.clearAllSettingsAndFiles()
            // Clearing runs before finish(), so the activity closes only once the wipe call has
            // returned; the No button has an empty handler and just dismisses the dialog.
            requireActivity().finish()
        }
        builder.create().show()
    }
}
