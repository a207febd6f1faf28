package unnamed;

/**
 * Linie jednego paragonu: sprzedane (DocItems) albo usuniete (DeletedDocItems).
 * Przed adjustNet/adjustGross linie wybiera select.
 */
class ItemsBuffer {

	private final RecordList items;

	private DataRecord line;

	/**
	 * @param receipt rekord paragonu
	 * @param soldItems true - linie DocItems, false - linie DeletedDocItems
	 */
	ItemsBuffer(DataRecord receipt, boolean soldItems) {
		items = receipt.getList(soldItems ? "DocItems" : "DeletedDocItems");
	}

	void select(int row) {
		line = (DataRecord) items.get(row);
	}

	/**
	 * Wartosc podanej ilosci w cenie bazowej.
	 */
	Amount adjustNet(Amount quantity, Amount basePrice) {
		return basePrice.times(quantity).roundTo(2);
	}

	/**
	 * Wartosc podanej ilosci po rabacie: TotalBrutto linii w proporcji do jej ilosci.
	 */
	Amount adjustGross(Amount quantity) {
		Amount total = Amounts.of(line.getDecimal("TotalBrutto"));
		Amount lineQuantity = Amounts.of(line.getDecimal("Quantity"));
		if (lineQuantity.isZero()) {
			return total;
		}
		return total.times(quantity).divide(lineQuantity, 2);
	}
}
