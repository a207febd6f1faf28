/*
 * Three plain constants without fields or methods; ordinal() follows declaration order.
 */
package unnamed;

public enum LockScope {
	Brak,
	Zamrozenia,
	Dokumenty
}
