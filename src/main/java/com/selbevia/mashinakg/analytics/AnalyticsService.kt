/*
 * Sends app events to Firebase Analytics. Each event is turned into a map, then a bundle, and
 * logged under its own event name through the shared instance taken when the service is created.
 */
package com.selbevia.mashinakg.analytics

import com.selbevia.mashinakg.analytics.events.Event
import com.selbevia.mashinakg.common.SharedData
import com.selbevia.mashinakg.utils.mapToBundle
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsService {
    val firebaseAnalytics: FirebaseAnalytics = SharedData.getFirebaseAnalytics()

    fun logEvent(event: Event) {
        faLogEvent(event)
    }

    private fun faLogEvent(event: Event) {
        val bundle = mapToBundle(event.toMap())
        firebaseAnalytics.logEvent(event.eventName, bundle)
    }
}
