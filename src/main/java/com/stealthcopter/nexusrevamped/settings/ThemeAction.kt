/*
 * Names the two kinds of action a theme entry can receive.
 */
package com.stealthcopter.nexusrevamped.settings

enum class ThemeAction {
    CLICK,
    DELETE
}
