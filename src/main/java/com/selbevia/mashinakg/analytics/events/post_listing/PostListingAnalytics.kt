/*
 * Sends one analytics event for each step of the create-listing flow: start, type selection,
 * catalog details, options, final details, photos, phone and completion. Each method builds the
 * matching event object from its own arguments and hands it to the single AnalyticsService that
 * the instance holds. The first three methods log every call as given. Every later method first
 * checks typeId against TypeIdListing and silently drops the event when the id is not one of its
 * constants. The methods share no other state and nothing enforces the order in which they are
 * called.
 */
package com.selbevia.mashinakg.analytics.events.post_listing

import com.selbevia.mashinakg.analytics.AnalyticsService
import com.selbevia.mashinakg.analytics.events.CompletionStatus
import com.selbevia.mashinakg.analytics.events.CreateListingAddPhone
import com.selbevia.mashinakg.analytics.events.CreateListingAddPhotos
import com.selbevia.mashinakg.analytics.events.CreateListingCompleted
import com.selbevia.mashinakg.analytics.events.CreateListingFinalDetailsCompleted
import com.selbevia.mashinakg.analytics.events.CreateListingFinalDetailsStart
import com.selbevia.mashinakg.analytics.events.CreateListingSelectCatalogCompleted
import com.selbevia.mashinakg.analytics.events.CreateListingSelectCatalogStart
import com.selbevia.mashinakg.analytics.events.CreateListingSelectOptionsCompleted
import com.selbevia.mashinakg.analytics.events.CreateListingSelectOptionsStart
import com.selbevia.mashinakg.analytics.events.CreateListingSelectTypeCompleted
import com.selbevia.mashinakg.analytics.events.CreateListingSelectTypeStart
import com.selbevia.mashinakg.analytics.events.CreateListingStart

class PostListingAnalytics {
    /**
     * Each PostListingAnalytics builds its own AnalyticsService here, and the property is public,
     * so callers can also reach it directly.
     */
    val analyticsService = AnalyticsService()

    /**
     * Logged with no validation, since this step carries no type id to check.
     */
    fun sendCreateListingStartEvent(userId: Int, entryPoint: String) {
        val event = CreateListingStart(userId, entryPoint)
        analyticsService.logEvent(event)
    }

    fun sendCreateListingSelectTypeStartEvent(userId: Int) {
        analyticsService.logEvent(
            CreateListingSelectTypeStart(userId)
        )
    }

    /**
     * typeId is nullable and is not checked against TypeIdListing, so this completion event is
     * logged even when typeId is null or unknown.
     */
    fun sendCreateListingSelectTypeCompletedEvent(
        userId: Int,
        typeId: Int? = null,
        hasError: Boolean,
        postListingErrorType: PostListingErrorType? = null,
        completionStatus: CompletionStatus,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        analyticsService.logEvent(
            CreateListingSelectTypeCompleted(
                userId,
                typeId,
                hasError,
                postListingErrorType,
                completionStatus,
                errorApiCode,
                errorApiDesc
            )
        )
    }

    /**
     * The event is dropped without any error when typeId is not a TypeIdListing id; 7 or 25 are
     * dropped, while 1 (CARS) passes.
     */
    fun sendCreateListingSelectCatalogDetailsStartEvent(userId: Int, typeId: Int) {
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingSelectCatalogStart(
                    userId, typeId
                )
            )
        }
    }

    /**
     * filledBlocks can come from Set<String>.toListingBlocks() and is passed through as given,
     * null included.
     */
    fun sendCreateListingSelectCatalogDetailsCompletedEvent(
        userId: Int,
        typeId: Int,
        hasError: Boolean,
        postListingErrorType: PostListingErrorType? = null,
        completionStatus: CompletionStatus,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null,
        filledBlocks: ArrayList<ListingBlocks>? = null
        ) {
        // Same typeId gate as the start event, so a catalog step whose start was logged gets its
        // completion logged for the same id.
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingSelectCatalogCompleted(
                    userId, typeId, hasError, postListingErrorType, completionStatus, errorApiCode, errorApiDesc, filledBlocks
                )
            )
        }
    }


    fun sendCreateListingSelectOptionsStartEvent(userId: Int, typeId: Int) {
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingSelectOptionsStart(
                    userId, typeId
                )
            )
        }
    }

    /**
     * Unlike the catalog, final-details and listing completions, this event carries no API error
     * code or description.
     */
    fun sendCreateListingSelectOptionsCompletedEvent(
        userId: Int,
        typeId: Int,
        hasError: Boolean,
        postListingErrorType: PostListingErrorType? = null,
        completionStatus: CompletionStatus
    ) {
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingSelectOptionsCompleted(
                    userId, typeId, hasError, postListingErrorType, completionStatus
                )
            )
        }
    }

    fun sendCreateListingFinalDetailsStartEvent(userId: Int, typeId: Int) {
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingFinalDetailsStart(
                    userId, typeId
                )
            )
        }
    }

    /**
     * The photo arguments go into the event unchanged, and the error here is a free-form string
     * rather than a PostListingErrorType.
     */
    fun sendCreateListingAddPhotosEvent(
        userId: Int,
        typeId: Int,
        hasError: Boolean,
        error: String? = null,
        photoCount: Int,
        photoFormats: ArrayList<String>,
        photoSizes: ArrayList<Int>
    ) {
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingAddPhotos(
                    userId, typeId, hasError, error, photoCount, photoFormats, photoSizes
                )
            )
        }
    }

    fun sendCreateListingAddPhoneEvent(
        userId: Int,
        typeId: Int,
        hasError: Boolean,
        postListingErrorType: PostListingErrorType? = null,
        completionStatus: CompletionStatus
    ) {
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingAddPhone(
                    userId,
                    typeId,
                    completionStatus,
                    hasError,
                    postListingErrorType
                )
            )
        }
    }

    /**
     * photoError and phoneError are sent alongside the overall hasError flag; regionId and townId
     * default to null.
     */
    fun sendCreateListingFinalDetailsCompletedEvent(
        userId: Int,
        typeId: Int,
        regionId: Int? = null,
        townId: Int? = null,
        vinPresent: Boolean,
        videoPresent: Boolean,
        photoCount: Int,
        descriptionLength: Int,
        hasError: Boolean,
        photoError: Boolean,
        phoneError: Boolean,
        postListingErrorType: PostListingErrorType? = null,
        completionStatus: CompletionStatus,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingFinalDetailsCompleted(
                    userId,
                    typeId,
                    regionId,
                    townId,
                    vinPresent,
                    videoPresent,
                    photoCount,
                    descriptionLength,
                    hasError,
                    photoError,
                    phoneError,
                    postListingErrorType,
                    completionStatus,
                    errorApiCode,
                    errorApiDesc
                )
            )
        }
    }

    /**
     * This is the final step of the flow, and like the other typed steps it is skipped for an
     * unknown typeId.
     */
    fun sendCreateListingCompletedEvent(
        userId: Int,
        typeId: Int,
        hasError: Boolean,
        postListingErrorType: PostListingErrorType? = null,
        completionStatus: CompletionStatus,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        if(TypeIdListing.isValidTypeId(typeId)) {
            analyticsService.logEvent(
                CreateListingCompleted(
                    userId, typeId, hasError, postListingErrorType, completionStatus, errorApiCode, errorApiDesc
                )
            )
        }
    }

}
