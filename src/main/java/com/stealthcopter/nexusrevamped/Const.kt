/*
 * Holds shared constants: the preference file name, the default frame rate and particle defaults,
 * plus the store name resolved from a string resource.
 */
package com.stealthcopter.nexusrevamped

object Const {

    const val ACTION_SELECT_IMAGE = 1

    const val PACKAGE_ID_PRO = "com.stealthcopter.nexusrevampedpro"

    const val DEFAULT_FPS = 30

    private val APP_STORE_NAME: Int = R.string.app_store_google

    /**
     * Resolved on each access through App.get(), so it works only after App.onCreate has run.
     */
    val appStoreName: String
        get() = App.get().baseContext.getString(
            APP_STORE_NAME
        )

    // Shared preference file
    const val SHARED_PREFS_NAME = "NexusRevampedSettings"

    const val particleDefaultLength = 55

    // Particle colour saturation
    const val particleDefaultGlowSize = 10
    const val particleDefaultSaturationHead = 180
    const val particleDefaultSaturationTail = 90
    const val particleDefaultSaturationGlow = 50
}
