package com.stealthcopter.nexusrevamped

import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

fun openSettings(): NexusSettingsActivity =
    Robolectric.buildActivity(NexusSettingsActivity::class.java).setup().get()

val NexusSettingsActivity.screen: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.content_pane)!!

val NexusSettingsActivity.preferenceScreen: PreferenceFragmentCompat
    get() = screen as PreferenceFragmentCompat

/** The preference of the current screen with that key or title. */
fun NexusSettingsActivity.preference(keyOrTitle: String): Preference {
    fun PreferenceGroup.all(): List<Preference> =
        (0 until preferenceCount).map { getPreference(it) }.flatMap { if (it is PreferenceGroup) listOf(it) + it.all() else listOf(it) }
    return preferenceScreen.preferenceScreen.all().first { it.key == keyOrTitle || it.title == keyOrTitle }
}

/** Clicks a preference of the current screen as a user would, and lets what it starts run. */
fun NexusSettingsActivity.click(keyOrTitle: String) {
    preference(keyOrTitle).performClick()
    ShadowLooper.idleMainLooper()
}

fun NexusSettingsActivity.open(title: Int) = click(getString(title))
