package com.stealthcopter.nexusrevamped

import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.SeekBarPreference
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

fun openSettings(): ActivityController<NexusSettingsActivity> =
    Robolectric.buildActivity(NexusSettingsActivity::class.java).setup()

val NexusSettingsActivity.screen: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.content_pane)!!

val NexusSettingsActivity.preferenceScreen: PreferenceFragmentCompat
    get() = screen as PreferenceFragmentCompat

/** The preference of the current screen with that key or title. */
fun NexusSettingsActivity.preference(keyOrTitle: String): Preference {
    fun PreferenceGroup.all(): List<Preference> = (0 until preferenceCount).map { getPreference(it) }
        .flatMap { if (it is PreferenceGroup) listOf(it) + it.all() else listOf(it) }
    return preferenceScreen.preferenceScreen.all().first { it.key == keyOrTitle || it.title == keyOrTitle }
}

/** Clicks a preference of the current screen as a user would, and lets what it starts run. */
fun NexusSettingsActivity.click(keyOrTitle: String) {
    preference(keyOrTitle).performClick()
    ShadowLooper.idleMainLooper()
}

fun NexusSettingsActivity.open(title: Int) = click(getString(title))

/** Opens a screen as its entry does, for screens that the free version keeps behind a lock. */
fun NexusSettingsActivity.openDirectly(screen: Fragment) {
    supportFragmentManager.beginTransaction().replace(R.id.content_pane, screen).addToBackStack(null).commit()
    ShadowLooper.idleMainLooper()
}

/** The row that shows a preference of the current screen. */
fun NexusSettingsActivity.row(key: String): View {
    val list = preferenceScreen.listView
    val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Drags a seek bar preference's slider to a value and lets go, as a user would. */
fun NexusSettingsActivity.slide(key: String, value: Int) {
    val seekBar = row(key).requireViewById<SeekBar>(androidx.preference.R.id.seekbar)
    ReflectionHelpers.callInstanceMethod<Any>(seekBar, "onStartTrackingTouch")
    seekBar.progress = value - (preference(key) as SeekBarPreference).min
    ReflectionHelpers.callInstanceMethod<Any>(seekBar, "onStopTrackingTouch")
}

fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/** Picks an entry of the list dialog that is showing. */
fun pickFromList(index: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
    ShadowLooper.idleMainLooper()
}

/** Sets the red, green and blue sliders of the colour dialog that is showing, then presses OK. */
fun pickColour(color: Int) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val sliders = dialog.window!!.decorView.allViews().filterIsInstance<SeekBar>()
    sliders.zip(listOf(Color.red(color), Color.green(color), Color.blue(color))).forEach { (slider, value) -> slider.progress = value }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
}
