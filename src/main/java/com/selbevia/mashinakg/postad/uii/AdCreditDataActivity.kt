/*
 * Collects photos, a VIN and a licence plate for a credit application on an existing ad, then runs
 * a chain of server calls: photo upload, car data update, validation through adsValidate,
 * reloading the ad, and a final sent-for-review dialog. Input arrives in the intent as a set of
 * missing fields and the ad JSON. The shared countFailure counter limits retries: each failed step
 * offers a repeat dialog while it is above zero, and once it reaches zero an error dialog closes
 * the screen. Both the skip path and the final dialog return RESULT_OK through navigateDetailPage.
 */
package com.selbevia.mashinakg.postad.uii

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.compose.ui.platform.ComposeView
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.base.BaseActivity
import com.selbevia.mashinakg.common.SharedData
import com.selbevia.mashinakg.models.AdObj
import com.selbevia.mashinakg.postad.data.UpdateCarData
import com.selbevia.mashinakg.postad.data.adsValidate
import com.selbevia.mashinakg.postad.domain.MisingDataType
import com.selbevia.mashinakg.postad.presentation.AdCreditDataViewModel
import com.selbevia.mashinakg.utils.DialogType
import com.selbevia.mashinakg.utils.MediaPickerResultHandler
import org.json.JSONObject

class AdCreditDataActivity: BaseActivity() {

    /**
     * Parsed from the intent JSON in getData and used as the target for photo upload and ad
     * reload.
     */
    private var adId: String? = null
    private var carData: UpdateCarData? = null
    /**
     * Filled only after getAd succeeds, so navigateDetailPage returns ad data only on the full
     * apply path, not on skip.
     */
    private var jsonAd: JSONObject? = null

    private val viewModel = AdCreditDataViewModel()
    /**
     * Retries left for the current step; reset to 3 at the start of process and after each
     * successful validation or reload, so every stage gets its own three repeats.
     */
    private var countFailure = 3


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.post_ad_credit_data_title)
        setContentView(R.layout.activity_compose_screen)

        getData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }


    private fun getData() {
        // From Tiramisu on, the typed getSerializableExtra overload is used; both branches fall
        // back to an empty set when the extra is absent or not a Set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (intent.getSerializableExtra("missing_fields", HashSet::class.java)
                    as? Set<MisingDataType>)
                ?: hashSetOf()
        } else {
            (intent.getSerializableExtra("missing_fields") as? Set<MisingDataType>) ?: hashSetOf()
        }.let { missingDataTypeList ->
            val json = intent.getStringExtra("data")?.let {
                JSONObject(it)
            }

            // Without the data extra there is nothing to edit, so the error dialog opens and
            // finishes the activity on dismiss.
            if (json != null) {
                adId = viewModel.getAdId(json)
                carData = viewModel.getUpdateAdData(json)

                if (adId != null && carData != null) {
                    showContent(missingDataTypeList)
                }
            } else {
                showErrorPublishDialog()
            }
        }
    }


    private fun showContent(setMissingFields: Set<MisingDataType>) {
        val viewCompose: ComposeView = findViewById(R.id.compose_view)

        viewCompose.setContent {
            AddDataFoCarCreditScreen(
                setMissingFields = setMissingFields,
                onApplyClick = { imageList, vin, licencePlate ->
                    process(imageList, vin, licencePlate)
                },
                onSkipClick = {
                    navigateDetailPage()
                }
            )
        }

    }


    fun process(
        imageList: List<Bitmap>,
        vin: String,
        licensePlate: String
    ) {
        countFailure = 3
        // The progress dialog stays up across the whole chain until showDialog hides it before any
        // result dialog.
        progressDialog.show()

        uploadPhotos(
            imageList,
            vin,
            licensePlate
        )
    }


    fun uploadPhotos(
        photosToSubmit: List<Bitmap>?,
        vin: String,
        licensePlate: String
    ) {
        val function = {
            updateDataForCredit(vin, licensePlate)
        }

        // With no photos the upload is skipped and the data update runs directly.
        if (photosToSubmit.isNullOrEmpty()) {
            function()
        } else {
            // A failed upload does not stop the flow: both callbacks continue to the data update.
            viewModel.uploadPhotos(
                adId ?: "",
                photosToSubmit,
                onFailure = { function.invoke() }, onSuccess = {
                function.invoke()
            })
        }
    }


    private fun updateDataForCredit(vin: String, licencePlate: String) {
        carData?.let { carData ->
            val slug = carData.slug

            viewModel.updateDataForCredit(
                this, carData = carData, vincode = vin, licensePlate = licencePlate,
                onFailure = {
                    howShowFailureDialog {
                        // Repeats the same update with the same inputs, which again passes through
                        // the retry counter on failure.
                        updateDataForCredit(vin, licencePlate)
                    }
                },
                onSuccess = {
                    checkAd(slug, vin, licencePlate)
                }
            )
        }
    }



    private fun getAd(slug: String, vin: String, licencePlate: String) {
        viewModel.getAd(
            adId ?: "",
            onFailure = {
                howShowFailureDialog {
                    // Repeats only the reload; the earlier update and validation are not run
                    // again.
                    getAd(slug, vin, licencePlate)
                }
            },
            onSuccess = {
                countFailure =3

                jsonAd = AdObj(app).build(it)
                showSentReviewDialog()
            }
        )
    }


    private fun checkAd(slug: String, vin: String, licencePlate: String) {
        adsValidate(
            context = rootActivity,
            slug = slug,
            vincode = vin,
            licensePlate = licencePlate,
            onFailure = {
                howShowFailureDialog {
                    // Example: starting from 3, three failed validations show three repeat dialogs
                    // (3 to 2, 2 to 1, 1 to 0), and a fourth failure shows the error dialog.
                    checkAd(slug, vin, licencePlate)
                }
            },
            onSuccess = {
                countFailure = 3
                getAd(slug, vin, licencePlate)
            }
        )
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every activity result is forwarded to MediaPickerResultHandler after the base handling.
        MediaPickerResultHandler.handleResult(requestCode, resultCode, data)
    }


    private fun showSentReviewDialog() {
        // Not hideable, so leaving this dialog always goes through onDismiss and returns the
        // result to the caller.
        showDialog(
            DialogType.SENT_REVIEW,
            isHideable = false,
            onDismiss = {
                navigateDetailPage()
            }
        )
    }


    private fun howShowFailureDialog(onRepeat: () -> Unit) {
        // A counter of zero, whether reached by repeats or set by showErrorPublishDialog, sends
        // any further failure to the closing error dialog.
        if (countFailure > 0) {
            showFailurePublishRepeatDialog(onRepeat)
        } else {
            showErrorPublishDialog()
        }
    }


    private fun showFailurePublishRepeatDialog(onRepeat: () -> Unit) {
        countFailure--

        showDialog(
            DialogType.FAILURE_PUBLISH_REPEAT,
            onPrimary = { onRepeat() }
        )
    }


    private fun showErrorPublishDialog() {
        // Zeroing the counter makes any later failure also end in the error dialog instead of
        // offering a repeat.
        countFailure = 0

        showDialog(
            DialogType.ERROR_PUBLISH,
            onDismiss = { finish() }
        )
    }


    private fun showDialog(
        type: DialogType, isHideable: Boolean = true,
        onPrimary: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null
    ) {
        // Hides the progress dialog before any result dialog appears.
        progressDialog.hide()

        PostAdDialogFragment.showCreditApplicationSuccessDialog(
            this, type = type, isHideable = isHideable,
            onPrimary = onPrimary, onSecondary = null, onDismiss = { onDismiss?.invoke() }
        )
    }


    fun navigateDetailPage() {
        val returnIntent = Intent()

        jsonAd?.let {
            returnIntent.putExtra("data", it.toString())
        }

        returnIntent.putExtra("isEditSuccess", true)
        // Sets the shared refreshUserCabinet flag before the result intent is returned.
        SharedData.refreshUserCabinet = true
        setResult(RESULT_OK, returnIntent)
        finish()
    }

}
