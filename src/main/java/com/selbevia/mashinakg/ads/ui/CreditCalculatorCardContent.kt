/*
 * Shows a credit calculator's result card in Compose: the financing amount, the overpayment, the
 * annual rate, the monthly payment, policy links and a submit button. The public ColumnScope
 * extension wraps each changing input in a remembered state holder and writes the current value
 * into it on every call. It then builds the private class, which implements the composable
 * ColumnScope function type, and invokes it with the caller's scope. The figures come from the
 * calculation result, and the labels and accent color come from the active credit model. While the
 * form is invalid, every figure text is empty and the button is disabled.
 */
package com.selbevia.mashinakg.ads.ui

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.ads.data.CreditProduct
import com.selbevia.mashinakg.ads.presentation.model.CreditCalculationResult
import com.selbevia.mashinakg.ads.presentation.model.CreditType
import com.selbevia.mashinakg.ads.utils.formatNumberWithSpaces
import com.selbevia.mashinakg.ads.utils.toTrimmedString

/**
 * The calculation result, the form validity and the product are plain values, but the credit
 * model, initial payment, car price, term and credit type arrive as state holders. Because of
 * that, the click handler reads them when the click happens rather than when the handler was
 * built.
 */
private class CreditCalculatorCardContent(
    private val isFormValid: Boolean,
    private val calculationResult: CreditCalculationResult,
    private val context: Context,
    private val activeProduct: CreditProduct,
    private val onApplyClick: (
        Double,
        Double,
        Double,
        Double,
        Int,
        Int,
        CreditType,
        Double
    ) -> Unit,
    private val activeCreditModel: MutableState<CreditModel>,
    private val initialPayment: MutableDoubleState,
    private val actualCarPrice: MutableState<Double>,
    private val termMonths: MutableIntState,
    private val activeCreditType: MutableState<CreditType>
) : @Composable
(ColumnScope) -> Unit {

    // The cardScope argument is never read; the inner Column lays out the content as a child of
    // whatever layout invoked this.
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.credit_financing_amount),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp
                )
            )
            // The formatted loan amount has every '.' turned into ','. For example, a formatted
            // "12.5" shows as "12,5" followed by the currency symbol, which is read through
            // context.getString instead of stringResource.
            Text(
                text = if (isFormValid) "${
                    formatNumberWithSpaces(
                        calculationResult.loanAmount
                    ).replace('.', ',')
                } ${context.getString(R.string.credit_currency_symbol)}" else "",
                modifier = Modifier.padding(bottom = 2.dp),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                )
            )
            // The overpayment label comes from the active credit model rather than a string
            // resource, so it follows whichever model is passed in.
            Text(
                text = activeCreditModel.value.overpriceText,
                modifier = Modifier.padding(top = 2.dp),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp
                )
            )
            // This uses the same formatting as the loan amount, with '.' turned into ',' and the
            // currency appended. It has 6.dp of bottom padding, matching the top padding on the
            // rate label below.
            Text(
                text = if (isFormValid) "${
                    formatNumberWithSpaces(calculationResult.overpayment).replace(
                        '.',
                        ','
                    )
                } ${context.getString(R.string.credit_currency_symbol)}" else "",
                modifier = Modifier.padding(bottom = 6.dp),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                )
            )
            // The rate label is also taken from the active credit model.
            Text(
                text = activeCreditModel.value.creditInterestRateText,
                modifier = Modifier.padding(top = 6.dp),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp
                )
            )

            // The rate gets no currency symbol; its trimmed string has '.' swapped for ',' and "%"
            // appended, so "12.5" shows as "12,5%".
            Text(
                text = if (isFormValid) "${
                    calculationResult.annualRate.toTrimmedString().replace('.', ',')
                }%" else "",
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                )
            )
            // The divider separates the three detail figures from the monthly payment block.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 16.dp)
            )
            // This label is larger than the other labels (20.sp instead of 16.sp) to mark the
            // monthly payment as the main figure.
            Text(
                text = stringResource(R.string.credit_monthly_payment),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 28.sp
                )
            )

            // In dark theme the payment uses onSurface. Otherwise it takes the model's
            // contentColor, the same color the enabled button uses for its container.
            Text(
                text = if (isFormValid) "${
                    formatNumberWithSpaces(
                        calculationResult.monthlyPayment
                    ).replace('.', ',')
                } ${context.getString(R.string.credit_currency_symbol)}" else "",
                style = TextStyle(
                    color = if (isSystemInDarkTheme()) MaterialTheme.colorScheme.onSurface
                    else activeCreditModel.value.contentColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 32.sp
                )
            )
            // The link text receives the whole active model plus the active product's
            // privacy_policy and offer_agreement values.
            LinkTextComponent(
                Modifier.padding(top = 20.dp),
                activeCreditModel.value,
                activeProduct.privacy_policy,
                activeProduct.offer_agreement
            )
            // The handler is rebuilt only when onApplyClick or calculationResult changes. Initial
            // payment, car price, term and credit type are not keys; they are read from their
            // state holders inside the lambda, so a click still sends the values written on the
            // latest recomposition.
            val applyClick = remember(onApplyClick, calculationResult) {
                {
                    // Arguments follow the function type's order: loan amount, initial payment,
                    // car price, monthly payment, term months, term id, credit type, annual rate.
                    // The two Ints (termMonths and termId) would still compile if swapped, so keep
                    // this order in step with the caller.
                    onApplyClick(
                        calculationResult.loanAmount,
                        initialPayment.doubleValue,
                        actualCarPrice.value,
                        calculationResult.monthlyPayment,
                        termMonths.intValue,
                        calculationResult.termId,
                        activeCreditType.value,
                        calculationResult.annualRate
                    )
                }
            }
            // The button's enabled flag follows isFormValid. While disabled, it switches to the
            // tertiaryContainer colors instead of the model's contentColor.
            Button(
                onClick = applyClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .height(56.dp),
                enabled = isFormValid,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonColors(
                    containerColor = activeCreditModel.value.contentColor,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                    disabledContainerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    disabledContentColor = MaterialTheme.colorScheme.onTertiaryContainer
                ),
            ) {
                // The button label is the submit-application string resource.
                Text(
                    text = stringResource(R.string.credit_submit_application)
                )
            }
        }
    }
}

/**
 * The calculator's result card. The values are kept in state holders that follow every
 * recomposition, so the apply click reads the latest input.
 */
@Composable
fun ColumnScope.CreditCalculatorComponentContent(
    isFormValid: Boolean,
    result: CreditCalculationResult,
    context: Context,
    product: CreditProduct,
    onApplyClick: (Double, Double, Double, Double, Int, Int, CreditType, Double) -> Unit,
    activeCreditModel: CreditModel,
    initialPayment: Double,
    actualCarPrice: Double,
    termMonths: Int,
    creditType: CreditType
) {
    // Each remember block runs only on the first composition at this call site, so the apply that
    // follows is what refreshes the holder. Without it, changing the term from 12 to 24 months
    // would still submit 12. A new class instance is created on every recomposition and invoked
    // immediately with this scope.
    CreditCalculatorCardContent(
        isFormValid,
        result,
        context,
        product,
        onApplyClick,
        remember { mutableStateOf(activeCreditModel) }.apply { value = activeCreditModel },
        remember { mutableDoubleStateOf(initialPayment) }.apply { doubleValue = initialPayment },
        remember { mutableStateOf(actualCarPrice) }.apply { value = actualCarPrice },
        remember { mutableIntStateOf(termMonths) }.apply { intValue = termMonths },
        remember { mutableStateOf(creditType) }.apply { value = creditType }
    )(this)
}
