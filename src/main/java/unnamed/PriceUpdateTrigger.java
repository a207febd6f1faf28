/*
 * Four plain constants without fields or methods; ordinal() follows declaration order.
 */
package unnamed;

public enum PriceUpdateTrigger {
	Nigdy,
	KiedyWSklepieNiewypelniony,
	KiedyWCentraliUstawiony,
	Zawsze
}
