/*
 * Picks a VAT rate type from a tax-free flag and a rate, takes VAT out of gross values for
 * ordinary rates, and joins the parts of a receipt reference into one string separated by
 * semicolons.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

class VatCalculator {
  private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

  /**
   * Tax-free wins over the rate, so a tax-free item at 23 is still ssvTaxFree.
   */
  static VatRateType rateTypeOf(boolean taxFree, BigDecimal vatRateValue)
  {
    if (taxFree) return VatRateType.ssvTaxFree;
    if (vatRateValue.signum() == 0) return VatRateType.ssvZeroTechniczne;
    return VatRateType.ssvRate;
  }

  /**
   * The value without VAT, value x 100 / (100 + rate) to 4 places. Tax-free and technical-zero
   * values stay as they are.
   */
  static BigDecimal apply(VatRateType type, BigDecimal vatRateValue, BigDecimal value)
  {
    if (type != VatRateType.ssvRate) return value;
    // For a value of 30.75 at 23, this is 3075 / 123 = 25.0000, rounded half up to four places.
    return value.multiply(HUNDRED).divide(HUNDRED.add(vatRateValue), 4, RoundingMode.HALF_UP);
  }

  static Amount apply(VatRateType type, Amount vatRateValue, Amount value)
  {
    return Amounts.of(apply(type, vatRateValue.toBigDecimal(), value.toBigDecimal()));
  }

  /**
   * The receipt reference: table;external id;item external id;number;date;system number;printer number.
   */
  static String format(String table, String receiptExternalId, String receiptItemExternalId, String receiptNr,
                       String receiptDateStr, Integer receiptSystemNumber, Integer receiptPrinterNumber)
  {
    // Concatenation writes a null part as the text "null".
    return table + ";" + receiptExternalId + ";" + receiptItemExternalId + ";" + receiptNr + ";"
        + receiptDateStr + ";" + receiptSystemNumber + ";" + receiptPrinterNumber;
  }
}
