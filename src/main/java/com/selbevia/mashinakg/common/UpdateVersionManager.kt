/*
 * Decides whether the app must be force-updated by comparing its built-in version with a minimum
 * version read from Remote Config. needHardUpdateAsync starts needHardUpdate on the main
 * dispatcher and calls the callback there, while the fetch and the comparison run on the IO
 * dispatcher.
 */
package com.selbevia.mashinakg.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class UpdateVersionManager(private val fbDataSource: RemoteConfigFBDataSource) {

    private val actualVersion = "2.7.5"

    fun needHardUpdateAsync(callback: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val needUpdate = needHardUpdate()
            callback(needUpdate)
        }
    }

    suspend fun needHardUpdate(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Fetch the latest values asynchronously
            fbDataSource.remoteConfig.fetchAndActivate().await()

            // Get the hard_update_version value from Firebase Remote Config
            val requiredVersion = fbDataSource.remoteConfig.getString(HARD_UPDATE_VERSION)

            // The result is true only when the built-in version is lower. For example, 2.7.5
            // against 2.8 compares 7 with 8 and gives -1.
            return@withContext compareVersions(actualVersion, requiredVersion) < 0
        } catch (_: Exception) {
            // If the fetch or the read fails, no forced update is required.
            false // Return false if there is any error
        }
    }

    private fun compareVersions(v1: String, v2: String): Int {
        // Non-numeric and missing parts count as 0, so 2.7 equals 2.7.0.
        val parts1 = v1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = v2.split(".").map { it.toIntOrNull() ?: 0 }

        val max = maxOf(parts1.size, parts2.size)

        for (i in 0 until max) {
            val part1 = parts1.getOrElse(i) { 0 }
            val part2 = parts2.getOrElse(i) { 0 }

            if (part1 != part2) {
                return part1 - part2
            }
        }

        return 0
    }

    companion object {
        const val HARD_UPDATE_VERSION = "hard_update_version_android_test"
    }
}
