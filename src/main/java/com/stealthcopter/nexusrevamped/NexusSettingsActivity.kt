/*
 * Hosts the settings screens. On a fresh start onCreate puts SettingsMain into content_pane, and
 * onPreferenceStartFragment opens each preference subscreen in that pane with a slide animation
 * and a back stack entry. The action bar title follows whichever fragment is in the pane: the back
 * stack listener updates it after every push or pop. A single Settings instance holds the launch
 * counter, decides whether the upgrade dialog appears, and stores the background image path after
 * an image pick returns.
 */
package com.stealthcopter.nexusrevamped

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.stealthcopter.nexusrevamped.databinding.SettingsHolderBinding
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsMain
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.wallpaper.BitmapHelper

import u12b.ueduec.bi

import u12bi.uefi.pk

class NexusSettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private val settings = Settings()

    /**
     * A null fragment, missing arguments or an empty "title" all fall back to settings.appTitle.
     * For example, a subscreen opened from a preference titled "Colours" shows "Colours".
     */
    private fun setActionBarTitle(currentFragment: Fragment?) {
        val title = currentFragment?.arguments?.getString("title")
        supportActionBar?.apply {
            this.title = if (!title.isNullOrEmpty()) title else settings.appTitle
        }
    }

    /**
     * The free version gets three buttons: Upgrade opens the pro package, Rate opens this package,
     * and Later does nothing. The pro version only gets Rate.
     */
    internal fun upgradeDialog(showDontShow: Boolean = true) {
        // Decide what the text should say
        val title = getString(if (settings.isProVersion) R.string.dialog_rate else R.string.settings_upgrade, Const.appStoreName)
        val message = getString(if (settings.isProVersion) R.string.dialog_upgrade_pro else R.string.dialog_upgrade, Const.appStoreName)

        val dialog = BottomDialog(this, title, message)

        if (showDontShow) {
            dialog.addCheckboxSetting(getString(R.string.dontshowagain), false) {
                // Stored under "dontshowupgradeagain" with apply(), which writes in the
                // background.
                isChecked:Boolean -> settings.prefs.edit().putBoolean("dontshowupgradeagain", isChecked).apply()
            }
        }

        if (!settings.isProVersion) {
            dialog.setPositive(getString(R.string.upgrade)) { launchAppStore(this@NexusSettingsActivity, Const.PACKAGE_ID_PRO) }
            dialog.setNeutral(getString(R.string.dialog_rate)) { launchAppStore(this@NexusSettingsActivity, packageName) }
            dialog.setNegative(getString(R.string.later)) { }
        } else {  // If pro version installed instead take to pro rate us page
            dialog.setPositive(getString(R.string.dialog_rate)) { launchAppStore(this@NexusSettingsActivity, packageName) }
        }

        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only ACTION_SELECT_IMAGE with RESULT_OK stores a path. A cancelled pick keeps the previous
        // background.
        if (requestCode == Const.ACTION_SELECT_IMAGE && resultCode == RESULT_OK) {
            // The picked image is copied by BitmapHelper, and the returned path is saved as the
            // background image path.
            settings.setBackgroundImagePath(BitmapHelper.copyImageToStorage(this, data))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        pk.process(this)
        bi.b(this)
        super.onCreate(savedInstanceState)
        // With true, the content is laid out inside the system bars instead of drawing behind
        // them.
        WindowCompat.setDecorFitsSystemWindows(window,true)
        val settingsFragment = SettingsMain()
        // increment launch counter and decide if we should show upgrade dialog or not; a recreated
        // activity (e.g. after rotation) is the same launch.
        if (savedInstanceState == null) settings.incrementLaunchCounter()
        title = settings.appTitle

        val binding: SettingsHolderBinding = SettingsHolderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Load SettingsMain fragment, unless the fragment manager restored the screens
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.content_pane, settingsFragment).commit()

        // Runs after each back stack change, including pops, so going back restores the parent
        // screen's title.
        supportFragmentManager.addOnBackStackChangedListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.content_pane)
            setActionBarTitle(currentFragment)
        }
        // A restored subscreen keeps its title.
        setActionBarTitle(supportFragmentManager.findFragmentById(R.id.content_pane))

        // Limited to fresh launches so a rotation does not show the dialog again.
        if (savedInstanceState == null && settings.shouldShowUpgradeDialog()) {
            upgradeDialog()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Up acts like back: it pops the current subscreen, or leaves the activity when the
            // root screen is showing.
            onBackPressedDispatcher.onBackPressed();
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Get extras that were set on the preference
        val args = pref.extras
        // The title goes into the preference's own extras bundle, which becomes the new fragment's
        // arguments. The listener can then read it back after later pops.
        if (pref.title != null) {
            args.putString("title", pref.title.toString())  // Set the title to the preference title
        }

        // Instantiate the new Fragment
        val newFragment = supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            pref.fragment!!
        )
        newFragment.arguments = args

        // Sets the title at once; the back stack listener sets it again when the transaction
        // executes.
        setActionBarTitle(newFragment)

        // The first pair animates pushing the subscreen and the second pair animates popping it.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
            .replace(R.id.content_pane, newFragment)
            .addToBackStack(null)
            .commit()
        // Returning true tells the preference library that navigation was handled here, so it does
        // not switch fragments itself.
        return true
    }


}
