/*
 * Drives the settings activity under Robolectric and checks what a user sees and what ends up in
 * shared preferences and files. Each test opens a fresh activity through shared helpers and acts
 * on it by title or preference key. It then reads back the action bar title, the shown fragment,
 * the latest dialog, started intents and stored values. Starting the activity records launch
 * bookkeeping keys, so assertions on the whole preference map filter those keys out or expect
 * them. The main looper is idled after back presses and dialog clicks so posted work runs before
 * the checks.
 */
package com.stealthcopter.nexusrevamped.preferences

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.preference.DialogPreference
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.preference.SeekBarPreference
import com.google.android.material.checkbox.MaterialCheckBox
import com.stealthcopter.nexusrevamped.BottomDialog
import com.stealthcopter.nexusrevamped.NexusSettingsActivity
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.allViews
import com.stealthcopter.nexusrevamped.click
import com.stealthcopter.nexusrevamped.open
import com.stealthcopter.nexusrevamped.openDirectly
import com.stealthcopter.nexusrevamped.openSettings
import com.stealthcopter.nexusrevamped.preference
import com.stealthcopter.nexusrevamped.preferences.fragments.ParticleAppearanceFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.PresetFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsAboutFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsBackgroundFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsMain
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsParticlesFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsPerformanceFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsPhysicsFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsReactionBatteryFragment
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsReactionFragment
import com.stealthcopter.nexusrevamped.prefs
import com.stealthcopter.nexusrevamped.screen
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusshared.PreferenceScale
import com.stealthcopter.nexusshared.PreferenceSpeeds
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class SettingsTest {

    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000. Being a Long keeps multiples such as
     * 30 * day (2,592,000,000) from overflowing Int.
     */
    private val day = 24 * 3600 * 1000L

    /**
     * Takes the next started intent off Robolectric's queue and returns its data URI, or null if
     * nothing was started. Each call consumes one intent, so null means nothing new was started
     * since the previous call.
     */
    private fun NexusSettingsActivity.startedUri(): Uri? = shadowOf(this).nextStartedActivity?.data

    private fun storePage(pkg: String) = Uri.parse("market://details?id=$pkg")

    /**
     * Opens each top-level entry twice: once it returns by system back and once by the toolbar up
     * item (android.R.id.home), and the fragment and title are checked both ways. Then back on the
     * main screen finishes the activity, and up on a fresh activity finishes it too.
     */
    @Test
    fun eachEntryOpensItsScreenUnderItsTitleAndBackOrUpReturns() {
        val settings = openSettings().get()
        val appName = settings.getString(R.string.app_name)
        assertEquals(appName, settings.supportActionBar!!.title)
        // mapOf keeps insertion order, so the entries are visited in the order listed.
        val entries = mapOf(
            R.string.presets to PresetFragment::class, R.string.background to SettingsBackgroundFragment::class,
            R.string.particles to SettingsParticlesFragment::class,
            R.string.particle_appearance to ParticleAppearanceFragment::class,
            R.string.physics to SettingsPhysicsFragment::class, R.string.reactions to SettingsReactionFragment::class,
            R.string.performance to SettingsPerformanceFragment::class, R.string.about to SettingsAboutFragment::class
        )
        for ((title, screen) in entries) {
            for (up in listOf(false, true)) {
                settings.open(title)
                assertEquals(screen, settings.screen::class)
                assertEquals(settings.getString(title), settings.supportActionBar!!.title)

                // Up is delivered as a menu item with the home id, as the toolbar would send it.
                // Back goes through the dispatcher so registered callbacks receive it.
                if (up) settings.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
                else settings.onBackPressedDispatcher.onBackPressed()
                // Runs any posted back-stack pop or title update before the checks read the
                // screen.
                ShadowLooper.idleMainLooper()
                assertTrue(settings.screen is SettingsMain)
                assertEquals(appName, settings.supportActionBar!!.title)
            }
        }
        // On the root screen nothing is left to pop, so back finishes the activity.
        assertFalse(settings.isFinishing)
        settings.onBackPressedDispatcher.onBackPressed()
        assertTrue(settings.isFinishing)

        // A second activity shows that up on the root screen also finishes it.
        val other = openSettings().get()
        other.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(other.isFinishing)
    }

    @Test
    fun fromTheSeventhLaunchAfterThreeDaysTheSheetOffersUpgradeRateAndLater() {
        // Seeds six earlier launches and a first launch three days ago. Opening the settings makes
        // this the seventh launch, which meets the thresholds checked in the next test, so the
        // sheet opens on start.
        prefs().edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 3 * day).commit()
        val settings = openSettings().get()

        val sheet = ShadowDialog.getLatestDialog() as BottomDialog
        assertTrue(sheet.isShowing)
        // The store name is formatted into the message; the button labels are compared in
        // positive, neutral, negative order.
        assertEquals(settings.getString(R.string.dialog_upgrade, "Google Play"), sheet.binding.message.text)
        assertEquals(
            listOf(R.string.upgrade, R.string.dialog_rate, R.string.later).map { settings.getString(it) },
            listOf(sheet.binding.btnPositive, sheet.binding.btnNeutral, sheet.binding.btnNegative).map { it.text }
        )
        // The holder's first child is the don't-show-again box. Reading with the opposite default
        // each time proves the value was stored, not merely defaulted.
        val dontShow = sheet.binding.settingsHolder.getChildAt(0) as MaterialCheckBox
        dontShow.performClick()
        assertTrue(prefs().getBoolean("dontshowupgradeagain", false))
        dontShow.performClick()
        assertFalse(prefs().getBoolean("dontshowupgradeagain", true))

        // Positive opens the pro app's store page and dismisses the sheet. The other buttons are
        // then clicked through the same binding after the dismiss.
        sheet.binding.btnPositive.performClick()
        assertEquals(storePage("com.stealthcopter.nexusrevampedpro"), settings.startedUri())
        assertFalse(sheet.isShowing)
        sheet.binding.btnNeutral.performClick()
        // Rating points at this app, so the URI carries the activity's own package name.
        assertEquals(storePage(settings.packageName), settings.startedUri())
        sheet.binding.btnNegative.performClick()
        // Later starts nothing, so the intent queue is empty.
        assertNull(settings.startedUri())
    }

    /**
     * Checks the rules directly on shouldShowUpgradeDialog: at least seven launches, three days
     * since the first launch, a day since the sheet last showed, and no opt-out. It then checks
     * the launch bookkeeping done by starting the activity.
     */
    @Test
    fun theUpgradeSheetWaitsForLaunchesAndDaysAndShowsOnceADay() {
        val settings = Settings()
        val now = System.currentTimeMillis()
        // Writes all four keys on every call so nothing leaks from the previous case. lastShown
        // defaults to 0, decades before now, so the once-a-day rule passes unless a case sets it.
        fun shows(launches: Long, firstLaunch: Long, lastShown: Long = 0, dontShow: Boolean = false): Boolean {
            prefs().edit().putLong("launch_count", launches).putLong("date_firstlaunch", firstLaunch)
                .putLong("date_lastshown", lastShown).putBoolean("dontshowupgradeagain", dontShow).commit()
            return settings.shouldShowUpgradeDialog()
        }

        // Six launches fail however old the first launch is.
        assertFalse(shows(6, now - 30 * day))
        // Seven launches but one minute short: now - 3 * day + 60,000 ms is 2 days 23 h 59 min
        // ago.
        assertFalse(shows(7, now - 3 * day + 60_000))
        // Three days, plus the milliseconds since now was read, passes.
        assertTrue(shows(7, now - 3 * day))
        // Asking again without resetting fails, so a true result itself stores state that blocks
        // an immediate repeat.
        assertFalse(settings.shouldShowUpgradeDialog())
        // Last shown one minute under a day ago blocks the sheet; a full day ago allows it.
        assertFalse(shows(20, now - 30 * day, lastShown = now - day + 60_000))
        assertTrue(shows(20, now - 30 * day, lastShown = now - day))
        // The opt-out wins over every other passing condition.
        assertFalse(shows(20, now - 30 * day, dontShow = true))

        // Each start of the settings counts a launch; the first one also notes its date.
        prefs().edit().clear().commit()
        openSettings()
        // A rotation neither counts a launch nor leaves the open screen.
        val rotated = openSettings().apply { get().open(R.string.physics) }.recreate().get()
        assertTrue(rotated.screen is SettingsPhysicsFragment)
        assertEquals(rotated.getString(R.string.physics), rotated.supportActionBar!!.title)
        // Two launches: the plain openSettings and the first creation of the rotated one. The
        // recreate added none.
        assertEquals(2L, prefs().getLong("launch_count", 0))
        // The first-launch date was written during this test, between now and the current time.
        assertTrue(prefs().getLong("date_firstlaunch", 0) in now..System.currentTimeMillis())
    }

    /**
     * Checks the upgrade entry on the main screen: its icon, the store name in its summary and
     * category title, and that a click opens the pro store page.
     */
    @Test
    fun theStoreEntryNamesTheStoreAndOpensTheProPage() {
        val settings = openSettings().get()
        val store = settings.preference("Market_Upgrade")

        // createdFromResId tells which drawable resource the icon was inflated from.
        assertEquals(R.drawable.ic_app_store, shadowOf(store.icon).createdFromResId)
        assertEquals(settings.getString(R.string.settings_upgrade_market_summary, "Google Play"), store.summary)
        assertEquals("Google Play", settings.preference("UpgradeCategory").title)
        settings.click("Market_Upgrade")
        assertEquals(storePage("com.stealthcopter.nexusrevampedpro"), settings.startedUri())
    }

    @Test
    fun resetAsksFirstThenClearsSettingsThemesAndImagesAndCloses() {
        // Mixes upgrade bookkeeping with ordinary settings so the reset can be seen to keep the
        // first and drop the second.
        prefs().edit().putLong("launch_count", 2).putLong("date_firstlaunch", 1).putBoolean("dontshowupgradeagain", true)
            .putString("Setting_FG", "3").putInt("fps", 40).commit()
        val settings = openSettings().get()
        // Three of these names match theme or background files. notes.txt matches neither and must
        // survive the reset.
        val files = listOf("theme_12.json", "background.image", "background_12.image", "notes.txt")
            .map { File(settings.filesDir, it).apply { writeText("x") } }
        // Clicks the reset entry, presses the given button on the confirmation AlertDialog it
        // opens, and idles so the button's effects finish.
        fun reset(answer: Int) {
            settings.click("Settings_Reset")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            ShadowLooper.idleMainLooper()
        }

        // Cancelling changes nothing: settings, files and the activity all stay.
        reset(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("3", prefs().getString("Setting_FG", null))
        assertTrue(files.all { it.exists() })
        assertFalse(settings.isFinishing)

        reset(DialogInterface.BUTTON_POSITIVE)
        // Confirming leaves only the three upgrade bookkeeping keys; Setting_FG and fps are gone.
        assertEquals(setOf("launch_count", "dontshowupgradeagain", "date_firstlaunch"), prefs().all.keys)
        // In the order of files: the theme and both background images are deleted, and notes.txt
        // stays.
        assertEquals(listOf(false, false, false, true), files.map { it.exists() })
        assertTrue(settings.isFinishing)
    }

    /**
     * For each pro-only entry, checks that its summary reads pro only after repeated pause and
     * resume. It also checks that a click opens an upgrade sheet with no check box, and does not
     * navigate or start anything.
     */
    @Test
    fun proOnlyEntriesSayProOnlyOnceAndAskToUpgradeInstead() {
        val controller = openSettings()
        val settings = controller.get()
        for ((screen, key) in listOf(R.string.background to "Settings_CustomBG", R.string.particles to "CustomPartCols", R.string.reactions to "Screen_Battery")) {
            settings.open(screen)
            // Two pause/resume cycles, then an exact match against pro_only, so the text must not
            // be added again on each resume.
            controller.pause().resume().pause().resume()
            assertEquals(settings.getString(R.string.pro_only), settings.preference(key).summary)

            // Keeps the shown fragment to prove the click does not navigate.
            val shown = settings.screen
            settings.click(key)
            val sheet = ShadowDialog.getLatestDialog() as BottomDialog
            assertTrue(sheet.isShowing)
            // An empty settings holder means no don't-show-again box, unlike the sheet shown on
            // start.
            assertEquals(0, sheet.binding.settingsHolder.childCount)
            assertSame(shown, settings.screen)
            assertNull(shadowOf(settings).nextStartedActivity)
            // Closes the sheet and goes back to the main screen so the next entry can be opened
            // from there.
            sheet.dismiss()
            settings.onBackPressedDispatcher.onBackPressed()
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Exercises the framework DialogPreference classes from nexusshared outside any screen. A
     * manager built by reflection supplies their preferences, and each dialog is cancelled after
     * its bars are moved.
     */
    @Test
    fun theScaleAndSpeedDialogsReopenWithTheStoredValuesAfterACancel() {
        val settings = openSettings().get()
        // This PreferenceManager constructor is not public API, so it is called by reflection with
        // the activity as context.
        val manager = ReflectionHelpers.callConstructor(android.preference.PreferenceManager::class.java, ClassParameter.from(Context::class.java, settings))
        // The scale preference's key is "scale", yet 30 is expected from Setting_Part_Scale, so
        // PreferenceScale reads that key itself.
        manager.sharedPreferences.edit().putString("Setting_Part_Scale", "30").putString("speeds", "20;40;false").commit()
        fun bars(preference: DialogPreference): List<SeekBar> {
            // onClick is protected in DialogPreference, so it is called reflectively to show the
            // dialog. The seek bars are then collected from its window in view order.
            ReflectionHelpers.callInstanceMethod<Any>(preference, "onClick")
            return preference.dialog.window!!.decorView.allViews().filterIsInstance<SeekBar>()
        }
        val scale = PreferenceScale(settings).apply { key = "scale"; setDefaultValue("") }
        val speeds = PreferenceSpeeds(settings).apply { key = "speeds" }
        // Scale expects 30. Speeds expects 40 then 20, the reverse of the two numbers in the
        // stored string.
        for ((preference, stored) in listOf(scale to listOf(30), speeds to listOf(40, 20))) {
            // Attaching to the manager gives the preference its SharedPreferences before the first
            // dialog opens.
            ReflectionHelpers.callInstanceMethod<Any>(preference, "onAttachedToHierarchy", ClassParameter.from(android.preference.PreferenceManager::class.java, manager))
            bars(preference).forEach { it.progress = 5 }
            // Cancelling must discard the moves to 5, so reopening shows the stored values again.
            preference.dialog.cancel()
            ShadowLooper.idleMainLooper()
            assertEquals(stored, bars(preference).map { it.progress })
        }
    }

    /**
     * The summary reports a 60 Hz screen, and the frame-rate bar's maximum is 60.
     */
    @Test
    fun performanceCapsTheFrameRateAndTellsTheScreensRefreshRate() {
        val settings = openSettings().get()
        settings.open(R.string.performance)
        val fps = settings.preference("fps") as SeekBarPreference

        assertEquals(60, fps.max)
        assertEquals(
            "Frames drawn each second (up to 120 in Pro). Your screen refreshes 60 times a second",
            fps.summary.toString()
        )
    }

    /**
     * Opening the physics screen stores its entries' defaults. The map lists everything stored
     * apart from launch bookkeeping.
     */
    @Test
    fun physicsAndTouchScreensStoreTheSettingsThatTheRendererReads() {
        val settings = openSettings().get()
        settings.open(R.string.physics)
        // A seek bar at 0 stores nothing: 0 is what the renderer reads then too.
        assertEquals(0, (settings.preference("Setting_Part_Scale") as SeekBarPreference).value)
        // Values are compared with their stored types, so the String "0" and the Int 50 must be
        // stored exactly as such.
        assertEquals(
            mapOf(
                "Setting_Direction" to "0", "Setting_Scale" to 50,
                "Setting_SpawnDensity" to 15, "Setting_Max_Particles" to 150,
                "Setting_Speed_Scale" to false, "Setting_Parallax" to true
            ),
            prefs().all.filterKeys { it != "launch_count" && it != "date_firstlaunch" }
        )
        // Reading with default true proves false was stored by the click.
        settings.click("Setting_Parallax")
        assertFalse(prefs().getBoolean("Setting_Parallax", true))

        settings.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Touch settings are a sub-screen reached from reactions.
        settings.open(R.string.reactions)
        settings.open(R.string.touch)
        // Each value is true only if the key is both stored and true; SpawnOnDrag is false whether
        // stored or not.
        assertEquals(
            listOf(true, true, false, true),
            listOf("Setting_TouchInteraction", "Setting_MutliTouchInteraction", "Setting_SpawnOnDrag", "Setting_HideExplosions")
                .map { prefs().getBoolean(it, false) && prefs().contains(it) }
        )
        settings.click("Setting_SpawnOnDrag")
        assertTrue(prefs().getBoolean("Setting_SpawnOnDrag", false))
    }

    /**
     * On the battery reaction screen, the maximum and minimum colour entries are hidden until
     * Reaction_Batt_Col is clicked on, and they hide again when it is clicked off.
     */
    @Test
    fun keepingBatteryColoursShowsTheirTwoColours() {
        val settings = openSettings().get()
        settings.openDirectly(SettingsReactionBatteryFragment())
        fun shown() = listOf("Setting_ParticleColMax", "Setting_ParticleColMin").map { settings.preference(it).isVisible }

        assertEquals(listOf(false, false), shown())
        settings.click("Reaction_Batt_Col")
        assertEquals(listOf(true, true), shown())
        settings.click("Reaction_Batt_Col")
        assertEquals(listOf(false, false), shown())
    }

    /**
     * About shows the version title and hides the licence entry. Feedback opens this app's store
     * page, and email wraps a mailto SENDTO intent, with the version in its text, in a chooser.
     */
    @Test
    fun aboutShowsTheVersionAndOpensFeedbackAndEmail() {
        val settings = openSettings().get()
        settings.open(R.string.about)

        assertEquals("Version: 2.00.16", settings.preference("VERSION").title)
        assertFalse(settings.preference("LICENCE").isVisible)
        settings.click("FEEDBACK")
        assertEquals(storePage("com.stealthcopter.nexusrevamped"), settings.startedUri())
        settings.click("EMAIL")
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual email intent as its EXTRA_INTENT.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals(Uri.parse("mailto:"), email.data)
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Version: 2.00.16"))
    }
}
