/*
 * Drives the background settings screen. Colour, texture and custom image are three exclusive
 * choices, each marked by a radio icon, with a swatch shown beside the chosen one; the screen also
 * has a tint switch and handles the image picker's result. Choosing one rewrites Setting_BG, whose
 * stored value tells the choices apart as the tests show: a texture id, "-2" after a colour, and
 * "-1" after a custom image. The tall screen qualifier lets every preference row be laid out, so
 * row() can find its view holder.
 */
package com.stealthcopter.nexusrevamped.preferences

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.stealthcopter.nexusrevamped.NexusSettingsActivity
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.click
import com.stealthcopter.nexusrevamped.open
import com.stealthcopter.nexusrevamped.openSettings
import com.stealthcopter.nexusrevamped.pickColour
import com.stealthcopter.nexusrevamped.pickFromList
import com.stealthcopter.nexusrevamped.preference
import com.stealthcopter.nexusrevamped.prefs
import com.stealthcopter.nexusrevamped.row
import com.stealthcopter.nexusrevamped.settings.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class BackgroundSettingsTest {

    private fun openBackground(): NexusSettingsActivity = openSettings().get().apply { open(R.string.background) }

    /** Which of colour, texture and custom image carries the checked icon. */
    private fun NexusSettingsActivity.checked() = listOf("bg_color", "Setting_BG", "Settings_CustomBG").map {
        // This compares the resource the icon was created from, so a row counts as checked only
        // when it uses the checked drawable.
        shadowOf(preference(it).icon).createdFromResId == R.drawable.radio_checked
    }

    /**
     * Returns null when the row has no swatch holder or hides it, which is how a row that is not
     * chosen shows.
     */
    private fun NexusSettingsActivity.swatch(key: String): ImageView? =
        row(key).findViewById<View>(R.id.holderView)?.takeIf { it.visibility == View.VISIBLE }?.findViewById(R.id.imageView)

    @Test
    fun theStoredTextureIsCheckedWithItsSwatch() {
        prefs().edit().putString("Setting_BG", "7").commit()
        val settings = openBackground()

        // A stored "7" selects a texture, so only the texture row is checked, and its swatch shows
        // the carbon fibre drawable.
        assertEquals(listOf(false, true, false), settings.checked())
        val textures = Settings.Companion.Background.getTextures()
        val list = settings.preference("Setting_BG") as ListPreference
        // Entries and values both come from the texture list in the same order: the title gives
        // the label and the id gives the stored string.
        assertEquals(textures.map { settings.getString(it.title) }, list.entries.map { it.toString() })
        assertEquals(textures.map { it.id.toString() }, list.entryValues.map { it.toString() })
        val swatch = settings.swatch("Setting_BG")!!
        assertEquals(R.drawable.texture_carbonfibre, shadowOf(swatch.drawable).createdFromResId)
        assertNull(settings.swatch("Settings_CustomBG"))
    }

    @Test
    fun choosingAColourOrATextureChecksAndStoresIt() {
        val settings = openBackground()

        settings.click("bg_color")
        pickColour(0xFF336699.toInt())
        assertEquals(0xFF336699.toInt(), prefs().getInt("bg_color", 0))
        // Picking a colour stores it under bg_color and sets Setting_BG to "-2". Picking list
        // entry 3 then stores that texture's id, "5", and removes bg_color.
        assertEquals("-2", prefs().getString("Setting_BG", null))
        assertEquals(listOf(true, false, false), settings.checked())

        settings.click("Setting_BG")
        pickFromList(3)
        assertEquals("5", prefs().getString("Setting_BG", null))
        assertFalse(prefs().contains("bg_color"))
        assertEquals(listOf(false, true, false), settings.checked())
    }

    @Test
    fun theTintSwitchShowsAndHidesTheTintColour() {
        val settings = openBackground()
        // The tint colour row stays hidden until the tint switch is on, and each click toggles it.
        assertFalse(settings.preference("bg_tint_color").isVisible)
        settings.click("Setting_BG_TINT")
        assertTrue(settings.preference("bg_tint_color").isVisible)
        settings.click("Setting_BG_TINT")
        assertFalse(settings.preference("bg_tint_color").isVisible)
    }

    /** Serves picked images, as a document provider does. */
    class Images : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type comes from the name's extension, so photo.png is image/png and anim.gif is
         * image/gif; the test varies this to reach the rejected case.
         */
        override fun getType(uri: Uri) = "image/" + uri.lastPathSegment!!.substringAfter('.')
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun aPickedImageBecomesTheCustomBackground() {
        Robolectric.setupContentProvider(Images::class.java, "images")
        val settings = openBackground()
        fun pick(name: String, bytes: ByteArray) {
            val uri = Uri.parse("content://images/$name")
            // Registers the bytes the resolver returns for that uri, then delivers the picker
            // result that the settings screen handles.
            shadowOf(settings.contentResolver).registerInputStream(uri, bytes.inputStream())
            // What the custom image entry starts when it is unlocked.
            val picker = Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            settings.startActivityForResult(picker, 1)
            shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The picked image's bytes are copied to this file, and Setting_Background_URI holds its
        // path.
        val image = File(settings.filesDir, "background.image")

        pick("photo.png", byteArrayOf(1, 2, 3))
        assertEquals(listOf<Byte>(1, 2, 3), image.readBytes().toList())
        assertEquals("-1", prefs().getString("Setting_BG", null))
        assertEquals(image.path, prefs().getString("Setting_Background_URI", null))
        assertNull(ShadowToast.getLatestToast())

        pick("anim.gif", byteArrayOf(4))
        // A GIF is refused with a toast and leaves the earlier copy untouched.
        assertEquals("Unsupported Image Selected!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<Byte>(1, 2, 3), image.readBytes().toList())
    }
}
