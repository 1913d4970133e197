/*
 * Shows the physics screen from R.xml.physics with only the base behaviour.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import com.stealthcopter.nexusrevamped.R

class SettingsPhysicsFragment : SettingsFragment(R.xml.physics)
