/*
 * Keeps one pending result callback per request code, registered before a picker launches and
 * consumed when the matching result arrives.
 */
package com.selbevia.mashinakg.utils

import android.content.Intent

object MediaPickerResultHandler {
    private val callbacks = mutableMapOf<Int, (resultCode: Int, data: Intent?) -> Unit>()

    @JvmStatic
    fun setCallback(requestCode: Int, callback: (resultCode: Int, data: Intent?) -> Unit) {
        // Registering the same code again replaces the earlier callback.
        callbacks[requestCode] = callback
    }

    // Invokes the registered callback once and then forgets it
    @JvmStatic
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbacks[requestCode]?.invoke(resultCode, data)
        callbacks.remove(requestCode)
    }
}
