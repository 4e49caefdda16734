/*
 * Shows the branch-selection screen for an approved credit. It reads the credit model from the
 * launching intent, fetches the matching ad by its product code, flattens the ad into CarDetails
 * and renders it with Compose. A failed request or a parse error shows CreditErrorDialogFragment
 * instead.
 */
package com.selbevia.mashinakg.pages

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.ads.CreditErrorDialogFragment
import com.selbevia.mashinakg.common.SharedData
import com.selbevia.mashinakg.models.AdObj
import com.selbevia.mashinakg.models.CreditApprovedModel
import com.selbevia.mashinakg.network.ApiRestClient
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.json.JSONArray
import org.json.JSONObject

class ApprovedCreditActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 added a typed getSerializable. Earlier versions use the untyped call with a safe
        // cast, so a value of the wrong type yields null.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.extras?.getSerializable("credit", CreditApprovedModel::class.java)
        } else {
            intent.extras?.getSerializable("credit") as? CreditApprovedModel
        }

        if (result == null) {
            Toast.makeText(this, "Что-то пошло не так", Toast.LENGTH_SHORT).show()
            // finish only schedules closing and onCreate keeps running, which is why the fields
            // below are read with safe calls.
            finish()
        }

        val creditNumber = result?.productCode
        val address = result?.address

        ApiRestClient.get("/ads/slug/$creditNumber", null, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject) {
                try {
                    val adWrapper = response.getJSONObject("data")
                    val sharedData = application as SharedData
                    val ad = AdObj(sharedData).build(adWrapper)

                    // The price is chosen as follows: an sPrice of "0" shows the negotiable text,
                    // currency_id 1 picks price_default, any other currency picks price_other, and
                    // a missing sPrice gives an empty string.
                    val price = if (ad.has("sPrice")) {
                        if (ad.getString("sPrice") == "0") getString(R.string.negotiable)
                        else if (ad.getInt("currency_id") == 1) ad.getString("price_default")
                        else ad.getString("price_other")
                    } else ""

                    val carName = "${ad.get("make")} ${ad.get("model")}"
                    // Takes the medium URL of the first image; an empty images array throws here
                    // and falls through to the error dialog.
                    val image = (adWrapper.get("images") as JSONArray)[0].let { (it as JSONObject)["medium"].toString() }

                    val details = CarDetails(
                        name = carName,
                        image = image,
                        slug = creditNumber ?: "",
                        body = ad.get("body").toString(),
                        engine = ad.get("engine").toString(),
                        gearBox = ad.get("gear_box").toString(),
                        mileage = ad.get("mileage").toString(),
                        transmission = getTransmissionName(ad.get("transmission").toString()),
                        steeringWheel = ad.get("steering_wheel").toString(),
                        price = price
                    )

                    // The Compose content is set only after the ad loads, and the lambda passed in
                    // closes the activity.
                    setContent {
                        SelectBranchTheme {
                            SelectBranchScreen(
                                address ?: "-",
                                details,
                                { finish() }
                            )
                        }
                    }
                } catch (ex: Exception) {
                    showCreditErrorDialog()
                }
            }

            // An array body is ignored, so neither a screen nor an error dialog is shown.
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, timeline: JSONArray) {}

            // Both failure overloads, for JSON and for plain-text error bodies, show the same
            // dialog.
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, response: JSONObject?) {
                showCreditErrorDialog()
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, str: String?, throwable: Throwable?) {
                showCreditErrorDialog()
            }
        })
    }

    private fun showCreditErrorDialog() {
        // The dialog is tagged in the fragment manager with its class's canonical name.
        CreditErrorDialogFragment.newInstance(null)
            .show(supportFragmentManager, CreditErrorDialogFragment::class.java.canonicalName)
    }

    /**
     * Maps transmission ids 1 to 3 to localized names; any other id gives an empty string.
     */
    private fun getTransmissionName(id: String): String {
        return when (id) {
            "1" -> getString(R.string.transmission_first)
            "2" -> getString(R.string.transmission_second)
            "3" -> getString(R.string.transmission_third)
            else -> ""
        }
    }
}
