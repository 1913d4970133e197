/*
 * Opens the launcher activity as the launcher does and drives its buttons: the full-screen demo,
 * the set-wallpaper bottom sheet with its live-wallpaper and screensaver choices, the settings
 * button, and the preview's shutdown when the activity closes. Each test starts with launch(),
 * which fills the controller that activity reads. Robolectric's shadow of the activity captures
 * the activities that buttons start instead of running them, and receiveResult feeds a result back
 * to the launcher.
 */
package com.stealthcopter.nexusrevamped

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.stealthcopter.nexusrevamped.wallpaper.NexusWallpaperService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    private lateinit var launcher: ActivityController<out Activity>
    /**
     * This is valid only after launch(), and the cast fails if the launch intent names another
     * activity type.
     */
    private val activity get() = launcher.get() as SetWallpaperActivity

    /** Opens the app as the launcher does: the activity that answers its launch intent. */
    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is taken from the launch intent instead of being named, so the test follows
        // whatever activity the manifest marks as the launcher.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        launcher = Robolectric.buildActivity(type, intent).setup()
    }

    private fun view(id: Int): View = activity.requireViewById(id)

    private fun snackbar(): String {
        // Pending main-looper work runs first, so a snackbar posted by the last click is showing
        // before its text is read.
        ShadowLooper.idleMainLooper()
        return activity.requireViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    /** Opens the set-wallpaper sheet and presses one of its buttons. */
    private fun setWallpaper(button: Int): BottomDialog {
        view(R.id.btnWallPaper).performClick()
        // The sheet is the latest dialog shown, and its binding is the way to reach the buttons
        // inside it.
        val sheet = ShadowDialog.getLatestDialog() as BottomDialog
        sheet.binding.root.requireViewById<View>(button).performClick()
        return sheet
    }

    @Test
    fun theAppStartsOnTheLauncherScreen() {
        launch()
        assertTrue(launcher.get() is SetWallpaperActivity)
        assertTrue(activity.application is App)
        assertSame(activity.application, App.get())
    }

    @Test
    fun fullScreenDemoHidesTheButtonsUntilBack() {
        launch()
        view(R.id.buttonFullscreen).performClick()

        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(R.id.btnWallPaper, R.id.buttonSettings, R.id.buttonFullscreen).map { view(it).visibility })
        assertEquals("Press back to exit full screen mode", ShadowToast.getTextOfLatestToast())
        // After 1199 ms the fullscreen button is still hidden, and one more millisecond shows it.
        // It therefore returns exactly 1200 ms after the click, while the other two buttons stay
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199))
        assertEquals(View.GONE, view(R.id.buttonFullscreen).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.VISIBLE, view(R.id.buttonFullscreen).visibility)

        // The first back press leaves full-screen mode and keeps the activity open; only a second
        // back press finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, view(R.id.btnWallPaper).visibility)
        assertEquals(View.VISIBLE, view(R.id.buttonSettings).visibility)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theWallpaperSheetOpensThePickerForThisWallpaper() {
        launch()
        val sheet = setWallpaper(R.id.btn_positive)

        assertEquals(activity.getString(R.string.open_wallpaper_app_title), sheet.binding.title.text)
        assertEquals(activity.getString(R.string.open_wallpaper_app_desc), sheet.binding.message.text)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(sheet.binding.btnPositive, sheet.binding.btnNeutral, sheet.binding.btnNegative).map { it.visibility })
        assertEquals(activity.getString(R.string.screensaver), sheet.binding.btnNeutral.text)
        // Pressing the positive button dismisses the sheet and starts the live-wallpaper picker
        // for this app's wallpaper service, using request code 103.
        assertFalse(sheet.isShowing)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(103, started.requestCode)
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.action)
        assertEquals(
            ComponentName(activity, NexusWallpaperService::class.java),
            started.intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)
        )

        // A cancelled picker keeps the launcher open; only RESULT_OK finishes it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theScreensaverButtonOpensTheDaydreamSettings() {
        launch()
        setWallpaper(R.id.btn_neutral)
        assertEquals(android.provider.Settings.ACTION_DREAM_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun whereNothingHandlesThemASnackbarSaysSo() {
        launch()
        // With checkActivities on, starting an intent that no activity resolves fails as it would
        // on a device. Each button then falls back to a snackbar that names what is missing.
        shadowOf(activity.application).checkActivities(true)

        setWallpaper(R.id.btn_positive)
        assertEquals(activity.getString(R.string.missing_wallpaper_activity), snackbar())
        setWallpaper(R.id.btn_neutral)
        assertEquals(activity.getString(R.string.missing_dream_activity), snackbar())
    }

    @Test
    fun theSettingsButtonOpensTheSettings() {
        launch()
        view(R.id.buttonSettings).performClick()
        assertEquals(NexusSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun closingTheLauncherStopsThePreview() {
        launch()
        val host = activity.requireViewById<GLSurfaceView>(R.id.glview).host
        host.drawFrames(1)
        launcher.pause().stop().destroy()
        // The count is taken after destroy, so two further frame requests must add no GL calls.
        val drawn = host.gl.calls.size
        host.drawFrames(2)
        assertEquals(drawn, host.gl.calls.size)
    }
}
