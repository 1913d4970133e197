package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.SharedPreferences
import com.stealthcopter.nexusrevamped.App

/**
 * Convenience function for removing a setting using string resource
 */
fun SharedPreferences.Editor.remove(res: Int): SharedPreferences.Editor {
    // The key comes from the application context, so this works without a fragment or activity.
    return remove(App.get().getString(res))
}
