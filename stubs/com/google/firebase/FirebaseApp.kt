// Stand-in for Firebase's app (com.google.firebase), which needs the product's keys that nobody may
// make up: one default app per application, holding that app's Remote Config.
package com.google.firebase

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseApp private constructor(val applicationContext: Context) {
    internal val remoteConfig by lazy { FirebaseRemoteConfig() }

    companion object {
        private var default: FirebaseApp? = null

        @JvmStatic @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            // Another application replaces the default, whereas Firebase keeps the first.
            if (default?.applicationContext !== context.applicationContext) default = FirebaseApp(context.applicationContext)
            return default
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = default ?: throw IllegalStateException("Default FirebaseApp is not initialized")
    }
}
