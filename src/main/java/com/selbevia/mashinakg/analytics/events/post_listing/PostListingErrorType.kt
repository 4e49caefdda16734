/*
 * Names the error kinds that create-listing analytics events can carry in their
 * postListingErrorType argument.
 */
package com.selbevia.mashinakg.analytics.events.post_listing

enum class PostListingErrorType {
    VIN_ERROR,
    PRICE_ERROR,
    PHONE_ERROR,
    PHOTO_UPLOAD_ERROR,
    VIDEO_URL_ERROR,
    MISSING_REQUIRED_FIELD,
    DESCRIPTION_TOO_SHORT,
    LOCATION_MISSING,
    UNKNOWN_ERROR
}
