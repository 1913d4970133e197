/*
 * Sets up the about screen from `R.xml.about`. Feedback opens the store listing for this
 * application id, email opens a chooser of mail apps, the licence entry is hidden, and the version
 * entry shows the version text. `versionString` builds the line used both as the version title and
 * at the end of the email body, adding " Pro" when the inherited settings report the pro version.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import com.stealthcopter.nexusrevamped.BuildConfig
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.launchAppStore
import com.stealthcopter.nexusrevamped.toastMessage
import timber.log.Timber

class SettingsAboutFragment : SettingsFragment(R.xml.about) {

    private fun sendEmail() {
        Timber.e("sending email...")
        // A `mailto:` URI with ACTION_SENDTO limits the handlers to email apps. The version line
        // is placed after blank lines, leaving room for the user's message above it.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@wallpaper.example"))
            putExtra(Intent.EXTRA_SUBJECT, "Nexus Revamped")
            putExtra(Intent.EXTRA_TEXT, "\n\n\n ${versionString()}")
        }
        // If no activity can take the intent, the exception is caught and a toast is shown instead
        // of crashing.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)))
        } catch (e: ActivityNotFoundException) {
            toastMessage(requireContext(), "No email app found.")
        }
    }

    /**
     * Combines the resource label with the version name, for example "label: name Pro" for the pro
     * version or "label: name" otherwise.
     */
    private fun versionString() =
        "${getString(R.string.version)}: ${BuildConfig.VERSION_NAME}${if (settings.isProVersion) " Pro" else ""}"

    /**
     * Each lookup is null-safe, so any key missing from the XML is skipped. Returning true from a
     * click listener marks the click as handled.
     */
    override fun onPreferencesCreated() {
        findPreference<Preference>("FEEDBACK")?.apply {
            summary = getString(R.string.dev_feedback_summary, Const.appStoreName)
            setOnPreferenceClickListener { _ ->
                launchAppStore(requireActivity(), BuildConfig.APPLICATION_ID)
                true
            }
        }

        findPreference<Preference>("EMAIL")?.apply {
            setOnPreferenceClickListener {
                sendEmail()
                true
            }
        }

        findPreference<Preference>("LICENCE")?.apply {
            isVisible = false
        }

        findPreference<Preference>("VERSION")?.apply {
            title = versionString()
        }
    }
}
