/*
 * Flattens one download update into a string-keyed map, storing the state as its integer code.
 */
package com.talriren.flutter.permission.wee_permission

class DownloadMessage(
    val url: String,
    val state: DownloadState,
    val progress: Double,
) {
    fun toMap(): HashMap<String, Any> {
        return hashMapOf(
            "url" to url,
            "state" to state.state,
            "progress" to progress
        )
    }
}
