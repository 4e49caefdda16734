/*
 * Tracks a user's progress through the multi-step listing-creation flow and reports each stage to
 * `PostListingAnalytics`. `flowStep` starts at 3 (catalog details). The check methods compare the
 * screen step the caller reports with per-type end steps held in two companion maps. On a match, a
 * check method sends the stage's completed event, then the next stage's start event, and then
 * advances `flowStep`. When the user fails or leaves, `sendAbandonedEvent` uses the current
 * `flowStep` to pick which stage's event is sent as ABANDONED. `typeId` has to be set before the
 * check methods run, because it is the key into both maps.
 */
package com.selbevia.mashinakg.postad.presentation.post_ad

import androidx.lifecycle.ViewModel

import com.selbevia.mashinakg.analytics.events.CompletionStatus
import com.selbevia.mashinakg.analytics.events.post_listing.ListingBlocks
import com.selbevia.mashinakg.analytics.events.post_listing.toListingBlocks
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingAnalytics
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType
import com.selbevia.mashinakg.analytics.events.post_listing.TypeIdListing
import com.selbevia.mashinakg.utils.IntExtensions.Companion.positiveOrNull
import com.selbevia.mashinakg.utils.keysSet

import org.json.JSONObject

class PostAdViewModel : ViewModel() {

    companion object {
        /**
         * Maps a listing type id to the screen step that ends catalog-detail selection, for
         * example CARS ends at step 10 and TRAILERS at step 4. Looking up a type id that is not in
         * the map gives null, which never equals a step, so no event fires for that type.
         */
        private val finishSelectDetailStepByTypeId: Map<Int, Int> =
            mapOf(
                TypeIdListing.CARS.id to 10,
                TypeIdListing.LIGHT_COMMERCIAL.id to 8,
                TypeIdListing.TRUCKS.id to 8,
                TypeIdListing.BUSES.id to 8,
                TypeIdListing.TRUCK_TRACTORS.id to 7,
                TypeIdListing.TRAILERS.id to 4,
                TypeIdListing.AUTO_CRANES.id to 5,
                TypeIdListing.BULLDOZERS.id to 5,
                TypeIdListing.FORKLIFTS.id to 5,
                TypeIdListing.EXCAVATORS.id to 5,
                TypeIdListing.AGRICULTURE.id to 5,
                TypeIdListing.MUNICIPAL.id to 5,
                TypeIdListing.SELF_LOADERS.id to 5,
                TypeIdListing.CONSTRUCTION.id to 5,
                TypeIdListing.MOTORCYCLES.id to 5,
                TypeIdListing.BUGGY.id to 5,
                TypeIdListing.ATV.id to 5,
                TypeIdListing.SCOOTERS.id to 5,
                TypeIdListing.KARTING.id to 5,
                TypeIdListing.SNOWMOBILES.id to 5
            )

        /**
         * Maps a listing type id to the step that ends option selection. For every type this is
         * one more than its value in the detail map, for example CARS 10 then 11 and
         * TRUCK_TRACTORS 7 then 8.
         */
        private val finishSelectOptionsStepByTypeId: Map<Int, Int> =
            mapOf(
                TypeIdListing.CARS.id to 11,
                TypeIdListing.LIGHT_COMMERCIAL.id to 9,
                TypeIdListing.TRUCKS.id to 9,
                TypeIdListing.BUSES.id to 9,
                TypeIdListing.TRUCK_TRACTORS.id to 8,
                TypeIdListing.TRAILERS.id to 5,
                TypeIdListing.AUTO_CRANES.id to 6,
                TypeIdListing.BULLDOZERS.id to 6,
                TypeIdListing.FORKLIFTS.id to 6,
                TypeIdListing.EXCAVATORS.id to 6,
                TypeIdListing.AGRICULTURE.id to 6,
                TypeIdListing.MUNICIPAL.id to 6,
                TypeIdListing.SELF_LOADERS.id to 6,
                TypeIdListing.CONSTRUCTION.id to 6,
                TypeIdListing.MOTORCYCLES.id to 6,
                TypeIdListing.BUGGY.id to 6,
                TypeIdListing.ATV.id to 6,
                TypeIdListing.SCOOTERS.id to 6,
                TypeIdListing.KARTING.id to 6,
                TypeIdListing.SNOWMOBILES.id to 6
            )
    }

    val analyticaService: PostListingAnalytics = PostListingAnalytics()
    var userId: Int = -1
    /**
     * Used as the lookup key into both step maps and sent with every event. The check methods
     * compare against whatever value it holds when they are called.
     */
    var typeId: Int = -1

    /**
     * These flags are set from outside and copied into both final-details events; this class never
     * resets them.
     */
    var photoUploadError: Boolean = false
    var phoneUploadError: Boolean = false

    /***
     * Flow steps:
     * 3 -> select catalog details
     * 4 -> select options
     * 5 -> final details
     */
    private var flowStep: Int = 3

    /**
     * Example: with typeId CARS and step 10, it sends the details-completed event, then the
     * options-start event, and moves `flowStep` from 3 to 4. Step 9 does nothing. Each matching
     * call increments `flowStep` again, even if the step was already reported.
     */
    fun checkSuccessSelectDetail(step: Int, params: JSONObject) {
        if (finishSelectDetailStepByTypeId[typeId] == step) {
            sendSuccessSelectDetailEvent(params)
            flowStep++
        }
    }

    /**
     * On a match, it sends the options-completed event and then the final-details start event, and
     * moves `flowStep` from 4 to 5.
     */
    fun checkSuccessSelectOptionStep(step: Int) {
        if (finishSelectOptionsStepByTypeId[typeId] == step) {
            sendSuccessSelectOptionsCompletedEvent()
            flowStep++
        }
    }

    /**
     * There is no step check here. Every call sends the event and increments `flowStep`, so after
     * one call from step 5 it becomes 6, and any later abandonment falls into the `else` branch of
     * `sendAbandonedEvent`.
     */
    fun checkSuccessFinalDetailsStep(params: JSONObject, photoCount: Int?) {
        sendSuccessFinalDetailsCompletedEvent(params = params, photoCount = photoCount)
        flowStep++
    }

    fun sendSuccessSelectDetailEvent(params: JSONObject) {
        val blocksParams = getSelectDetailList(params)

        analyticaService.sendCreateListingSelectCatalogDetailsCompletedEvent(
            userId = userId,
            typeId = typeId,
            hasError = false,
            completionStatus = CompletionStatus.SUCCESS,
            filledBlocks = blocksParams
        )
        // The next stage's start event is sent only after the current stage's completed event, so
        // the two arrive in flow order.
        sendStartSelectOptionsEvent()
    }

    fun sendStartSelectOptionsEvent() {
        analyticaService.sendCreateListingSelectOptionsStartEvent(
            userId = userId,
            typeId = typeId
        )
    }

    fun sendSuccessSelectOptionsCompletedEvent() {
        analyticaService.sendCreateListingSelectOptionsCompletedEvent(
            userId = userId,
            typeId = typeId,
            hasError = false,
            completionStatus = CompletionStatus.SUCCESS
        )
        sendStartFinalDetailsEvent()
    }

    fun sendStartFinalDetailsEvent() {
        analyticaService.sendCreateListingFinalDetailsStartEvent(
            userId = userId,
            typeId = typeId
        )
    }

    /**
     * `optInt` falls back to 0 when "region" or "town" is missing or not numeric. A missing
     * "description" gives a length of 0. VIN and video only check whether the key is present, not
     * what value it holds.
     */
    fun sendSuccessFinalDetailsCompletedEvent(params: JSONObject, photoCount: Int? = null) {
        val keys: Set<String> = params.keysSet()

        analyticaService.sendCreateListingFinalDetailsCompletedEvent(
            userId = userId,
            typeId = typeId,
            regionId = params.optInt("region"),
            townId = params.optInt("town"),
            vinPresent =  keys.contains("vincode"),
            videoPresent =  keys.contains("video_url"),
            photoCount =  photoCount ?: 0,
            descriptionLength = params.optString("description").length,
            hasError = false,
            photoError = photoUploadError,
            phoneError = phoneUploadError,
            completionStatus = CompletionStatus.SUCCESS
        )
    }

    // region HELPERS

    private fun getSelectDetailList(params: JSONObject): ArrayList<ListingBlocks> {
        // Each key in the JSON object is converted into a listing block by `toListingBlocks`, so
        // what is reported depends on which keys the caller put in.
        return params.keysSet().toListingBlocks()
    }

    // endregion

    // region ABANDONED
    fun sendSuccessFinishFlowEvent() {
        // Reports the whole flow as successful without looking at or changing `flowStep`.
        analyticaService.sendCreateListingCompletedEvent(
            userId = userId,
            typeId = typeId,
            hasError = false,
            postListingErrorType = null,
            completionStatus = CompletionStatus.SUCCESS,
            errorApiCode = null,
            errorApiDesc = null,
        )
    }

    /**
     * Marks the current stage as abandoned with an error. `errorApiDesc` has no default, so
     * callers must pass it, but it may be null.
     */
    fun sendFailedFlowEvent(
        params: JSONObject?,
        postListingErrorType: PostListingErrorType?,
        photoCount: Int? = null,
        errorApiCode: Int? = null,
        errorApiDesc: String?
    ) {
        sendAbandonedEvent(
            params = params,
            hasError = true,
            postListingErrorType = postListingErrorType,
            photoCount = photoCount,
            errorApiCode = errorApiCode,
            errorApiDesc = errorApiDesc
        )
    }

    /**
     * Although its name says "finish", this reports the current stage as ABANDONED without an
     * error.
     */
    fun sendFinishFlowEvent(params: JSONObject, photoCount: Int? = null) {
        sendAbandonedEvent(
            params = params,
            hasError = false,
            photoCount = photoCount
        )
    }

    private fun sendAbandonedEvent(
        params: JSONObject?,
        hasError: Boolean,
        postListingErrorType: PostListingErrorType? = null,
        photoCount: Int? = null,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        // The API code goes through `positiveOrNull()` before it is sent. Only the details branch,
        // the final-details branch and the `else` branch send API code and description; the
        // options branch drops them.
        val apiCode = errorApiCode.positiveOrNull()

        // Steps 3, 4 and 5 map to the details, options and final-details events. Any other value,
        // such as 6 after `checkSuccessFinalDetailsStep`, sends the whole-flow completed event.
        when(flowStep) {
            // Select details step
            3 -> {
                // When `params` is null, the filled blocks are sent as null instead of as an empty
                // list.
                val blocksParams = params?.let { getSelectDetailList(it) }

                analyticaService.sendCreateListingSelectCatalogDetailsCompletedEvent(
                    userId = userId,
                    typeId = typeId,
                    hasError = hasError,
                    postListingErrorType = postListingErrorType,
                    completionStatus = CompletionStatus.ABANDONED,
                    errorApiCode = apiCode,
                    errorApiDesc = errorApiDesc,
                    filledBlocks = blocksParams
                )
            }

            // Select options step
            4 -> {
                analyticaService.sendCreateListingSelectOptionsCompletedEvent(
                    userId = userId,
                    typeId = typeId,
                    hasError = hasError,
                    postListingErrorType = postListingErrorType,
                    completionStatus = CompletionStatus.ABANDONED
                )
            }

            // Final details step
            5 -> {
                // When `params` is null, the key set is empty, so the VIN and video flags are
                // false, and region, town and description length fall back to 0.
                val keys: Set<String> = params?.keysSet().orEmpty()

                analyticaService.sendCreateListingFinalDetailsCompletedEvent(
                    userId = userId,
                    typeId = typeId,
                    regionId = params?.optInt("region") ?: 0,
                    townId = params?.optInt("town") ?: 0,
                    vinPresent =  keys.contains("vincode"),
                    videoPresent =  keys.contains("video_url"),
                    photoCount = photoCount ?: 0,
                    descriptionLength = params?.optString("description")?.length ?: 0,
                    hasError = hasError,
                    photoError = photoUploadError,
                    phoneError = phoneUploadError,
                    postListingErrorType = postListingErrorType,
                    completionStatus = CompletionStatus.ABANDONED,
                    errorApiCode = apiCode,
                    errorApiDesc = errorApiDesc
                )
            }

            // Any other step
            else -> {
                analyticaService.sendCreateListingCompletedEvent(
                    userId = userId,
                    typeId = typeId,
                    hasError = hasError,
                    postListingErrorType = postListingErrorType,
                    completionStatus = CompletionStatus.ABANDONED,
                    errorApiCode = apiCode,
                    errorApiDesc = errorApiDesc
                )
            }
        }
    }

    // endregion

    // region Final Details Step
    fun sendAddPhotosEvent(
        hasError: Boolean,
        error: String? = null,
        photoFormats: ArrayList<String>,
        photoSizes: ArrayList<Int>
    ) {
        // The photo count is the length of `photoFormats`; `photoSizes` is sent as given and is
        // not checked against that count.
        analyticaService.sendCreateListingAddPhotosEvent(
            userId = userId,
            typeId = typeId,
            hasError = hasError,
            error = error,
            photoCount = photoFormats.size,
            photoFormats = photoFormats,
            photoSizes = photoSizes
        )
    }

    fun sendAddPhoneEvent(
        hasError: Boolean,
        postListingErrorType: PostListingErrorType? = null,
        completionStatus: CompletionStatus
    ) {
        // Unlike the stage events, this sends whatever completion status the caller supplies.
        analyticaService.sendCreateListingAddPhoneEvent(
            userId = userId,
            typeId = typeId,
            hasError = hasError,
            postListingErrorType = postListingErrorType,
            completionStatus = completionStatus
        )
    }

    // endregion
}
