/*
 * Decorates an async HTTP response handler: each success or failure is logged with the request
 * URL, status code and body decoded as UTF-8, then passed on unchanged to the wrapped handler, if
 * any.
 */
package com.selbevia.mashinakg.network

import android.util.Log
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import kotlin.text.Charsets

class LoggingResponseHandler(private val url: String, private val wrapped: AsyncHttpResponseHandler?) : AsyncHttpResponseHandler() {

    override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
        // A null body is logged as the text null, but the raw bytes are forwarded.
        val stringResponse = responseBody?.toString(Charsets.UTF_8) ?: "null"
        Log.i("HTTP", "Success $url \n$statusCode: $stringResponse")
        wrapped?.onSuccess(statusCode, headers, responseBody)
    }

    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
        val stringResponse = responseBody?.toString(Charsets.UTF_8) ?: "null"
        // Passing error to Log.e also logs its stack trace.
        Log.e("HTTP", "Failure $url \n $statusCode: $stringResponse", error)
        wrapped?.onFailure(statusCode, headers, responseBody, error)
    }
}
