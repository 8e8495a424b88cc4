// Stand-in for Firebase Crashlytics, which is served but can't run here: its getInstance() throws
// until a FirebaseApp is initialised, and that needs a real Firebase project's app id and API key.
// This one writes to Android's log under the tag "Crashlytics" and keeps nothing else.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Non-fatal exception", throwable)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
