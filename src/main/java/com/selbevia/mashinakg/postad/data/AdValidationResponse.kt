/*
 * Holds the server's reply to an ad validation request, with its detail object.
 */
package com.selbevia.mashinakg.postad.data

data class AdValidationResponse(val success: Boolean, val ad_id: Int,
                                val is_autocredit_eligible: Int,
                                val validation_details: ValidationDetails)
