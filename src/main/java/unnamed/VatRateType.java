package unnamed;

/**
 * ssvRate is an ordinary rate, ssvZeroTechniczne a zero rate that is not tax-free.
 */
public enum VatRateType {
	ssvRate,
	ssvZeroTechniczne,
	ssvTaxFree
}
