/*
 * Lets the user pick one of three background sources: a solid colour, a built-in texture from a
 * list, or a custom image file. `setOptionSelected` keeps the screen in step with the choice. It
 * moves the radio icon, enables or disables the tint option, clears the previews of the unused
 * sources, and removes the colour value or deletes the stored image file when they no longer
 * apply. On creation the texture list is filled, the tint colour is shown or hidden from the
 * stored switch, and the current `settings.background` is applied. Each change listener then
 * records the new source and calls `setOptionSelected` again.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Intent
import androidx.preference.Preference
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.preferences.prefrences.PreferenceIcon
import com.stealthcopter.nexusrevamped.preferences.prefrences.PreferenceListIcon
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Background
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Background.BG_COLOR
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Background.BG_CUSTOM
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Background.Companion.fromId
import com.stealthcopter.nexusrevamped.settings.deleteBackgroundImage
import timber.log.Timber

class SettingsBackgroundFragment : SettingsFragment(R.xml.background, listOf("Settings_CustomBG")) {

    /**
     * Null-safe, so a preference missing from the XML is ignored.
     */
    private fun setBgTintVisible(preference: Preference?, state: Boolean) {
        preference?.isVisible = state
    }

    private fun setOptionSelected(
        colorPref: Preference?,
        listPref: PreferenceListIcon?,
        filePref: PreferenceIcon?,
        tintPref: Preference?,
        fragment: SettingsBackgroundFragment,
        background: Background
    ) {
        Timber.d("Background: $background")
        when (background) {
            // Custom image: keeps the image file, shows its preview, clears the texture preview
            // and removes the stored colour.
            BG_CUSTOM -> {
                colorPref?.setIcon(R.drawable.radio_unchecked)
                listPref?.setIcon(R.drawable.radio_unchecked)
                filePref?.setIcon(R.drawable.radio_checked)
                tintPref?.isEnabled = true

                filePref?.setImageFromPath("background.image")
                listPref?.clear()

                fragment.preferenceManager.sharedPreferences?.edit()?.remove(R.string.pref_bg_color)?.apply()
            }
            // Colour: the tint is disabled, both previews are cleared and the stored background
            // image is deleted, while the colour value is kept.
            BG_COLOR -> {
                colorPref?.setIcon(R.drawable.radio_checked)
                listPref?.setIcon(R.drawable.radio_unchecked)
                filePref?.setIcon(R.drawable.radio_unchecked)
                tintPref?.isEnabled = false

                filePref?.clear()
                listPref?.clear()
                deleteBackgroundImage()
            }
            else -> {
                colorPref?.setIcon(R.drawable.radio_unchecked)
                listPref?.setIcon(R.drawable.radio_checked)
                filePref?.setIcon(R.drawable.radio_unchecked)
                tintPref?.isEnabled = true

                filePref?.clear()
                listPref?.setImageResource(background)

                fragment.preferenceManager.sharedPreferences?.edit()?.remove(R.string.pref_bg_color)?.apply()
                deleteBackgroundImage()
            }
        }
    }

    override fun onPreferencesCreated() {
        val colorsPref = findPreference<Preference>(R.string.pref_bg_color)
        val bgTintPref = findPreference<Preference>(R.string.pref_bg_tint_color)

        val listPref = findPreference<PreferenceListIcon>("Setting_BG")
        val filePref = findPreference<PreferenceIcon>("Settings_CustomBG")
        val visibilityPref = findPreference<Preference>("Setting_BG_TINT")

        // Titles and ids come from the same `getTextures()` order, so entry i pairs with value i;
        // the list listener parses the value back with `toIntOrNull`.
        listPref?.entries = Background.getTextures().map { getString(it.title) }.toTypedArray()
        listPref?.entryValues = Background.getTextures().map { "${it.id}" }.toTypedArray()

        // Falls back to hidden when the key is absent or the shared preferences are null.
        setBgTintVisible(bgTintPref, state = preferenceManager.sharedPreferences?.getBoolean("Setting_BG_TINT", false) ?: false)
        // This also runs the branch's side effects when the screen opens, so a non-custom
        // background deletes any stored image file at this point.
        setOptionSelected(colorsPref, listPref, filePref, visibilityPref, this, settings.background)


        colorsPref?.apply {
            // The list preference is keyed "Setting_BG", so choosing a colour writes BG_COLOR into
            // that same key to mark the colour as the active source.
            setOnPreferenceChangeListener { _, _ ->
                this@SettingsBackgroundFragment.preferenceManager.sharedPreferences?.edit()?.putString("Setting_BG", BG_COLOR.toString())?.apply()

                setOptionSelected(colorsPref, listPref, filePref, visibilityPref, this@SettingsBackgroundFragment, BG_COLOR)
                true
            }
        }

        listPref?.apply {
            setOnPreferenceChangeListener { _, newValue ->
                setOptionSelected(
                    colorsPref,
                    listPref,
                    filePref,
                    visibilityPref,
                    this@SettingsBackgroundFragment,
                    fromId((newValue as String).toIntOrNull())
                )
                // Returning true lets the list preference save `newValue` under "Setting_BG"
                // itself.
                true
            }
        }

        filePref?.apply {
            setOnPreferenceChangeListener { _, _ ->
                this@SettingsBackgroundFragment.preferenceManager.sharedPreferences?.edit()?.putString("Setting_BG", BG_CUSTOM.toString())?.apply()

                setOptionSelected(
                    colorsPref,
                    listPref,
                    filePref,
                    visibilityPref,
                    this@SettingsBackgroundFragment,
                    BG_CUSTOM
                )
                true
            }

            // Opens the document picker limited to images. The result goes to the activity with
            // request code ACTION_SELECT_IMAGE, not to this fragment.
            setOnPreferenceClickListener {
                // Open file picker
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                // With no activity attached, nothing is launched, but the click is still reported
                // as handled.
                activity?.startActivityForResult(intent, Const.ACTION_SELECT_IMAGE)
                true
            }
        }

        // Returning true stores the new switch value, which is the same key read at creation to
        // set the tint colour's visibility.
        visibilityPref?.setOnPreferenceChangeListener { _, newValue ->
            val visible = newValue as Boolean
            setBgTintVisible(bgTintPref, visible)
            true
        }
    }
}
