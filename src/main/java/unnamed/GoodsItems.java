/*
 * Aggregates receipt lines per product into the goods positions of a sales document and writes
 * them to PozDok. The constructor seeds a map from the document's existing positions and remembers
 * their PozId. addItems folds each line's quantity and value into its product's entry and
 * recomputes the price. flush updates rows whose PozId is known and inserts the rest. saveSnapshot
 * and restoreSnapshot copy the map so that aggregation can be rolled back to a saved point.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pozycje towarowe dokumentu sprzedazy (wiersze PozDok): linie paragonow zsumowane po towarze.
 */
class GoodsItems {

	final CashRegisterImport owner;

	/**
	 * TowId -> {ilosc, wartosc netto, cena}; tablice sa zastepowane, nie zmieniane, wiec kopia
	 * mapy wystarcza na stan zapisany.
	 */
	private LinkedHashMap positions = new LinkedHashMap();

	private LinkedHashMap savedPositions;

	/**
	 * TowId -> PozId pozycji juz zapisanych w bazie.
	 */
	private final HashMap positionIds = new HashMap();

	GoodsItems(CashRegisterImport owner, RecordList goods) {
		this.owner = owner;
		for (int i = 0; i < goods.size(); i++) {
			DataRecord row = (DataRecord) goods.get(i);
			Integer towId = row.getInteger("TowId");
			// Existing positions enter with their stored quantity, value and price, so new lines
			// add to them rather than starting from zero.
			positions.put(towId, new Amount[] {
				Amounts.of(row.getDecimal("IloscRozch")),
				Amounts.of(row.getDecimal("Wartosc")),
				Amounts.of(row.getDecimal("Cena"))});
			positionIds.put(towId, row.getInteger("PozId"));
		}
		// The first snapshot is the state read from the database.
		savedPositions = new LinkedHashMap(positions);
	}

	/**
	 * Dodaje linie paragonu do pozycji ich towarow. Wartosc pozycji to wartosc netto linii po
	 * rabacie; zwroty odejmuja ilosc i wartosc.
	 */
	void addItems(RecordList docItems, ItemsBuffer ib, Session session) {
		for (int i = 0; i < docItems.size(); i++) {
			DataRecord line = (DataRecord) docItems.get(i);
			ib.select(i);
			// The product key is ProductExtId parsed as a number, so it must match the TowId keys
			// of the existing positions.
			Integer towId = Integer.valueOf(Amounts.of(line.getString("ProductExtId")).toInt());
			Amount quantity = Amounts.of(line.getDecimal("Quantity"));
			BigDecimal rate = line.getDecimal("VatRateValue");
			// The value is the discounted gross for this quantity, passed through VatCalculator
			// with the line's rate type and rate.
			Amount value = Amounts.of(VatCalculator.apply(
				VatCalculator.rateTypeOf(line.getBool("VatRateTaxFree"), rate), rate,
				ib.adjustGross(quantity).toBigDecimal()));
			// A return enters with negated quantity and value, so it reduces the product's totals.
			if (line.getBool("IsReturn")) {
				quantity = quantity.negate();
				value = value.negate();
			}
			Amount[] position = (Amount[]) positions.get(towId);
			if (position != null) {
				quantity = quantity.plus(position[0]);
				value = value.plus(position[1]);
			}
			Amount price = position != null ? position[2] : Amounts.ZERO;
			// The price is recomputed from the totals: stored 2 units worth 10.00 plus a line of 3
			// units worth 15.00 gives 5 units, 25.00 and a price of 5.00. A zero total quantity
			// keeps the previous price, or zero for a new product, avoiding division by zero.
			if (quantity.isNonZero()) {
				// Scale 2 when priceRounding is 1, otherwise 4.
				price = value.divide(quantity, owner.priceRounding == 1 ? 2 : 4);
			}
			// A new array is stored instead of changing the old one, which keeps snapshots
			// unaffected.
			positions.put(towId, new Amount[] {quantity, value, price});
		}
	}

	/**
	 * Zapisuje pozycje w PozDok dokumentu.
	 */
	void flush(Session session) throws DatabaseException {
		try {
			for (Iterator it = positions.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Integer towId = (Integer) entry.getKey();
				Amount[] position = (Amount[]) entry.getValue();
				ArrayList params = QueryHelper.newParams();
				params.add(QueryHelper.param("ilosc", position[0]));
				params.add(QueryHelper.param("wartosc", position[1]));
				params.add(QueryHelper.param("cena", position[2]));
				Integer pozId = (Integer) positionIds.get(towId);
				// A known PozId means the row exists and is updated in place.
				if (pozId != null) {
					params.add(QueryHelper.param("pozId", pozId));
					QueryHelper.execute(session,
						"update PozDok set IloscRozch = :ilosc, Cena = :cena, Wartosc = :wartosc where PozId = :pozId",
						params, "", false);
				} else {
					params.add(QueryHelper.param("dokId", owner.document.getDocId()));
					params.add(QueryHelper.param("towId", towId));
					pozId = QueryHelper.readRow(session,
						"select PozId from final table (insert into PozDok (DokId, TowId, IloscRozch, Cena, Wartosc) " +
						"values (:dokId, :towId, :ilosc, :cena, :wartosc))",
						params, null, false).getInteger("PozId");
					// Recording the new PozId makes a later flush update this row instead of
					// inserting another.
					positionIds.put(towId, pozId);
				}
			}
		} catch (DataException e) {
			throw new DatabaseException("Zapis pozycji dokumentu " + owner.document.getDocId(), e);
		}
	}

	void saveSnapshot() {
		savedPositions = new LinkedHashMap(positions);
	}

	void restoreSnapshot() {
		positions = new LinkedHashMap(savedPositions);
	}
}
