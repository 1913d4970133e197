/*
 * Saves, lists, loads and deletes custom themes, each a JSON snapshot of the settings preferences
 * stored as theme_<id>.json in the app's files directory, optionally paired with a copy of the
 * current background image. Saving copies all preferences except the keys in ignoreForClear, plus
 * a name entry; loading first clears the same non-ignored keys and then writes the stored values
 * back. loadCustomThemes finds saved themes by file name and reads each name from its JSON, while
 * loadPresetThemes builds a fixed list of preset entries. The delete helpers remove theme files or
 * background images by matching file names.
 */
package com.stealthcopter.nexusrevamped.settings

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.stealthcopter.nexusrevamped.App
import com.stealthcopter.nexusrevamped.R
import java.io.File
import java.io.InvalidClassException
import kotlin.math.abs
import kotlin.random.Random
import timber.log.Timber

/**
 * Each custom theme has its own file named by its numeric id, e.g. id 42 gives theme_42.json.
 */
private fun getThemeFile(id: Long) = File(App.get().getFilesDir(), "theme_$id.json")

/**
 * With no id this is the current background image; with an id it is the copy kept with that saved
 * theme.
 */
fun getBackgroundImage(id: Long? = null) = File(App.get().getFilesDir(), if (id == null) "background.image" else "background_$id.image")

fun loadCustomThemes(): List<ThemeItem> {
    val filesDir = App.get().filesDir
    val fileMap = mutableMapOf<Long, String>()
    filesDir.listFiles()?.forEach { file ->
        if (file.isFile) {
            // The captured digits become the theme id, and the display name is read by parsing the
            // file.
            val regex = Regex("theme_(\\d+).json")
            val matchResult = regex.find(file.name)
            if (matchResult != null) {
                val id = matchResult.groupValues[1].toLong()
                fileMap[id] = loadThemeName(id)
            }
        }
    }
    // With no saved themes a single placeholder entry is returned, with neither a preset nor a
    // custom id.
    return if (fileMap.isEmpty()) {
        listOf(ThemeItem(App.get().getString(R.string.no_custom_themes_saved_yet)))
    } else {
        fileMap.map {
            ThemeItem(it.value, customId = it.key)
        }
    }
}

fun loadPresetThemes(): List<ThemeItem> {
    return listOf(
        ThemeItem(
            App.get().getString(R.string.preset_original),
            Settings.Companion.PresetTheme.NEXUS_ORIGINAL,
            image = R.drawable.ps_nexus
        ),
        ThemeItem(
            App.get().getString(R.string.preset_revamped),
            Settings.Companion.PresetTheme.NEXUS_REVAMPED,
            image = R.drawable.ps_nexusrev
        ),
        ThemeItem(
            App.get().getString(R.string.preset_nexus_s),
            Settings.Companion.PresetTheme.NEXUS_S,
            image = R.drawable.ps_nexus
        ),
        ThemeItem(
            App.get().getString(R.string.preset_grid_blue),
            Settings.Companion.PresetTheme.GRID_BLUE,
            image = R.drawable.ps_bluegrid
        ),
        ThemeItem(
            App.get().getString(R.string.preset_grid_green),
            Settings.Companion.PresetTheme.GRID_GREEN,
            image = R.drawable.ps_greengrid
        ),
        ThemeItem(
            App.get().getString(R.string.preset_grid_red),
            Settings.Companion.PresetTheme.GRID_RED,
            image = R.drawable.ps_redgrid
        ),
        ThemeItem(
            App.get().getString(R.string.preset_matrix),
            Settings.Companion.PresetTheme.MATRIX,
            image = R.drawable.ps_matrix
        ),
        ThemeItem(
            App.get().getString(R.string.preset_purple_pixels),
            Settings.Companion.PresetTheme.PIXELS,
            image = R.drawable.ps_pixels
        ),
        ThemeItem(
            App.get().getString(R.string.preset_retro_arcade),
            Settings.Companion.PresetTheme.RETRO_ARCADE,
            image = R.drawable.ps_retro_arcade
        ),
    )
}

private fun loadTheme(id: Long): MutableMap<String, Any> {
    val json = getThemeFile(id).readText()
    val mapType = object : TypeToken<MutableMap<String, Any>>() {}.type
    // Gson turns JSON numbers into Double when the target is Any, which is why the loader below
    // converts Doubles back to ints.
    return Gson().fromJson(json, mapType)
}

fun loadTheme(preferences: SharedPreferences, id: Long): Boolean {
    // Non-ignored keys are removed first so settings absent from the theme do not keep their
    // current values.
    clearSettings(preferences)

    val map = loadTheme(id)

    Timber.d("Load: map $map")

    preferences.edit().apply {
        map.forEach { (key, value) ->
            Timber.d("Load: $key $value")
            // Every number is stored back as an Int, so 30.0 read from JSON becomes 30; nested
            // lists or objects throw InvalidClassException.
            when (value) {
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Float -> putInt(key, value.toInt())
                is Double -> putInt(key, value.toInt())
                else -> throw InvalidClassException("${value::class.java} is not a valid type")
            }
        }
        apply()
    }
    // Only true is returned; failures surface as exceptions, e.g. when the theme file cannot be
    // read.
    return true
}

fun loadThemeName(id: Long): String {
    val map = loadTheme(id)
    // Falls back to "unnamed" when the name entry is missing or not a string.
    return map["name"] as? String ?: "unnamed"
}

fun saveTheme(preferences: SharedPreferences, name: String) {
    // The "name" entry put next replaces any name a previous load wrote into the preferences.
    val map = preferences.all.filter {
        !ignoreForClear.contains(it.key)
    }.toMutableMap()

    map.put("name", name)

    Timber.d("Save: map $map")

    // The random id becomes part of both the theme file name and the image copy name.
    val id = abs(Random.nextLong())

    val json = Gson().toJson(map)
    getThemeFile(id).writeText(json)

    val imageFile = getBackgroundImage()
    if (imageFile.exists()) {
        // With overwrite false, copyTo throws if an image for this id already exists.
        imageFile.copyTo(getBackgroundImage(id), false)
    }
}

fun deleteTheme(id: Long) {
    getThemeFile(id).delete()

    // Only the theme's own background copy is removed; the current background.image stays.
    val imageFile = getBackgroundImage(id)
    if (imageFile.exists()) {
        imageFile.delete()
    }
}

fun deleteAllThemes() {
    App.get().getFilesDir().listFiles()?.forEach { file ->
        if (file.isFile) {
            // Same file-name pattern as loadCustomThemes, so every theme listed there is deleted.
            val regex = Regex("theme_(\\d+).json")
            val matchResult = regex.find(file.name)
            if (matchResult != null) {
                Timber.d("Deleting $file")
                file.delete()
            }
        }
    }
}

fun deleteAllImages() {
    App.get().getFilesDir().listFiles()?.forEach { file ->
        if (file.isFile) {
            // Matches both the current background.image and every per-theme background_<id>.image.
            val regex = Regex("background.*\\.image")
            val matchResult = regex.find(file.name)
            if (matchResult != null) {
                Timber.d("Deleting $file")
                file.delete()
            }
        }
    }
}

fun deleteBackgroundImage() {
    val file = getBackgroundImage()
    if (file.exists()) {
        file.delete()
    }
}

fun clearSettings(preferences: SharedPreferences) {
    // Removals are collected on one editor and applied together; loadTheme relies on this before
    // writing a theme.
    preferences.edit().apply {
        preferences.all.keys.forEach { key->
            if (!ignoreForClear.contains(key)) {
                remove(key)
            }
        }
        apply()
    }
}

/**
 * Keys kept by clearSettings and left out of saved themes, so saving or loading a theme leaves
 * them as they are.
 */
private val ignoreForClear = arrayOf(
    "date_firstlaunch",
    "date_lastshown",
    "launch_count",
    "tracking",
    "FirstRun",
    "preference_version",
    "shown_wallpaper_dialog",
    "dontshowupgradeagain",
)
