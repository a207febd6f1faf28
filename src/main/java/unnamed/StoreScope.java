/*
 * Four plain constants without fields or methods; ordinal() follows declaration order.
 */
package unnamed;

public enum StoreScope {
	Nie,
	Tak_TylkoNaSklepyWlasne,
	Tak_TylkoNaSklepyFranszyzowe,
	Tak_NaWszystkieSklepy
}
