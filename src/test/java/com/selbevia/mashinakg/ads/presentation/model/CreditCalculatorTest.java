package com.selbevia.mashinakg.ads.presentation.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.selbevia.mashinakg.ads.data.Bank;
import com.selbevia.mashinakg.ads.data.CreditProduct;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The credit rules on the conditions the bank proxy stand-in sends (credit.json, the "CREDIT" product):
 * A = loans 100 000-1 000 000, group down 20-90 %, terms 6-36, bands 20-49.99 % [11: 6-12 m; 12: 13-36 m] and 50-90 % [13];
 * B = loans 1 000 001-3 000 000, group down 30-90 %, terms 12-60, one band [21].
 */
public class CreditCalculatorTest {

    private static final CreditProduct PRODUCT = product();
    private final CreditCalculator calculator = new CreditCalculator();

    private static CreditProduct product() {
        return product("");
    }

    /** The stand-in's product, with the monthly rate of term 11 set to a given text, or as sent when empty. */
    private static CreditProduct product(String term11MonthlyRate) {
        try {
            String json = Files.readString(Path.of("stubs/api-server/data/credit.json"));
            if (!term11MonthlyRate.isEmpty()) json = json.replace("\"0.018333\"", "\"" + term11MonthlyRate + "\"");
            JSONObject credit = new JSONObject(json);
            return new Gson().fromJson(credit.getJSONObject("bank").toString(), Bank.class).getCredit_products().get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void assertResult(int termId, double loan, double monthly, double overpayment, double rate, CreditCalculationResult r) {
        assertEquals("term id", termId, r.getTermId());
        assertEquals("loan", loan, r.getLoanAmount(), 0);
        assertEquals("monthly payment", monthly, r.getMonthlyPayment(), 0);
        assertEquals("overpayment", overpayment, r.getOverpayment(), 0);
        assertEquals("annual rate", rate, r.getAnnualRate(), 0);
    }

    private CreditCalculationResult calc(double price, double initial, int months) {
        return calculator.calculate(PRODUCT, initial, months, price);
    }

    @Test
    public void annuityRoundedToCentsWithTheConditionBandAndTermTheLoanPercentAndMonthsFallIn() {
        assertResult(21, 1_050_000, 100_306.85, 153_682.20, 26, calc(1_500_000, 450_000, 12));
        assertResult(11, 480_000, 85_210.94, 31_265.64, 22, calc(600_000, 120_000, 6));
        assertResult(13, 300_000, 15_268.80, 66_451.20, 20, calc(600_000, 300_000, 24));
        // term bounds inside band 20-49.99 %: 12 is the first term, 13 the second; 37 is in none, so the first
        assertEquals(11, calc(600_000, 120_000, 12).getTermId());
        assertEquals(12, calc(600_000, 120_000, 13).getTermId());
        assertResult(11, 480_000, 17_980.70, 185_285.90, 22, calc(600_000, 120_000, 37));
        // band bounds: 49.99 % is the first band, 50 % the second; 49.995 % is in none, so the first
        assertEquals(12, calc(600_000, 299_940, 24).getTermId());
        assertEquals(13, calc(600_000, 300_000, 24).getTermId());
        assertEquals(12, calc(600_000, 299_970, 24).getTermId());
        // condition bounds: a loan of 1 000 000 is A's, 1 000 001 is B's; a loan below every minimum or above
        // every maximum takes the last condition
        assertResult(13, 1_000_000, 92_634.70, 111_616.40, 20, calc(2_000_000, 1_000_000, 12));
        assertResult(21, 1_000_001, 95_530.43, 146_364.16, 26, calc(2_000_000, 999_999, 12));
        assertResult(21, 40_000, 2_154.99, 11_719.76, 26, calc(600_000, 560_000, 24));
        assertResult(21, 3_500_000, 188_561.69, 1_025_480.56, 26, calc(3_500_000, 0, 24));
    }

    @Test
    public void noLoanOrNoMonthsPayNothingMonthly() {
        assertResult(21, 0, 0, 0, 26, calc(600_000, 600_000, 12));
        assertResult(21, -100_000, 0, 100_000, 26, calc(600_000, 700_000, 12));
        assertResult(11, 480_000, 0, -480_000, 22, calc(600_000, 120_000, 0));
    }

    @Test
    public void aTermWithoutInterestSplitsTheLoanEvenly() {
        assertResult(11, 480_000, 80_000, 0, 22, calculator.calculate(product("0"), 120_000, 6, 600_000));
    }

    @Test
    public void minimumInitialPaymentIsTheLowestFeasibleOverAllConditionsElseTheWholePrice() {
        assertEquals(450_000, calculator.minInitialPayments(1_500_000, PRODUCT), 0);   // B's 30 % below A's loan cap
        assertEquals(120_000, calculator.minInitialPayments(600_000, PRODUCT), 0);     // A's 20 %
        assertEquals(1_200_000, calculator.minInitialPayments(4_000_000, PRODUCT), 0);
        assertEquals(25_000, calculator.minInitialPayments(125_000, PRODUCT), 0);      // the smallest price with a loan
        assertEquals(124_999, calculator.minInitialPayments(124_999, PRODUCT), 0);     // 20 % leaves less than the minimum loan
        assertEquals(99_999, calculator.minInitialPayments(99_999, PRODUCT), 0);       // below every minimum loan
        assertEquals(7_000_000, calculator.minInitialPayments(10_000_000, PRODUCT), 0); // the loan capped at 3 000 000
    }

    @Test
    public void everyLimitsFieldOfTheConditionTheLoanFallsIn() {
        CreditLimits b = calculator.getLimits(1_500_000, 450_000, PRODUCT);
        assertEquals(450_000, b.getMinDownPayment());
        assertEquals(1_400_000, b.getMinDownPaymentGroup());
        assertEquals(12, b.getMinSimpleTermMonths());
        assertEquals(60, b.getMaxSimpleTermMonths());
        assertEquals(1_000_001, b.getMinSimpleCreditAmount());
        assertEquals(3_000_000, b.getMaxSimpleCreditAmount());
        assertEquals(30, b.getMinDownPercent(), 0);
        assertEquals(100 * 1_400_000.0 / 1_500_000, b.getMinDownPercentGroup(), 1e-9);
        assertEquals(100_000, b.getMinCreditAmount());
        assertEquals(3_000_000, b.getMaxCreditAmount());
        assertEquals(25_000, b.getMinGroupCreditAmount());       // 20 % of the smallest loan's price
        assertEquals(27_000_000, b.getMaxGroupCreditAmount());   // 90 % of the largest loan's price
        assertEquals(125_000, b.getAllMinCreditAmount());
        assertEquals(450_000, b.getMinInitialPayment());
        // what the screen reads
        assertEquals(125_000, b.getAbsoluteMinCarPrice(), 0);
        assertEquals(100_000, b.getAbsoluteMinLoanAmount(), 0);
        assertEquals(3_000_000, b.getAbsoluteMaxLoanAmount(), 0);
        assertEquals(1_400_000, b.getMaxInitialPayment(), 0);
        assertEquals(12, b.getMinTermMonths());
        assertEquals(60, b.getMaxTermMonths());

        CreditLimits a = calculator.getLimits(600_000, 120_000, PRODUCT);
        assertEquals(6, a.getMinTermMonths());
        assertEquals(36, a.getMaxTermMonths());
        assertEquals(100_000, a.getMinSimpleCreditAmount());
        assertEquals(1_000_000, a.getMaxSimpleCreditAmount());
        assertEquals(20, a.getMinDownPercent(), 0);
        assertEquals(500_000, a.getMaxInitialPayment(), 0);

        // a loan above every maximum raises the minimum percent to what caps the loan
        CreditLimits capped = calculator.getLimits(10_000_000, 0, PRODUCT);
        assertEquals(70, capped.getMinDownPercent(), 0);
        assertEquals(7_000_000, capped.getMinDownPayment());
        assertEquals(99, capped.getMinDownPercentGroup(), 0);
    }

    @Test
    public void currentMinimumReadAsTheFeasibleMinimumTheFieldStartsWithSoAtTheSmallestPriceOnlyOneAmountIsAllowed() {
        // the reading taken: currentMinInitialPayment = minInitialPayments (the field's default),
        // not the minimum of the condition the current loan falls in
        CreditLimits b = calculator.getLimits(1_500_000, 600_000, PRODUCT);   // loan 900 000 falls in A (20 %: 300 000)
        assertEquals(300_000, b.getMinDownPayment());
        assertEquals(450_000, b.getCurrentMinInitialPayment(), 0);
        assertEquals(calculator.minInitialPayments(1_500_000, PRODUCT), b.getCurrentMinInitialPayment(), 0);

        CreditLimits least = calculator.getLimits(125_000, 25_000, PRODUCT);
        assertEquals(25_000, least.getCurrentMinInitialPayment(), 0);
        assertEquals(25_000, least.getMaxInitialPayment(), 0);
        CreditLimits below = calculator.getLimits(124_999, 24_999, PRODUCT);
        assertEquals(124_999, below.getCurrentMinInitialPayment(), 0);
        assertEquals(24_999, below.getMaxInitialPayment(), 0);
    }
}
