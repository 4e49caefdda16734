/*
 * Connects ad JSON from the server with the flow that edits an ad's credit data. getUpdateAdData
 * and getAdId read a fetched ad object into an UpdateCarData and an id string. updateDataForCredit
 * copies that record with the new vincode and plate, serialises it through toJson and sends it
 * with updateAd. getAd and uploadPhotos wrap the request helpers and reduce each response to one
 * success or failure callback. The class holds no state, so nothing is shared between calls.
 */
package com.selbevia.mashinakg.postad.presentation

import android.app.Activity
import android.graphics.Bitmap
import com.selbevia.mashinakg.postad.data.UpdateAdData
import com.selbevia.mashinakg.postad.data.UpdateCarData
import com.selbevia.mashinakg.postad.data.getAd as requestAd
import com.selbevia.mashinakg.postad.data.updateAd
import com.selbevia.mashinakg.postad.data.uploadImage
import com.loopj.android.http.RequestParams
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

class AdCreditDataViewModel {

    /**
     * Every field is read with a default, so missing keys never throw. Ids stored as strings go
     * through toIntOrNull: a missing key gives "0", which becomes 0, while a non-numeric value
     * becomes null. The input keys (make_id, price_id, region_id) differ from the keys toJson
     * writes (make, price, region).
     */
    fun getUpdateAdData(json: JSONObject): UpdateCarData {
        json.run {
            val slug = optString("slug", "")
            val type = optString("type_id", "0").toIntOrNull()
            val make = optString("make_id", "")
            val model = optString("model_id", "")
            val steering_wheel = optString("steering_wheel_id", "0").toIntOrNull()
            val color = optString("color_id", "0").toIntOrNull()
            val condition =
                optString("condition", "0")
                    .toIntOrNull()
            val mileage = optString("mileage_id", "")
            val featured_option = optString("featured_option", "0").toIntOrNull()
            val customs = optString("customs", "")
            val registration_country = optInt("registration_country", 0)
            val exchange = optString("exchange", "0").toIntOrNull()
            val currency = optInt("currency_id", 0)
            val price = optInt("price_id", 0)
            // These three are read as ints and then stringified, so a missing key yields "0", not
            // an empty string.
            val total_price = optInt("total_price", 0).toString()
            val region = optInt("region_id", 0).toString()
            val town = optInt("town_id", 0).toString()
            val comment_allowed = optInt("comment_allowed", 0)
            val description = optString("description", "")
            // Prefer the "phones" array; fall back to the single "phone" field
            val phoneArray = arrayListOf<String>()
            // A "phones" array, even an empty one, wins outright, because the let block returns
            // Unit and the elvis branch runs only when optJSONArray returns null.
            optJSONArray("phones")?.let {
                for (i in 0 until it.length()) {
                    phoneArray.add(it.getString(i))
                }
            } ?: optString("phone", null)?.let { phoneArray.add(it) }
            val year = optString("year", "")
            val body = optString("body_id", "")
            // generation is parsed as a Long, unlike the other ids, which are parsed as Int.
            val generation = optString("generation_id", "0").toLongOrNull()
            val fuel = optInt("fuel_id", 0)
            val transmission = optString("transmission", "")
            val gear_box = optString("gear_box_id", "0").toIntOrNull()
            val modification = optString("modification_id", "")
            val engine_volume = optString("engine_volume_raw", "")
            val vincode = optString("vincode", "")
            val license_plate = optString("license_plate", "")

            // source is always sent as 1, whatever the input JSON holds.
            return UpdateCarData(
                source = 1,
                slug = slug,
                type_id = type,
                make = make,
                model = model,
                steering_wheel = steering_wheel,
                color = color,
                condition = condition,
                mileage = mileage,
                featured_option = featured_option,
                customs = customs,
                registration_country = registration_country,
                exchange = exchange,
                currency_id = currency,
                price = price,
                total_price = total_price,
                region_id = region,
                town_id = town,
                comment_allowed = comment_allowed,
                description = description,
                phone = phoneArray,
                year = year,
                body = body,
                generation = generation,
                fuel = fuel,
                transmission = transmission,
                gear_box = gear_box,
                modification = modification,
                engine_volume = engine_volume,
                vincode = vincode,
                license_plate = license_plate
            )
        }
    }

    /**
     * A missing ad_id gives the string "-1", not null.
     */
    fun getAdId(json: JSONObject) =
        json.optInt("ad_id", -1).toString()

    fun uploadPhotos(
        adId: String,
        photosToSubmit: List<Bitmap>,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        // An empty list returns without calling either callback, so callers must not wait for one.
        if (photosToSubmit.isEmpty()) return

        val params = RequestParams()

        // The list is walked in reverse, so with three photos the last one is sent as file[0] and
        // the first as file[2].
        photosToSubmit.asReversed().forEachIndexed { index, bItmap ->
            val stream = ByteArrayOutputStream()
            // Quality 100 keeps the full JPEG in memory, once in the output stream and once as a
            // byte array, for every photo before anything is sent.
            bItmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val byteArray: ByteArray = stream.toByteArray()
            val ins: InputStream = ByteArrayInputStream(byteArray)
            params.put("file[$index]", ins)
        }

        uploadImage(
            adId,
            params,
            {
                // A null response, or any outcome other than "success", counts as failure.
                if (it?.outcome == "success") onSuccess.invoke() else onFailure.invoke()
            },
            {
                onFailure.invoke()
            }
        )
    }

    fun getAd(
        adId: String,
        onSuccess: (JSONObject) -> Unit,
        onFailure: () -> Unit
    ) {
        val params = RequestParams().apply {
            // no_counter is sent as "1" with every fetch made here.
            put("no_counter", "1")
        }

        requestAd(
            adId,
            params,
            {
                // The has check comes first so that getString is never called on a missing key;
                // only the "data" object is passed on.
                if (it?.has("outcome") == true && it.getString("outcome") == "success")
                    onSuccess.invoke(it.getJSONObject("data"))
                else
                    onFailure.invoke()
            },
            {
                onFailure.invoke()
            }
        )
    }

    fun updateDataForCredit(
        activity: Activity,
        carData: UpdateCarData,
        vincode: String,
        licensePlate: String,
        onSuccess: (UpdateAdData) -> Unit,
        onFailure: () -> Unit
    ) {
        // An empty argument keeps the stored value. For example, an empty vincode with
        // carData.vincode set leaves the stored vincode in the request.
        val uptVincode = vincode.ifEmpty { carData.vincode }
        val uptLicensePlate = licensePlate.ifEmpty { carData.license_plate }

        updateAd(
            activity,
            carData
                .copy(vincode = uptVincode, license_plate = uptLicensePlate)
                .toJson(),
            {
                // A null response goes to failure as well, so exactly one callback runs per reply.
                it?.let {
                    if (it.outcome == "success") onSuccess.invoke(it.data) else onFailure.invoke()
                } ?: onFailure.invoke()
            },
            {
                onFailure.invoke()
            }
        )
    }

    /**
     * The output keys differ from the property names in places (currency_id becomes "currency",
     * region_id becomes "region"). Nullable ints left null, such as type_id, are omitted, because
     * JSONObject.put with a null value removes the key.
     */
    fun UpdateCarData.toJson(): JSONObject = JSONObject().apply {
        put("source", this@toJson.source)
        put("slug", this@toJson.slug)
        put("type_id", this@toJson.type_id)
        put("make", this@toJson.make)
        put("model", this@toJson.model)
        put("steering_wheel", this@toJson.steering_wheel)
        put("color", this@toJson.color)
        put("condition", this@toJson.condition)
        put("mileage", this@toJson.mileage)
        put("featured_option", this@toJson.featured_option)
        put("customs", this@toJson.customs)
        put("registration_country", this@toJson.registration_country)
        put("exchange", this@toJson.exchange)
        put("currency", this@toJson.currency_id)
        put("price", this@toJson.price)
        put("total_price", this@toJson.total_price)
        put("region", this@toJson.region_id)
        put("town", this@toJson.town_id)
        put("comment_allowed", this@toJson.comment_allowed)
        put("description", this@toJson.description)

        // The phone list is written as a JSON array under the singular key "phone", even when it
        // holds one number or none.
        val phoneArray = JSONArray().apply {
            this@toJson.phone.forEach {
                put(it)
            }
        }
        put("phone", phoneArray)

        put("year", this@toJson.year)
        put("body", this@toJson.body)
        put("generation", this@toJson.generation)
        put("fuel", this@toJson.fuel)
        put("transmission", this@toJson.transmission)
        put("gear_box", this@toJson.gear_box)
        put("modification", this@toJson.modification)
        put("engine_volume", this@toJson.engine_volume)
        put("vincode", this@toJson.vincode)
        put("license_plate", this@toJson.license_plate)
    }
}
