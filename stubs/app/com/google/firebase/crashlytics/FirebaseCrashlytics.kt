// Stand-in for Firebase Crashlytics, whose artifacts are not served and whose service can't be
// reached here. It keeps what it is given (messages, exceptions, keys and the collection flag)
// instead of sending it.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    val messages = mutableListOf<String>()
    val exceptions = mutableListOf<Throwable>()
    val customKeys = mutableMapOf<String, Any>()
    var isCrashlyticsCollectionEnabled = false
        private set

    fun log(message: String) {
        messages.add(message)
    }

    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
    }

    fun setCustomKey(key: String, value: Any) {
        customKeys[key] = value
    }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
