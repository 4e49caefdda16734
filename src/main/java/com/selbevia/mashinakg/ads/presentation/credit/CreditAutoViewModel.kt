/*
 * Keeps the user, listing and credit-calculator values of one screen and turns each step of the
 * credit flow into a CreditAutoAnalytics event. Every send method reads the current fields, so
 * init and initCreditData must run first; otherwise events carry the defaults (listing 0, null
 * user, MURABAH, zero amounts). The submit and final-flow methods send the same payload and differ
 * only in completion status, hasError and the error fields. takeOutLoanClick only changes the
 * entry point of the calculator view event.
 */
package com.selbevia.mashinakg.ads.presentation.credit

import androidx.lifecycle.ViewModel
import com.selbevia.mashinakg.ads.presentation.model.CreditType
import com.selbevia.mashinakg.analytics.events.CompletionStatus
import com.selbevia.mashinakg.analytics.events.credit.CalculatorEntryPoint
import com.selbevia.mashinakg.analytics.events.credit.CreditAutoAnalytics
import com.selbevia.mashinakg.analytics.events.credit.CreditErrorType

class CreditAutoViewModel() : ViewModel() {

    /**
     * Null or 0 means the user is not registered; see init.
     */
    var userId: Int? = null
    var listingId: Int = 0
    /**
     * Derived only in init, never set from outside by this class, so it stays false until init
     * runs.
     */
    var regUser: Boolean = false

    /**
     * One analytics instance per ViewModel, so all events of a screen go through the same sender.
     */
    private val analytics = CreditAutoAnalytics()

    // --- Параметры события ---
    var creditType: CreditType = CreditType.MURABAH
    /**
     * These five amounts are reported as given, with no rounding or checks, and keep their values
     * until initCreditData is called again.
     */
    var carPrice: Double = 0.0
    var creditTotalAmount: Double = 0.0
    var creditFirstAmount: Double = 0.0
    var creditMonthlyAmount: Double = 0.0
    var creditRatePct: Double = 0.0
    /**
     * Never changed inside this class; the caller must set it before showedCalculator for the
     * entry point to be right.
     */
    var takeOutLoanClick: Boolean = false

    /**
     * Call before any event. Example: init(42, 1001) gives regUser true, while init(0, 1001) or
     * init(null, 1001) gives regUser false.
     */
    fun init(userId: Int?, listingId: Int) {
        this.userId = userId
        this.listingId = listingId
        this.regUser = userId != null && userId != 0
    }

    /**
     * Универсальный метод для установки всех поля для credit calculator
     */
    fun initCreditData(
        creditType: CreditType,
        carPrice: Double,
        creditTotalAmount: Double,
        creditFirstAmount: Double,
        creditMonthlyAmount: Double,
        creditRatePct: Double
    ) {
        // All six values are replaced together, so later submit and final events never mix old and
        // new calculator numbers.
        this.creditType = creditType
        this.carPrice = carPrice
        this.creditTotalAmount = creditTotalAmount
        this.creditFirstAmount = creditFirstAmount
        this.creditMonthlyAmount = creditMonthlyAmount
        this.creditRatePct = creditRatePct
    }

    // --- Шаг 1. Пользователь открыл кредитный калькулятор ---
    fun showedCalculator() {
        // Sends only identity fields and the entry point: true gives BUTTON, false or unset gives
        // SCROLL.
        analytics.sendCreditAutoViewEvent(
            entryPoint = if (takeOutLoanClick == true) CalculatorEntryPoint.BUTTON else CalculatorEntryPoint.SCROLL,
            listingId = listingId,
            regUser = regUser,
            userId = userId,
        )
    }

    // --- шаг 2 Нажатие "Отправить заявку" — успешно ---
    fun sendApplicationSuccess() {
        // Carries the full calculator payload with status SUCCESS; no errorType is passed.
        analytics.sendCreditAutoCalcSubmitClickEvent(
            listingId = listingId,
            regUser = regUser,
            userId = userId,
            creditType = creditType,
            carPrice = carPrice,
            creditTotalAmount = creditTotalAmount,
            creditFirstAmount = creditFirstAmount,
            creditMonthlyAmount = creditMonthlyAmount,
            creditRatePct = creditRatePct,
            completionStatus = CompletionStatus.SUCCESS,
            hasError = false,
        )
    }

    // --- шаг 2 Нажатие "Отправить заявку" — заявка уже существует (но это успех) ---
    fun sendApplicationAlreadyExist() {
        // An existing application still counts as success, so hasError stays false.
        analytics.sendCreditAutoCalcSubmitClickEvent(
            listingId = listingId,
            regUser = regUser,
            userId = userId,
            creditType = creditType,
            carPrice = carPrice,
            creditTotalAmount = creditTotalAmount,
            creditFirstAmount = creditFirstAmount,
            creditMonthlyAmount = creditMonthlyAmount,
            creditRatePct = creditRatePct,
            completionStatus = CompletionStatus.ALREADY_EXISTS,
            hasError = false,
        )
    }

    // --- шаг 2 Нажатие "Отправить заявку" — ошибка ---
    fun sendApplicationFailed(errorType: CreditErrorType) {
        // A failed submit is reported as ABANDONED with hasError true and the caller's errorType.
        analytics.sendCreditAutoCalcSubmitClickEvent(
            listingId = listingId,
            regUser = regUser,
            userId = userId,
            creditType = creditType,
            carPrice = carPrice,
            creditTotalAmount = creditTotalAmount,
            creditFirstAmount = creditFirstAmount,
            creditMonthlyAmount = creditMonthlyAmount,
            creditRatePct = creditRatePct,
            completionStatus = CompletionStatus.ABANDONED,
            hasError = true,
            errorType = errorType,
        )
    }

    // --- Привязка MBANK ID CLICK ---
    fun bindMbankId() {
        // Only the listing and user fields go with this click; no credit values are sent.
        analytics.sendCreditAutoAuthMbankClickEvent(
            listingId = listingId,
            regUser = regUser,
            userId = userId,
        )
    }

    // --- Колбек MBANK ---
    fun callbackMbank(callbackCode: Int, callbackResponse: String) {
        // The callback code and response text are forwarded unchanged next to the identity fields.
        analytics.sendCreditAutoMbankOauthCallbackEvent(
            listingId = listingId,
            regUser = regUser,
            userId = userId,
            callbackCode = callbackCode,
            callbackResponse = callbackResponse,
        )
    }

    // --- Конечный флоу ---
    fun finalFlowSuccess() {
        // Goes to the submission-completed event rather than the submit-click event, with status
        // SUCCESS and hasError false.
        analytics.sendCreditAutoSubmissionCompletedEvent(
            listingId = listingId,
            regUser = regUser,
            userId = userId,
            creditType = creditType,
            carPrice = carPrice,
            creditTotalAmount = creditTotalAmount,
            creditFirstAmount = creditFirstAmount,
            creditMonthlyAmount = creditMonthlyAmount,
            creditRatePct = creditRatePct,
            completionStatus = CompletionStatus.SUCCESS,
            hasError = false,
        )
    }

    /**
     * Counterpart of finalFlowSuccess for the end of the flow; errorType is required, while the
     * API code and description are optional.
     */
    fun finalFlowFailed(
        errorType: CreditErrorType,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null,
    ) {
        // Same payload as the success event, except for the status, hasError and the error
        // fields. errorApiCode and errorApiDesc are null unless the caller passes them.
        analytics.sendCreditAutoSubmissionCompletedEvent(
            listingId = listingId,
            regUser = regUser,
            userId = userId,
            creditType = creditType,
            carPrice = carPrice,
            creditTotalAmount = creditTotalAmount,
            creditFirstAmount = creditFirstAmount,
            creditMonthlyAmount = creditMonthlyAmount,
            creditRatePct = creditRatePct,
            completionStatus = CompletionStatus.ABANDONED,
            hasError = true,
            errorType = errorType,
            errorApiCode = errorApiCode,
            errorApiDesc = errorApiDesc,
        )
    }
}
