/*
 * Reaction settings screen built from R.xml.reaction, with the Screen_Battery key also passed to
 * SettingsFragment.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import com.stealthcopter.nexusrevamped.R

class SettingsReactionFragment : SettingsFragment(R.xml.reaction, listOf("Screen_Battery"))
