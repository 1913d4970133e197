/*
 * Touch reaction settings screen, built by SettingsFragment from R.xml.reaction_touch.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import com.stealthcopter.nexusrevamped.R

class SettingsReactionTouchFragment : SettingsFragment(R.xml.reaction_touch)
