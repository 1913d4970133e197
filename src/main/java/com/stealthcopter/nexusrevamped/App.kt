/*
 * Bootstraps the app process: onCreate stores the instance for get(), sets Crashlytics custom
 * keys, plants a Timber tree that forwards logs and throwables to Crashlytics, enables collection,
 * then runs the settings preference migration.
 */
package com.stealthcopter.nexusrevamped

import android.app.Application
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.google.firebase.ktx.Firebase
import com.stealthcopter.nexusrevamped.settings.Settings
import timber.log.Timber

class App : Application() {

    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Verbose and debug messages are dropped here; info and above go to the Crashlytics
            // log, and an attached throwable is also recorded as a non-fatal exception.
            if (priority != Log.VERBOSE && priority != Log.DEBUG) {
                Firebase.crashlytics.log(message)
                if (t != null) {
                    Firebase.crashlytics.recordException(t)
                }
            }
        }
    }

    companion object {
        /**
         * Assigned first thing in onCreate; calling get() before that throws an
         * uninitialized-property exception.
         */
        private lateinit var instance: App
        fun get(): App {
            return instance
        }
    }

    private fun setCrashlyticsKeys() {
        try {
            Firebase.crashlytics.setCustomKeys {
                key("debug", false)
                key("market", "google")
                key("locale", resources.configuration.locale.displayName)
            }
        } catch (e: Exception) {
        }
    }

    private fun setupCrashReporting() {
        // Setup firebase crash reporting
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
    }

    private fun setupLogging() {
        setCrashlyticsKeys()
        Timber.plant(CrashReportingTree())
    }

    override fun onCreate() {
        instance = this
        super.onCreate()
        setupLogging()
        setupCrashReporting()
        Settings().migratePreference()
    }
}
