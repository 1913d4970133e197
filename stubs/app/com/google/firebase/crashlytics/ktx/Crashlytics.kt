// Stand-in for Crashlytics' Kotlin extensions (com.google.firebase:firebase-crashlytics-ktx), which
// are not served here: the crashlytics property and setCustomKeys { key(...) }.
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()

fun FirebaseCrashlytics.setCustomKeys(init: KeyValueBuilder.() -> Unit) {
    KeyValueBuilder(this).init()
}

class KeyValueBuilder(private val crashlytics: FirebaseCrashlytics) {
    fun key(key: String, value: Boolean) = crashlytics.setCustomKey(key, value)

    fun key(key: String, value: String) = crashlytics.setCustomKey(key, value)
}
