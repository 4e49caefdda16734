/*
 * Turns an HTTP response body into a model of type T with Gson and passes it to optional success
 * or failure callbacks. The companion create captures T's full generic Type, which Gson needs
 * because T is erased at runtime. Error payloads, unknown formats and parse exceptions reach the
 * failure callback as text.
 */
package com.selbevia.mashinakg.network

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Type

class ResponseHandler<T>(
    private var type: Type,
    private var onSuccessCallback: ((T?) -> Unit)? = null,
    private var onFailuresCallback: ((String) -> Unit)? = null
) : AsyncHttpResponseHandler(){

    private var responseModel: T? = null
    private val gson = Gson()

    companion object {
        inline fun <reified T> create(
            noinline onSuccess: ((T?) -> Unit)? = null,
            noinline onFailure: ((String) -> Unit)? = null
        ): ResponseHandler<T> {
            // The anonymous TypeToken subclass keeps its generic arguments, so create<List<Foo>>
            // yields List<Foo> rather than a raw List.
            val type = object : TypeToken<T>() {}.type
            return ResponseHandler(type, onSuccess, onFailure)
        }
    }

    override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
        try {
            // A null body returns early, and neither callback is called.
            if(responseBody == null) return
            val responseString = String(responseBody, Charsets.UTF_8)

            // Only bodies that start with { or [ after trimming are parsed; anything else is
            // reported as an unexpected format.
            if (responseString.trim().startsWith("{")) {
                val jsonObject = JSONObject(responseString)

                // An object body that signals an error through outcome is not deserialized. Its
                // user_message text goes to the failure callback, or an empty string if that field
                // is absent.
                if (jsonObject.optString("outcome") == "error") {
                    val errorMessage = jsonObject.optString("user_message")
                    onFailuresCallback?.let { it(errorMessage) }
                } else {
                    val data = gson.fromJson<T>(responseString, type)
                    responseModel = data
                    onSuccessCallback?.let { it(data) }
                }
            } else if (responseString.trim().startsWith("[")) {
                val data = gson.fromJson<T>(responseString, type)
                responseModel = data
                onSuccessCallback?.let { it(data) }
            } else {
                onFailuresCallback?.let { it("Unexpected response format") }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            onFailuresCallback?.let { it("JSON parsing error: ${e.message}") }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            onFailuresCallback?.let { it("JSON syntax error: ${e.message}") }
        }
    }

    override fun onFailure(
        statusCode: Int,
        headers: Array<out Header>?,
        responseBody: ByteArray?,
        error: Throwable?
    ) {
        // This stays null unless a nested code is found, in which case the callback receives the
        // text null.
        var messageInt : Int? = null
        if (responseBody != null) {
            try {
                val responseString = String(responseBody)
                val responseJson = JSONObject(responseString)
                var message = responseJson.optString("message", "")
                if(message.isNotEmpty()){
                    // The message field holds Python-style dict text, and rewriting its quotes and
                    // literals makes it valid JSON. For example, {'code': 5, 'ok': True} becomes
                    // {"code": 5, "ok": true}, which gives code 5, or -1 if the key is missing.
                    message = message.replace("'", "\"")
                        .replace("None", "null")
                        .replace("True", "true")
                        .replace("False", "false")

                    val messageJson = JSONObject(message)
                    messageInt = messageJson.optInt("code", -1)
                }

            }
            catch (ex : Exception){
                // Unparsable body: the code stays null
            }
        }
        onFailuresCallback?.let { it(messageInt.toString()) }
    }
}
