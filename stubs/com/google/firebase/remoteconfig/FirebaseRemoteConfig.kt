// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which is not served. It keeps
// the defaults it is given; there is no server here, so a fetch brings nothing new and nothing is
// activated over them. A key with no value gives the library's static defaults: false, 0.0 and "".
package com.google.firebase.remoteconfig

import com.google.firebase.FirebaseApp

class FirebaseRemoteConfig internal constructor() {
    private val defaults = HashMap<String, String>()

    /** Settings rule fetches from a server; there is none here. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {}

    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>) {
        this.defaults.clear()
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
    }

    /** No server: a fetch brings nothing new, so there is nothing to activate and no update to tell of. */
    fun fetchAndActivate() {}

    fun activate() {}

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {}

    @Synchronized
    private fun value(key: String) = defaults[key]

    /**
     * Only "true", in any case, reads as true, whereas Remote Config also accepts values like 1,
     * yes and on.
     */
    fun getBoolean(key: String) = value(key)?.toBoolean() ?: false

    fun getDouble(key: String) = value(key)?.toDoubleOrNull() ?: 0.0

    fun getString(key: String) = value(key) ?: ""

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseApp.getInstance().remoteConfig
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long, val fetchTimeoutInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L
        var fetchTimeoutInSeconds = 60L
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds, fetchTimeoutInSeconds)
    }
}

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
