/*
 * One theme list entry: a preset, a saved custom theme, or a placeholder with neither.
 */
package com.stealthcopter.nexusrevamped.settings

data class ThemeItem (
    val title: String,
    val presetValue: Settings.Companion.PresetTheme? = null,
    val customId: Long? = null,
    val image: Int? = null,
    val map: Map<String, Any>? = null,
) {
    val isPreset = presetValue != null
    val isCustom = customId != null
}
