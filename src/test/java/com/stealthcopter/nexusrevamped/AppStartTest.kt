/*
 * Checks what the Application does each time it starts under Robolectric. It routes Timber logging
 * into crash reporting with a fixed set of custom keys, and it rewrites preferences stored under
 * older key names into the current keys and types. The runner has already started the app once
 * before each test. The logging test inspects that start, while the migration tests store
 * preferences first and then call restart() to run the start again over them.
 */
package com.stealthcopter.nexusrevamped

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * The logging assertions read what this instance recorded during the start the runner
     * performed, before the test body ran.
     */
    private val crashlytics = FirebaseCrashlytics.getInstance()

    /** Starts the app again, as Android does each time its process starts. */
    private fun restart() = RuntimeEnvironment.getApplication().onCreate()

    @Test
    fun startupSendsInfoAndAboveWithTheirErrorsToCrashReporting() {
        val error = IllegalStateException("broken")

        Timber.v("verbose line")
        Timber.d("debug line")
        Timber.i("info line")
        // Verbose and debug lines are logged next to info and warning so the test can show the
        // cut-off: only info and above reach the messages, and the warning's throwable is recorded
        // as an exception.
        Timber.w(error, "warning line")

        assertTrue(crashlytics.messages.contains("info line"))
        // The warning is matched by prefix, so the check still passes if more text follows the
        // logged line.
        assertTrue(crashlytics.messages.any { it.startsWith("warning line") })
        assertFalse(crashlytics.messages.any { it == "verbose line" || it == "debug line" })
        assertTrue(crashlytics.exceptions.contains(error))
        assertEquals(
            mapOf("debug" to false, "market" to "google", "locale" to java.util.Locale.getDefault().displayName),
            crashlytics.customKeys
        )
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled)
    }

    @Test
    fun startupMigratesSettingsOfTheOlderVersion() {
        // The legacy settings are stored as strings under their old keys.
        prefs().edit()
            .putString("Setting_BG_Color", "-16776961").putString("Setting_BG_TINT_COLOR", "-256")
            .putString("Setting_Particle1Color", "-65536").putString("Setting_Particle4Color", "-1")
            .putString("Setting_FPS", "40").putBoolean("Settings_Display_FPS", true)
            .putString("Setting_Custom_Particles_No", "3").putString("Setting_SpeedMin", "15")
            .putString("Setting_SpeedSingle", "false").putString("Setting_Rotation", "5")
            .putString("Save_Slot_1", "a").putString("Save_Slot_4", "d").commit()

        restart()

        // Each old key is renamed and its string is parsed into an Int or Boolean, so "40" becomes
        // fps 40. Setting_SpeedMin and Setting_SpeedSingle keep their key but change type,
        // custom_particle_no stays a string, and Setting_Rotation and the Save_Slot entries are
        // gone.
        assertEquals(
            mapOf(
                "bg_color" to -16776961, "bg_tint_color" to -256, "particle_color1" to -65536,
                "particle_color4" to -1, "fps" to 40, "show_fps" to true, "custom_particle_no" to "3",
                "Setting_SpeedMin" to 15, "Setting_SpeedSingle" to false
            ),
            prefs().all
        )
    }

    @Test
    fun migrationLeavesAbsentAndCurrentSettingsAlone() {
        // These are already in current keys and types, so migration must pass them through
        // unchanged.
        val current = mapOf(
            "bg_color" to -16776961, "fps" to 40, "Setting_SpeedMax" to 50, "Setting_SpeedSingle" to true,
            "custom_particle_no" to "5", "Setting_FG" to "3"
        )
        prefs().edit().apply {
            current.forEach { (key, value) ->
                when (value) {
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                    else -> putString(key, value as String)
                }
            }
        }.commit()

        restart()
        assertEquals(current, prefs().all)
        // A second start over data that is already current must change nothing, so the migration
        // can run on every start.
        restart()
        assertEquals(current, prefs().all)
    }
}
