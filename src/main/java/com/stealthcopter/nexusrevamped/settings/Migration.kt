/*
 * Upgrades stored preferences from an older layout in three steps that must run in order: values
 * saved as strings become ints or a boolean, selected keys are copied to shorter names with the
 * old keys removed, and leftover keys are deleted. The rename step reads with getInt and
 * getBoolean, which throw ClassCastException on string values, so the conversion must finish
 * first; apply() updates the in-memory preferences at once, so each step sees the previous step's
 * writes.
 */
package com.stealthcopter.nexusrevamped.settings

import android.content.SharedPreferences
import timber.log.Timber

private fun migrateStringsToInts(preferences: SharedPreferences) {
    // Keys whose values may be stored as strings; a key that already holds an int, or is absent,
    // is left alone.
    val intPrefs = listOf(
        "Setting_BG_Color",
        "Setting_BG_TINT_COLOR",
        "Setting_Particle1Color",
        "Setting_Particle2Color",
        "Setting_Particle3Color",
        "Setting_Particle4Color",
        "Setting_ParticleColMax",
        "Setting_ParticleColMin",
        "Setting_Max_Particles",
        "Setting_FPS",
        "Setting_SpawnDensity",
        "Setting_Scale",
        "Setting_Rotation",
        "Setting_Power_Saver_Percent",
        "Setting_Saturation_Head",
        "Setting_Saturation_Tail",
        "Setting_Saturation_Glow",
        "Setting_Glow_Size",
        "Setting_Tails",
        "Setting_SpeedMin",
        "Setting_SpeedMax",
        "Setting_Part_Scale"
    )

    intPrefs.forEach {
        try {
            // Used only as a type probe: getInt throws ClassCastException when the stored value is
            // not an int, which selects the conversion branch.
            preferences.getInt(it, -1)
        } catch (e: ClassCastException) {
            // Migration needed as this settings is saved as a string, load it, parse to int and reload
            preferences.getString(it, null)?.let { value ->
                Timber.d("Migrating: $it $value")
                // For example a stored "30" becomes the int 30 under the same key.
                preferences.edit().putInt(it, value.toInt()).apply()
            } ?: run {
                return
            }
        }
    }

    try {
        // Same probe for the one boolean key; a stored "true" becomes true, and any other text
        // becomes false through toBoolean.
        preferences.getBoolean("Setting_SpeedSingle", true)
    } catch (e: ClassCastException) {
        preferences.getString("Setting_SpeedSingle", "true")?.let { value ->
            preferences.edit().putBoolean("Setting_SpeedSingle", value.toBoolean()).apply()
        }
    }
}

fun migrateSimplerNames(preferences: SharedPreferences) {
    val intPrefs = mapOf(
        "Setting_BG_Color" to "bg_color",
        "Setting_BG_TINT_COLOR" to "bg_tint_color",
        "Setting_Particle1Color" to "particle_color1",
        "Setting_Particle2Color" to "particle_color2",
        "Setting_Particle3Color" to "particle_color3",
        "Setting_Particle4Color" to "particle_color4",
        "Setting_FPS" to "fps",
    )

    val boolPrefs = mapOf(
        "Settings_Display_FPS" to "show_fps",
    )

    val stringPrefs = mapOf(
        "Setting_Custom_Particles_No" to "custom_particle_no",
    )

    // One editor gathers every copy and removal, and the single apply() at the end applies them.
    val editor = preferences.edit()

    intPrefs.forEach { (oldPref, newPref) ->
        if (preferences.contains(oldPref)) {
            // The default 1 is never used because contains was checked; e.g. Setting_FPS holding
            // 30 becomes fps = 30.
            editor.putInt(newPref, preferences.getInt(oldPref, 1))
        }
        // The old key is removed even when absent, so a second run leaves the new names untouched.
        editor.remove(oldPref)
    }

    stringPrefs.forEach { (oldPref, newPref) ->
        if (preferences.contains(oldPref)) {
            // Read as a string because this key is not in the int conversion list.
            editor.putString(newPref, preferences.getString(oldPref, null))
        }
        editor.remove(oldPref)
    }

    boolPrefs.forEach { (oldPref, newPref) ->
        if (preferences.contains(oldPref)) {
            editor.putBoolean(newPref, preferences.getBoolean(oldPref, true))
        }
        editor.remove(oldPref)
    }

    editor.apply()
}

fun migrate2point0UpgradePreferences(preferences: SharedPreferences) {
    // Migrate string values to integers
    migrateStringsToInts(preferences)

    // Rename prefs to nicer names
    migrateSimplerNames(preferences)

    // Delete extra prefs
    deleteOldPrefs(preferences)
}

/**
 * Setting_Rotation was converted to an int earlier but has no new name, so it is dropped here.
 */
fun deleteOldPrefs(preferences: SharedPreferences) {
    preferences.edit()
        .remove("Save_Slot_1")
        .remove("Save_Slot_2")
        .remove("Save_Slot_3")
        .remove("Save_Slot_4")
        .remove("Setting_Rotation")
        .apply()
}
