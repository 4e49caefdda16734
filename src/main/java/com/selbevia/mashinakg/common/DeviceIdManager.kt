package com.selbevia.mashinakg.common

import android.content.Context
import android.text.TextUtils
import java.util.UUID

class DeviceIdManager(private val context: Context) {

    /**
     * The cast throws ClassCastException unless the Application class is a SharedData.
     */
    private val sharedData = context.applicationContext as SharedData

    /**
     * Функция возвращает id устройства
     * 1. Пытается получить сохранённый id устройства из SharedPreferences
     * 2. Если id не найден, генерируем случайный uuid
     * 3. Генерированный id сохраняем в SharedPreferences
     * 4. Id устройства возвращаем как результат работы функции
     */
    fun getDeviceId(): String {
        var deviceId = sharedData.getStringFromPref("device_id")

        // isEmpty treats both null and "" as missing, so a stored empty value is also replaced
        // with a fresh UUID.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = generateDeviceId()
            saveDeviceId(deviceId)
        }
        // deviceId is non-null here, because it was either read as non-empty or just generated.
        return deviceId!!
    }

    private fun generateDeviceId(): String {
        return UUID.randomUUID().toString()
    }

    private fun saveDeviceId(deviceId: String) {
        sharedData.saveStringToPref("device_id", deviceId)
    }

}
