package unnamed;

/**
 * Poziom importu paragonow do dziennika: None pomija paragony, WithCustomer zapisuje tylko
 * paragony z kontrahentem, All zapisuje wszystko.
 */
enum ImportLevel {
	None,
	WithCustomer,
	All
}
