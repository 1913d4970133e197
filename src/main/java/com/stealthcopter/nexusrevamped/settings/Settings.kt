/*
 * Wraps one private SharedPreferences file for the app's particle display. It maps stored string
 * ids onto the Background and Foreground enums, turns the chosen foreground into a list of ARGB
 * colors, writes preset themes, and tracks launch counts and timestamps that decide when to show
 * an upgrade prompt. Background and foreground ids are written as strings, and both getters read
 * them through fromId, which falls back to a Nexus entry, so callers always get an enum value. The
 * resource-keyed helpers at the end look keys up through the application context, and
 * getColorsFromForeground uses them for custom colors. incrementLaunchCounter has to run on
 * launches for shouldShowUpgradeDialog to see a count and a first-launch date.
 */
package com.stealthcopter.nexusrevamped.settings

import android.content.Context
import android.graphics.Color
import androidx.annotation.StringRes
import com.stealthcopter.nexusrevamped.App
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.R
import android.content.SharedPreferences
import timber.log.Timber

class Settings {

    companion object {
        /**
         * Int arithmetic: 1000 * 3600 * 24 = 86,400,000 ms, and three days is 259,200,000, both
         * within Int range. They widen to Long when added to the stored timestamps in
         * shouldShowUpgradeDialog.
         */
        const val SNOOZE_1_DAY_MILLIS = 1000 * 3600 * 24
        const val MIN_TIME_SHOW_UPGRADE_DIALOG_MILLIS = SNOOZE_1_DAY_MILLIS * 3

        // Colors
        const val COLOR_BLACK = -0x1000000
        /**
         * These are packed ARGB ints in the form Color uses. An opaque alpha byte sets the sign
         * bit, which is why the literals are negative.
         */
        const val COLOR_NEXUS_RED = -0xffdc
        const val COLOR_RED = -0x10000
        const val COLOR_PINK = -0x4b01
        const val COLOR_PURPLE = -0xff01
        const val COLOR_BLUE = -0xff7501
        const val COLOR_ROYALBLUE = -0xfff501
        const val COLOR_NEXUS_BLUE = -0xff5107
        const val COLOR_CYAN = -0xff0001
        const val COLOR_NEXUS_GREEN = -0xff2800
        const val COLOR_GREEN = -0xff0100
        const val COLOR_AQUA = -0xff0001
        const val COLOR_YELLOW = -0x100
        const val COLOR_ORANGE = -0x8200
        const val COLOR_SEPIA4 = -0x49
        const val COLOR_NEXUS_YELLOW = -0x208ce
        const val COLOR_SEPIA3 = -0xbcf200
        const val COLOR_SEPIA2 = -0x9dbdc9
        const val COLOR_SEPIA1 = -0x24618f
        const val COLOR_WHITE = -0x1
        const val COLOR_LIME = -0xff1eca
        const val COLOR_DARK_PURPLE = -0x84ff22

        /**
         * Color.parseColor is a runtime call, so these cannot be const. They are computed once,
         * when the companion object is initialised.
         */
        val COLOR_COTTON_CANDY = Color.parseColor("#ADD8E6")
        val COLOR_BUBBLEGUM = Color.parseColor("#FF69B4")
        val COLOR_MINT_GREEN = Color.parseColor("#98FF98")
        val COLOR_LEMON_YELLOW = Color.parseColor("#FFF44F")

        // --- ENUMS ---
        enum class BackgroundType { COLOR, CUSTOM, TEXTURE }

        /**
         * id is the value stored as a string under Setting_BG. The ids are not contiguous: a
         * stored id with no entry, such as 3 or 13, reads back as BG_NEXUS through fromId.
         */
        enum class Background(val id: Int, val type: BackgroundType, @StringRes val title: Int) {
            BG_COLOR(-2, BackgroundType.COLOR, R.string.custom),
            BG_CUSTOM(-1, BackgroundType.CUSTOM, R.string.custom),

            BG_NEXUS(0, BackgroundType.TEXTURE, R.string.bg_nexus),
            BG_NEXUS_DARK(1, BackgroundType.TEXTURE, R.string.bg_nexus_dark),
            BG_NEXUS_WHITE(2, BackgroundType.TEXTURE, R.string.bg_nexus_white),

            BG_GRID(5, BackgroundType.TEXTURE, R.string.bg_grid),
            BG_HONEYCOMB(6, BackgroundType.TEXTURE, R.string.bg_honeycomb),
            BG_CARBON_FIBRE(7, BackgroundType.TEXTURE, R.string.bg_carbon),
            BG_BRUSHED_METAL(8, BackgroundType.TEXTURE, R.string.bg_metal),
            BG_BOOT(9, BackgroundType.TEXTURE, R.string.bg_tread),
            BG_GOO(10, BackgroundType.TEXTURE, R.string.bg_stone),
            BG_CAMO(11, BackgroundType.TEXTURE, R.string.bg_camo),
            BG_GOO2(12, BackgroundType.TEXTURE, R.string.bg_goo),
            BG_SQUARES(15, BackgroundType.TEXTURE, R.string.bg_tiles);

            /**
             * toString yields the id so an entry can be written straight into preferences;
             * setBackgroundImagePath does this with BG_CUSTOM, which gives "-1".
             */
            override fun toString() = id.toString()

            companion object {
                // A null id (from a missing or non-numeric stored value) and an unmatched id both
                // return BG_NEXUS. getTextures keeps declaration order and leaves out BG_COLOR and
                // BG_CUSTOM.
                fun fromId(id: Int?): Background = values().find { it.id == id } ?: BG_NEXUS
                fun getTextures(): List<Background> = values().filter { it.type == BackgroundType.TEXTURE }
            }
        }

        /**
         * These carry no data of their own. Each is turned into stored Setting_BG, Setting_FG and
         * tuning values inside applyPreset.
         */
        enum class PresetTheme {
            NEXUS_ORIGINAL,
            NEXUS_REVAMPED,
            NEXUS_S,
            GRID_BLUE,
            GRID_GREEN,
            GRID_RED,
            MATRIX,
            PIXELS,
            RETRO_ARCADE
        }
    }

    enum class ForegroundType { CUSTOM, SINGLE, MULTI }

    /**
     * Ids are stored as strings under Setting_FG and are not in declaration order; for example,
     * FG_SEPIA_TONE is 14 but listed last. getSingle and getMulti follow declaration order, not id
     * order. In getColorsFromForeground, SINGLE maps to one color, MULTI to a fixed palette and
     * CUSTOM to user-chosen colors.
     */
    enum class Foreground(val id: Int, val type: ForegroundType, @StringRes val title: Int) {
        FG_CUSTOM(-1, ForegroundType.CUSTOM, R.string.custom),

        FG_BLUE(1, ForegroundType.SINGLE, R.string.col_blue),
        FG_GREEN(2, ForegroundType.SINGLE, R.string.col_green),
        FG_RED(3, ForegroundType.SINGLE, R.string.col_red),
        FG_YELLOW(4, ForegroundType.SINGLE, R.string.col_yellow),
        FG_WHITE(5, ForegroundType.SINGLE, R.string.col_white),
        FG_PURPLE(6, ForegroundType.SINGLE, R.string.col_purple),
        FG_PINK(7, ForegroundType.SINGLE, R.string.col_pink),
        FG_ROYAL_BLUE(9, ForegroundType.SINGLE, R.string.col_royal_blue),
        FG_AQUA(10, ForegroundType.SINGLE, R.string.col_aqua),
        FG_BLACK(12, ForegroundType.SINGLE, R.string.col_black),
        FG_CYAN(15, ForegroundType.SINGLE, R.string.col_cyan),
        FG_ORANGE(16, ForegroundType.SINGLE, R.string.col_orange),

        FG_NEXUS(0, ForegroundType.MULTI, R.string.bg_nexus),
        FG_REVAMPED(8, ForegroundType.MULTI, R.string.part_revamped),
        FG_REVIVED(11, ForegroundType.MULTI, R.string.part_revived),
        FG_IRIDESCENCE(13, ForegroundType.MULTI, R.string.part_iridescence),
        FG_PURPLES(17, ForegroundType.MULTI, R.string.part_purples),
        FG_RAINBOW(18, ForegroundType.MULTI, R.string.part_rainbow),
        FG_CANDY(19, ForegroundType.MULTI, R.string.part_candy),
        FG_SEPIA_TONE(14, ForegroundType.MULTI, R.string.part_sepia);

        override fun toString() = id.toString()

        companion object {
            // A missing, non-numeric or unmatched id falls back to FG_NEXUS; for example, a stored
            // "20" yields FG_NEXUS.
            fun fromId(id: Int?): Foreground = values().find { it.id == id } ?: FG_NEXUS
            fun getSingle(): List<Foreground> = values().filter { it.type == ForegroundType.SINGLE }
            fun getMulti(): List<Foreground> = values().filter { it.type == ForegroundType.MULTI }
        }
    }

    /**
     * Uses the application context, so App.get() must already work when a Settings is constructed.
     * The preferences are opened once here and shared by every accessor and by prefs.
     */
    private val context = App.get().applicationContext
    private val preferences = context.getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    val isProVersion: Boolean get() = false

    val prefs: SharedPreferences
        get() = preferences

    // --- Presets ---
    fun clearAllSettingsAndFiles() {
        clearSettings(preferences)
        deleteAllThemes()
        deleteAllImages()
    }

    fun applyPreset(preset: PresetTheme) {
        // The reset matters because a preset leaves untouched any key it does not write. Without
        // it, Setting_Tails set to 55 by MATRIX would survive a later GRID_BLUE.
        clearSettings(preferences) // Fully reset changes before applying preset
        // All puts go to this one editor and take effect together with the single apply() at the
        // end.
        val editor = preferences.edit()

        when (preset) {
            PresetTheme.NEXUS_ORIGINAL -> {
                // Ids go in as strings because the background and foreground getters read them
                // with getString. An Int stored under these keys would make getString throw
                // ClassCastException.
                editor.putString("Setting_BG", "0")
                editor.putString("Setting_FG", "0")
            }
            PresetTheme.NEXUS_REVAMPED -> {
                editor.putString("Setting_BG", "0")
                editor.putString("Setting_FG", "8")
            }
            PresetTheme.NEXUS_S -> {
                editor.putString("Setting_BG", "0")
                editor.putString("Setting_FG", "0")
                editor.putInt("Setting_Part_Scale", 80)
            }
            PresetTheme.GRID_GREEN -> {
                editor.putString("Setting_BG", "5")
                editor.putString("Setting_FG", "2")
            }
            PresetTheme.GRID_BLUE -> {
                editor.putString("Setting_BG", "5")
                editor.putString("Setting_FG", "1")
            }
            PresetTheme.GRID_RED -> {
                editor.putString("Setting_BG", "5")
                editor.putString("Setting_FG", "3")
            }
            PresetTheme.MATRIX -> {
                editor.putString("Setting_Custom_Particles_No", "4")
                editor.putString("Setting_Direction", "6")
                // "-1" is FG_CUSTOM, so getColorsFromForeground takes its custom-color branch; "5"
                // is BG_GRID.
                editor.putString("Setting_FG", "-1")
                editor.putString("Setting_BG", "5")
                editor.putInt("Setting_SpawnDensity", 100)
                editor.putInt("Setting_SpeedMax", 60)
                editor.putInt("Setting_SpeedMin", 20)
                editor.putInt("fps", 45)
                editor.putInt("Setting_Part_Scale", 80)
                editor.putInt("Setting_Tails", 55)
                editor.putInt("particle_color1", -15991009)
                editor.putInt("particle_color2", COLOR_WHITE)
                editor.putInt("particle_color3", -16738558)
                editor.putInt("particle_color4", -16754423)
            }
            PresetTheme.PIXELS -> {
                editor.putString("Setting_BG", "1") // Nexus Dark
                editor.putString("Setting_FG", "17") // Purples
                editor.putInt("Setting_Tails", 0) // No tails
            }
            PresetTheme.RETRO_ARCADE -> {
                editor.putString("Setting_BG", "0") // Nexus
                editor.putString("Setting_FG", "0") // Nexus
                editor.putInt("Setting_Glow_Size", 0) // No Glow
                editor.putInt("Setting_Saturation_Head", 0) // No Tint
                editor.putInt("Setting_Saturation_Glow", 0) // No Tint
                editor.putInt("Setting_Saturation_Tail", 255) // Full Saturation
                editor.putInt("Setting_Tails", 70) // Lots of tails
            }
        }
        editor.apply()
    }

    // --- BACKGROUND getters + setters ---
    val background: Background
        get() {
            // A non-numeric string gives null from toIntOrNull and hence BG_NEXUS. The "0" default
            // is also BG_NEXUS.
            val id = preferences.getString("Setting_BG", "0")?.toIntOrNull()
            return Background.fromId(id)
        }

    val foreground: Foreground
        get() {
            val id = preferences.getString("Setting_FG", "0")?.toIntOrNull()
            return Foreground.fromId(id)
        }

    // --- FOREGROUND colors ---
    fun getColorsFromForeground(): List<Int> = getColorsFromForeground(foreground)

    /**
     * The when is an expression covering every Foreground, so adding an entry needs a branch here
     * or the code will not compile. Each palette keeps its listed order.
     */
    fun getColorsFromForeground(fg: Foreground): List<Int> {
        return when (fg) {
            Foreground.FG_NEXUS       -> listOf(COLOR_GREEN, COLOR_BLUE, COLOR_RED, COLOR_YELLOW)
            Foreground.FG_REVAMPED    -> listOf(COLOR_WHITE, COLOR_RED, COLOR_PURPLE, COLOR_PINK)
            // parseColor throws IllegalArgumentException on a malformed string, so these literals
            // must stay valid color strings.
            Foreground.FG_REVIVED     -> parseColors(listOf("#00ffff", "#ff6800", "#00ff27", "#e500ff"))
            Foreground.FG_IRIDESCENCE -> listOf(COLOR_LIME, COLOR_DARK_PURPLE, COLOR_AQUA, COLOR_WHITE)
            Foreground.FG_PURPLES     -> parseColors(listOf("#cc36ff", "#ff81d9", "#806cff", "#ebd3ff"))
            Foreground.FG_RAINBOW     -> listOf(COLOR_RED, COLOR_ORANGE, COLOR_YELLOW, COLOR_GREEN, COLOR_BLUE, COLOR_PURPLE)
            Foreground.FG_SEPIA_TONE  -> listOf(COLOR_SEPIA1, COLOR_SEPIA2, COLOR_SEPIA3, COLOR_SEPIA4)
            Foreground.FG_CANDY       -> listOf(COLOR_BUBBLEGUM, COLOR_COTTON_CANDY, COLOR_LEMON_YELLOW, COLOR_MINT_GREEN)
            // Reads eight custom colors, whose defaults cycle green, blue, red, yellow twice, then
            // keeps the first n, where n is the stored count. For example, "5" gives c1 to c5.
            // Counts 2 to 8 are honoured; any other number, including 1 or 9, gives just c1. A
            // non-numeric count makes toInt throw NumberFormatException.
            Foreground.FG_CUSTOM      -> {
                val c1 = getInt(R.string.pref_particle_color1, COLOR_GREEN)
                val c2 = getInt(R.string.pref_particle_color2, COLOR_BLUE)
                val c3 = getInt(R.string.pref_particle_color3, COLOR_RED)
                val c4 = getInt(R.string.pref_particle_color4, COLOR_YELLOW)
                val c5 = getInt(R.string.pref_particle_color5, COLOR_GREEN)
                val c6 = getInt(R.string.pref_particle_color6, COLOR_BLUE)
                val c7 = getInt(R.string.pref_particle_color7, COLOR_RED)
                val c8 = getInt(R.string.pref_particle_color8, COLOR_YELLOW)
                when (getString(R.string.prefs_custom_particles_no, "4")!!.toInt()) {
                    2 -> listOf(c1, c2)
                    3 -> listOf(c1, c2, c3)
                    4 -> listOf(c1, c2, c3, c4)
                    5 -> listOf(c1, c2, c3, c4, c5)
                    6 -> listOf(c1, c2, c3, c4, c5, c6)
                    7 -> listOf(c1, c2, c3, c4, c5, c6, c7)
                    8 -> listOf(c1, c2, c3, c4, c5, c6, c7, c8)
                    else -> listOf(c1)
                }
            }
            Foreground.FG_BLUE        -> listOf(COLOR_BLUE)
            Foreground.FG_GREEN       -> listOf(COLOR_GREEN)
            Foreground.FG_RED         -> listOf(COLOR_RED)
            Foreground.FG_YELLOW      -> listOf(COLOR_YELLOW)
            Foreground.FG_WHITE       -> listOf(COLOR_WHITE)
            Foreground.FG_PURPLE      -> listOf(COLOR_PURPLE)
            Foreground.FG_PINK        -> listOf(COLOR_PINK)
            Foreground.FG_ROYAL_BLUE  -> listOf(COLOR_ROYALBLUE)
            Foreground.FG_AQUA        -> listOf(COLOR_AQUA)
            Foreground.FG_BLACK       -> listOf(COLOR_BLACK)
            Foreground.FG_CYAN        -> listOf(COLOR_CYAN)
            Foreground.FG_ORANGE      -> listOf(COLOR_ORANGE)
        }
    }

    /**
     * Each string goes through Color.parseColor, so one bad entry throws for the whole list.
     */
    private fun parseColors(cols: List<String>): List<Int> = cols.map { Color.parseColor(it) }

    fun incrementLaunchCounter() {
        // An absent count reads 0, so the first call stores 1.
        val launchCount = preferences.getLong("launch_count", 0) + 1
        preferences.edit().putLong("launch_count", launchCount).apply()
        // The date is written only when the new count is at most 1 and no date is stored, so it is
        // set once. For example, with the count already at 1, the next call stores 2 and leaves
        // the date alone.
        if (launchCount <= 1 && preferences.getLong("date_firstlaunch", 0) == 0L) {
            preferences.edit().putLong("date_firstlaunch", System.currentTimeMillis()).apply()
        }
    }

    val appTitle: String
        get() = context.getString(R.string.app_name)

    /**
     * Returns true only when all of these hold: the user has not opted out, at least 7 launches
     * are counted, three days have passed since the first launch, and one day has passed since it
     * last returned true. A true result records now as date_lastshown, so a caller that gets true
     * should show the dialog then. For example, with a first launch at t and 7 launches, calls
     * before t + 259,200,000 ms return false, and the first call after that returns true. Calls
     * then return false for the next 86,400,000 ms.
     */
    fun shouldShowUpgradeDialog(): Boolean {
        if (preferences.getBoolean("dontshowupgradeagain", false)) return false
        val launchCount = preferences.getLong("launch_count", 0)
        val dateFirstLaunch = preferences.getLong("date_firstlaunch", 0)
        val dateLastShown = preferences.getLong("date_lastshown", 0)
        val nowTime = System.currentTimeMillis()

        // An absent date_firstlaunch reads 0, so in that case only the launch count and the
        // one-day snooze decide.
        if (launchCount >= 7 && nowTime >= dateFirstLaunch + MIN_TIME_SHOW_UPGRADE_DIALOG_MILLIS) {
            if (nowTime >= dateLastShown + SNOOZE_1_DAY_MILLIS) {
                preferences.edit().putLong("date_lastshown", nowTime).apply()
                return true
            }
        }
        return false
    }

    fun migratePreference() {
        // preference_version defaults to 0 when absent, so an install with no stored version also
        // takes the branch for versions below 3.
        val version = preferences.getInt("preference_version", 0)
        Timber.w("Preference version $version")
        if (version < 3) {
            migrate2point0UpgradePreferences(preferences)
        }
    }

    fun setBackgroundImagePath(path: String?) {
        // Null or empty paths are ignored and leave the background as it was. Otherwise Setting_BG
        // becomes "-1" (BG_CUSTOM) and the path is written in the same apply().
        if (path.isNullOrEmpty()) return
        preferences.edit().apply {
            putString("Setting_BG", Background.BG_CUSTOM.toString())
            putString("Setting_Background_URI", path)
            apply()
        }
    }

    /**
     * Keys are string resources resolved through the application context, so the key text lives in
     * resources rather than here. getColorsFromForeground reads the custom colors and their count
     * this way.
     */
    fun getInt(resId: Int, defaultValue: Int): Int =
        preferences.getInt(context.getString(resId), defaultValue)

    fun getBool(resId: Int, defaultValue: Boolean): Boolean =
        preferences.getBoolean(context.getString(resId), defaultValue)

    fun getString(resId: Int, defaultValue: String): String? =
        preferences.getString(context.getString(resId), defaultValue)
}
