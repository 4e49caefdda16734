/*
 * Builds the car loan calculator form in Jetpack Compose: a pair of tabs chooses between the
 * murabaha and credit products, two text fields take the car price and initial payment, and a
 * slider sets the term. These inputs feed a remembered CreditCalculator. Price, payment, term and
 * the selected CreditType are state held here. Limits, the result and the error texts are derived
 * from them through keyed remember blocks. Two LaunchedEffects react to a tab switch and to new
 * limits, and a Card at the end hands the result, the inputs and form validity to
 * CreditCalculatorComponentContent together with onApplyClick.
 */
package com.selbevia.mashinakg.ads.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CardColors
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.ads.data.CreditProduct
import com.selbevia.mashinakg.ads.presentation.model.CreditCalculator
import com.selbevia.mashinakg.ads.presentation.model.CreditType
import com.selbevia.mashinakg.ads.utils.ThousandsSeparatorTransformation
import com.selbevia.mashinakg.ads.utils.formatNumberWithSpaces
import com.selbevia.mashinakg.utils.MashinaTheme
import kotlin.math.ceil

/**
 * Composable that owns all calculator state. Because actualCarPrice and initialPayment are
 * remembered without keys, a later change of the carPrice argument does not reset them, and
 * remember(type) keeps the product picked at the last tab switch. onApplyClick is not called here;
 * it is only forwarded to the content card.
 */
@Composable
fun CreditCalculatorComponent(
    carPrice: Double,
    creditProduct: CreditProduct,
    murabahaProduct: CreditProduct,
    onApplyClick: (Double, Double, Double, Double, Int, Int, CreditType, Double) -> Unit
) {
    // Context used to format the error strings and the slider labels.
    val context = LocalContext.current
    // The selected tab. It starts on MURABAH and changes only together with activeCreditModel, in
    // the segment buttons callback.
    var type by remember { mutableStateOf(CreditType.MURABAH) }
    // Remembered without a key, so it is seeded from carPrice once and afterwards follows only the
    // price field.
    var actualCarPrice by remember { mutableStateOf(carPrice) }
    // One calculator instance kept across recompositions. It supplies the minimum initial payment,
    // the limits and the result.
    val calculator = remember { CreditCalculator() }
    // Starts true and becomes false on the first edit of the initial payment field. It is read
    // only by the tab switch effect, which receives the value current at the moment the tab
    // changes.
    var reCalculateInitialPayment by remember { mutableStateOf(true) }

    // Recomputed only when type changes: MURABAH maps to murabahaProduct and CREDIT to
    // creditProduct.
    val product = remember(type) {
        when (type) {
            CreditType.MURABAH -> murabahaProduct
            CreditType.CREDIT -> creditProduct
        }
    }
    // Seeded once with the minimum payment for the starting price and product. Afterwards it
    // changes only through the payment field, its focus handler and the tab switch effect
    // callback.
    var initialPayment by remember {
        mutableDoubleStateOf(
            calculator.minInitialPayments(
                actualCarPrice,
                product
            )
        )
    }
    // Keyed on price, payment and product, so every edit of either field and every tab switch
    // yields fresh limits. The error texts, the slider range and the clamping effect all read
    // these limits.
    val limits = remember(actualCarPrice, initialPayment, product) {
        calculator.getLimits(
            actualCarPrice,
            initialPayment,
            product
        )
    }
    // Seeded from the first limits. A later change of limits moves it back into the new range
    // (the effect keyed on limits below), as a tab switch does.
    var termMonths by remember { mutableIntStateOf(limits.minTermMonths) }

    // Recomputed whenever any input changes. Its loanAmount drives the loan checks, and the whole
    // result goes to the content card.
    val result = remember(product, initialPayment, termMonths, actualCarPrice) {
        calculator.calculate(
            creditProduct = product,
            initialPayment = initialPayment,
            termMonths = termMonths,
            carPrice = actualCarPrice
        )
    }

    // Called on every recomposition; the list becomes the tabs of the segment buttons.
    val creditModels = CreditModel.getCreditModels()
    // Remembered once as the model whose type matches the starting type, or the last model if none
    // matches. After that only the segment buttons replace it.
    var activeCreditModel by remember {
        mutableStateOf(
            creditModels.find { it.type == type } ?: creditModels.last()
        )
    }

    // Only the first matching case is shown, so order matters: a price below the absolute minimum
    // hides any loan amount message. The loan messages include the active model's additionText,
    // which is why activeCreditModel is a key.
    val priceErrorText = remember(activeCreditModel, limits, result, actualCarPrice) {
        when {

            actualCarPrice < limits.absoluteMinCarPrice -> {
                context.getString(
                    R.string.error_price_min,
                    formatNumberWithSpaces(limits.absoluteMinCarPrice)
                )
            }

            // Example: with absoluteMinLoanAmount at 100000, a loanAmount of 80000 gives the
            // minimum credit message naming 100000 formatted with spaces.
            result.loanAmount < limits.absoluteMinLoanAmount -> {
                context.getString(
                    R.string.error_credit_min,
                    activeCreditModel.additionText,
                    formatNumberWithSpaces(limits.absoluteMinLoanAmount)
                )
            }

            result.loanAmount > limits.absoluteMaxLoanAmount -> {
                context.getString(
                    R.string.error_credit_max,
                    activeCreditModel.additionText,
                    formatNumberWithSpaces(limits.absoluteMaxLoanAmount)
                )
            }

            else -> {
                null
            }
        }
    }

    // Checked in order; the first match wins.
    val initialPaymentErrorText = remember(initialPayment, limits, actualCarPrice) {
        when {
            // No payment message while the price itself is below the minimum, so only the price
            // field shows an error.
            actualCarPrice < limits.absoluteMinCarPrice -> null
            // When minimum and maximum coincide the payment is fixed, and any other value gets one
            // message naming that amount. This case comes before the below and above checks, so
            // the user never sees a minimum or maximum message instead. Example: both limits at
            // 300000 and a typed 250000 give the fixed amount message with 300000.
            limits.currentMinInitialPayment == limits.maxInitialPayment && initialPayment != limits.currentMinInitialPayment -> {
                context.getString(
                    R.string.error_min_max_initial_payment,
                    formatNumberWithSpaces(limits.currentMinInitialPayment)
                )
            }

            initialPayment < limits.currentMinInitialPayment -> {
                context.getString(
                    R.string.error_min_initial_payment,
                    formatNumberWithSpaces(limits.currentMinInitialPayment)
                )
            }

            initialPayment > limits.maxInitialPayment -> {
                context.getString(
                    R.string.error_max_initial_payment,
                    formatNumberWithSpaces(limits.maxInitialPayment)
                )
            }

            // Reached only when the payment is within its limits but still above the car price.
            actualCarPrice < initialPayment -> {
                context.getString(R.string.error_price_less_than_payment)
            }

            else -> {
                null
            }
        }
    }

    // Есть ли ошибка сейчас (либо на цене, либо на ПВ)
    val isFormValid = priceErrorText == null && initialPaymentErrorText == null

    // Width of the column content inside its 20 dp padding, in dp. It stays 0.dp until
    // onSizeChanged reports a size.
    var containerWidth by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current

    // Fixed height for the description text, computed from 14 sp and the measured width. Until the
    // width is known the description gets a height of 0.dp, so it only appears after the first
    // layout pass.
    val heightDescriptionCreditModel = if (containerWidth > 0.dp) {
        CreditModel.calculateHeightDescriptionCreditModel(
            14.sp,
            containerWidth
        )
    } else 0.dp

    // Themes the form with the active tab's contentColor as brandColor. MaterialTheme.colorScheme
    // reads inside this block come from that theme.
    MashinaTheme(
        brandColor = activeCreditModel.contentColor,
    ) {
        // Modifier order matters here. The 10 dp vertical padding lies outside the background and
        // the 20 dp padding inside it. onSizeChanged comes after both, so it measures the content
        // area: a column 360 dp wide reports 320 dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 0.dp, vertical = 10.dp)
                .background(MaterialTheme.colorScheme.background)
                .padding(20.dp)
                .onSizeChanged { size ->
                    containerWidth = with(density) { size.width.toDp() }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = activeCreditModel.title,
                modifier = Modifier.padding(bottom = 20.dp),
                style = TextStyle(
                    fontSize = 30.sp,
                    lineHeight = 36.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onBackground,
                ),
            )
            Text(
                text = activeCreditModel.description,
                modifier = Modifier.height(height = heightDescriptionCreditModel),
                style = TextStyle(
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onBackground,
                ),
            )

            Spacer(modifier = Modifier.height(20.dp))

            // A tab switch updates activeCreditModel and type in one callback. The new type
            // re-keys product, and through it limits, result and the tab switch effect.
            CustomSegmentButtons(
                listCreditsModel = creditModels,
                firstActiveCreditModel = activeCreditModel,
                onCreditModelChange = {
                    activeCreditModel = it
                    type = it.type
                },
            )

            // Launched on the first composition and again after each type change. It gets the
            // product, limits, price, payment, term and flag of that composition, plus callbacks
            // that write initialPayment and termMonths back.
            LaunchedEffect(type) {
                CreditCalculatorComponentEffect(
                    calculator = calculator,
                    product = product,
                    limits = limits,
                    reCalculate = reCalculateInitialPayment,
                    actualCarPrice = actualCarPrice,
                    initialPayment = initialPayment,
                    onInitialPaymentChanged = {
                        initialPayment = it
                    },
                    termMonths = termMonths,
                    onTermMonthsChanged = {
                        termMonths = it
                    },
                )
            }

            // Runs whenever the limits change (price, initial payment or product), so the term
            // never stays outside the current condition's range. Same rule as the tab switch.
            LaunchedEffect(limits) {
                // Example: with limits of 12 to 60 months, a term of 72 moves to 60 and a term of
                // 6 moves to 12. On the first composition the term already equals the minimum, so
                // nothing changes.
                if (termMonths < limits.minTermMonths) {
                    termMonths = limits.minTermMonths
                } else if (termMonths > limits.maxTermMonths) {
                    termMonths = limits.maxTermMonths
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = stringResource(R.string.credit_car_price_question),
                modifier = Modifier.padding(bottom = 4.dp),
                style = TextStyle(
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onBackground,
                ),
            )

            // Keyed on actualCarPrice, so the text is rebuilt from the number whenever the price
            // changes. Clearing a nonzero price sets it to 0.0 and the field then shows 0.
            // Clearing when the price is already 0.0 leaves the field empty, because the key does
            // not change.
            var carPriceText by remember(actualCarPrice) {
                mutableStateOf(ceil(actualCarPrice).toInt().toString())
            }

            OutlinedTextField(
                value = carPriceText,
                onValueChange = { newText ->
                    val filtered = if (carPriceText == "0") {
                        // While the field shows only "0", leading zeros are dropped, so a new digit
                        // replaces the zero. For example, "05" becomes "5".
                        newText.filter { it.isDigit() }.trimStart('0')
                    } else {
                        // Any non-digit character typed or pasted is dropped, so the stored text
                        // holds digits only. Empty text parses to null and becomes a price of 0.0.
                        newText.filter { it.isDigit() }
                    }
                    carPriceText = filtered
                    actualCarPrice = filtered.toDoubleOrNull()?.let { ceil(it) } ?: 0.0
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurface
                ),
                suffix = {
                    Text(text = "сом")
                },
                isError = priceErrorText != null,
                shape = RoundedCornerShape(16.dp),
                visualTransformation = ThousandsSeparatorTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    errorBorderColor = MaterialTheme.colorScheme.error,
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledBorderColor = MaterialTheme.colorScheme.outline,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                )
            )
            // Shown under the price field whenever a price or loan amount check fails; isError
            // above uses the same condition.
            if (priceErrorText != null) {
                Text(
                    text = priceErrorText,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 4.dp),
                    style = TextStyle(
                        fontSize = 13.sp,
                        lineHeight = 16.sp
                    )
                )
            }


            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = stringResource(R.string.credit_initial_payment),
                modifier = Modifier.padding(bottom = 4.dp),
                style = TextStyle(
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface,
                ),
            )

            // Same pattern as the price text: rebuilt from initialPayment whenever that number
            // changes, including changes made through the tab switch effect callback.
            var initialPaymentText by remember(initialPayment) {
                mutableStateOf(ceil(initialPayment).toInt().toString())
            }

            // Every edit sets reCalculateInitialPayment to false before parsing, so later tab
            // switches pass false to the tab switch effect.
            OutlinedTextField(
                value = initialPaymentText,
                onValueChange = { newText ->
                    reCalculateInitialPayment = false
                    val filtered = if (initialPaymentText == "0") {
                        // Same leading zero rule as the price field: when a lone 0 is being
                        // replaced, 07 becomes 7.
                        newText.filter { it.isDigit() }.trimStart('0')
                    } else {
                        newText.filter { it.isDigit() }
                    }
                    initialPaymentText = filtered
                    initialPayment = filtered.toDoubleOrNull()?.let { ceil(it) } ?: 0.0
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focusState ->
                        if (!focusState.isFocused && initialPaymentText.isEmpty()) {
                            // Reached on blur with an empty field. That happens when the payment
                            // was already 0.0 and the text was cleared, because the remember key
                            // then did not change. The field shows 0 again.
                            initialPaymentText = "0"
                            initialPayment = 0.0
                        }
                    },
                textStyle = TextStyle(
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurface
                ),
                suffix = {
                    Text(text = "сом")
                },
                isError = initialPaymentErrorText != null,
                shape = RoundedCornerShape(16.dp),
                visualTransformation = ThousandsSeparatorTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    errorCursorColor = MaterialTheme.colorScheme.error,
                    errorBorderColor = MaterialTheme.colorScheme.error,
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledBorderColor = MaterialTheme.colorScheme.outline,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                )
            )
            if (initialPaymentErrorText != null) {
                Text(
                    text = initialPaymentErrorText,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 4.dp),
                    style = TextStyle(
                        fontSize = 13.sp,
                        lineHeight = 16.sp
                    )
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = activeCreditModel.termsDescription,
                modifier = Modifier.padding(bottom = 4.dp),
                style = TextStyle(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                ),
            )

            // Bounds come from the current limits; termMonths is kept within them by the effect above.
            val termRange: IntRange = limits.minTermMonths..limits.maxTermMonths
            // Picks the thumb drawable according to the active tab's type.
            val iconResSlider = when (activeCreditModel.type) {
                CreditType.MURABAH -> ImageVector.vectorResource(R.drawable.slider_button_green)
                CreditType.CREDIT -> ImageVector.vectorResource(R.drawable.slider_button_blue)
            }
            // The slider writes termMonths directly, which re-keys result. Its end labels show the
            // current minimum and maximum months from limits.
            CalculatorSlider(
                value = termMonths,
                onValueChange = { termMonths = it },
                valueRange = termRange,
                modifier = Modifier
                    .fillMaxWidth(),
                activeColor = activeCreditModel.contentColor,
                inactiveColor = MaterialTheme.colorScheme.secondary,
                strokeWidth = 4.dp,
                thumbIcon = iconResSlider,
                thumbTint = activeCreditModel.contentColor,
                startLabel = context.getString(R.string.slider_months_single, limits.minTermMonths),
                endLabel = context.getString(
                    R.string.slider_months_multiple,
                    limits.maxTermMonths
                ),
                valueLabel = { value ->
                    context.getString(R.string.slider_months_short, value)
                }
            )

            // The disabled colors match the enabled ones, so the card looks the same in either
            // state.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                colors = CardColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    disabledContainerColor = MaterialTheme.colorScheme.surface,
                    disabledContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                // Receives the validity flag, the computed result, the current price, payment,
                // term, product and type, the active model and onApplyClick.
                CreditCalculatorComponentContent(
                    isFormValid = isFormValid,
                    result = result,
                    context = context,
                    product = product,
                    onApplyClick = onApplyClick,
                    activeCreditModel = activeCreditModel,
                    initialPayment = initialPayment,
                    actualCarPrice = actualCarPrice,
                    termMonths = termMonths,
                    creditType = type
                )
            }
        }
    }
}
