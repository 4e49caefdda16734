/*
 * Wraps the ad endpoints of ApiRestClient in plain functions that report back only through a
 * success lambda and a failure lambda. Validation, upload and update pass ResponseHandler a Gson
 * type token naming the expected data class. getAd instead hands on the raw JSONObject. Status
 * codes and headers never reach callers.
 */
package com.selbevia.mashinakg.postad.data

import android.app.Activity
import android.content.Context

import com.selbevia.mashinakg.network.ApiRestClient
import com.selbevia.mashinakg.network.ResponseHandler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import org.json.JSONObject

fun adsValidate(
    context: Context,
    slug: String,
    vincode: String,
    licensePlate: String,
    onSuccess: () -> Unit,
    onFailure: () -> Unit
) {
    // Only non-empty identifiers are sent for validation
    var fields: MutableMap<String, String> = mutableMapOf()
    // A blank vincode or plate is left out of the map, so vincode "X1" with an empty plate sends
    // {"vincode":"X1"}, and two blanks send {}.
    if (vincode.isNotEmpty()) {
        fields["vincode"] = vincode
    }
    if (licensePlate.isNotEmpty()) {
        fields["license_plate"] = licensePlate
    }
    val jsonBody = Gson().toJson(fields)
    val contentType = false
    val isJson = true
    val url = "/ads/$slug/validate"
    // onSuccess runs whatever the body's success field holds; the parsed response and error text
    // are both dropped.
    ApiRestClient.postContext(
        contentType, isJson, null, context, url, jsonBody,
        ResponseHandler<AdValidationResponse>(object :
            TypeToken<AdValidationResponse?>() {}.type, { it: AdValidationResponse? ->
            onSuccess()
        }, { it: String ->
            onFailure()
        })
    )
}

fun uploadImage(
    adId: String, params:
    RequestParams,
    onSuccess: (ImageResponse?) -> Unit,
    onFailure: () -> Unit
) {
    // The parsed ImageResponse, which may be null, is forwarded unchanged; failure text is
    // discarded.
    ApiRestClient.postPhotos(
        "/ads/$adId/images", params,
        ResponseHandler<ImageResponse>(
            object : TypeToken<ImageResponse>() { }.type,
            { it -> onSuccess(it) },
            { it -> onFailure() }
        )
    )
}

fun getAd(
    adId: String,
    params: RequestParams,
    onSuccess: (JSONObject?) -> Unit,
    onFailure: () -> Unit
) {
    // The body is forwarded as a raw JSONObject, so the caller does its own field lookups.
    ApiRestClient.getAuth("/ads/$adId", params, object : JsonHttpResponseHandler() {
        override fun onSuccess(
            statusCode: Int,
            headers: Array<Header>?,
            response: JSONObject?
        ) {
            onSuccess(response)
        }

        // Both failure overloads are overridden because JsonHttpResponseHandler picks one by
        // whether the error body parsed as JSON; each leads to the same onFailure.
        override fun onFailure(
            statusCode: Int,
            headers: Array<Header>?,
            throwable: Throwable?,
            errorResponse: JSONObject?
        ) {
            onFailure()
        }

        override fun onFailure(
            statusCode: Int,
            headers: Array<Header>?,
            responseString: String?,
            throwable: Throwable?
        ) {
            onFailure()
        }

    })
}

fun updateAd(
    activity: Activity,
    params: JSONObject,
    onSuccess: (UpdateAdResponse?) -> Unit,
    onFailure: () -> Unit
) {
    // The path holds no ad id, so any identifying field travels inside params.
    ApiRestClient.patchJsonBody(activity, "/ads", params,
        ResponseHandler<UpdateAdResponse>(
            object : TypeToken<UpdateAdResponse>() {}.type,
            onSuccessCallback = {
                onSuccess(it)
            },
            onFailuresCallback = {
                onFailure()
            }
        )
    );
}
