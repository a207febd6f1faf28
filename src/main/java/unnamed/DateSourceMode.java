/*
 * Three plain constants without fields or methods; ordinal() follows declaration order.
 */
package unnamed;

public enum DateSourceMode {
	Nie,
	TakZDataKonfiguracji,
	TakZDataBiezaca
}
