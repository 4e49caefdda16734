/*
 * Gives access to the Firebase Remote Config instance, and through init sets a ten-minute minimum
 * fetch interval and the in-app defaults.
 */
package com.selbevia.mashinakg.common

import com.selbevia.mashinakg.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings

class RemoteConfigFBDataSource {

    private val configSettings: FirebaseRemoteConfigSettings = remoteConfigSettings {
        minimumFetchIntervalInSeconds = 600
    }

    fun init() {
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * This is a getter, so each access reads Firebase.remoteConfig instead of a stored field.
     */
    val remoteConfig: FirebaseRemoteConfig get() = Firebase.remoteConfig

}
