/*
 * Holds the application id parsed from a successful application response.
 */
package com.selbevia.mashinakg.ads.presentation.model

data class CreateCreditApplicationResponse(
    val application_id: String
)
