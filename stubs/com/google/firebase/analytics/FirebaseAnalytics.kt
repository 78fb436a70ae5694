// Stand-in for Firebase Analytics, whose served build turns itself off without the product's keys:
// it records each event it is given in the log (tag FirebaseAnalytics), with its parameters.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event $name ${params?.keySet()?.sorted()?.associateWith { params.get(it) } ?: "{}"}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
