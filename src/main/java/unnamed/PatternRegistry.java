/*
 * Reads recipe patterns from Wzorzec and their ingredients from PozWzorca. loadAll returns only
 * the ids, each keyed by itself. loadPattern builds one nested record from the pattern head,
 * joined with its product's name, and from the ingredient rows.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

// reads the recipe patterns (Wzorzec) and their positions (PozWzorca)
class PatternRegistry {

    /** Every pattern, by its id. */
    static HashMap loadAll(Session session, boolean closeSession) {
        HashMap patterns = new HashMap();
        // closeSession goes to this only query, so the session can be closed right after reading.
        ResultCursor cursor = QueryHelper.query(session, "select WzorId from Wzorzec", QueryHelper.newParams(), (RowHandler)null, closeSession);
        try {
            while (cursor.next()) {
                Integer id = cursor.getRow().getInt("WzorId");
                patterns.put(id, new PatternEntry(id));
            }
        } finally {
            // The cursor is closed in finally, even when reading a row throws.
            cursor.close();
        }
        return patterns;
    }

    /**
     * The pattern record: TypWzorca, Automatyczny, nazwa, the product TowarPrzych (Towid,
     * nazwa, quantity) and the ingredients Pozycje (towid, quantity, CenaDet). addDocId does not
     * change what is read.
     */
    static DataRecord loadPattern(int patternId, int addDocId, Session session, boolean closeSession) {
        ArrayList params = QueryHelper.newParams("dWzorId", patternId);
        // The head query keeps the session open (false) because the ingredient query still needs
        // it; only that second query receives closeSession. The left join keeps a pattern whose
        // product has no Towar row, giving a null product name.
        DataRecord head = QueryHelper.readRow(session,
            "select w.TypWzorca, w.Automatyczny, w.Nazwa, w.TowId, w.Ilosc, t.Nazwa as TowNazwa from Wzorzec w left join Towar t on t.TowId = w.TowId where w.WzorId = :dWzorId",
            params, null, false);
        RecordList items = new RecordList();
        // Ingredients come in PozWzorId order, and the same params list serves both queries.
        ResultCursor cursor = QueryHelper.query(session,
            "select TowId, Ilosc as quantity, CenaDet from PozWzorca where WzorId = :dWzorId order by PozWzorId",
            params, (RowHandler)null, closeSession);
        try {
            while (cursor.next())
                items.add(cursor.getRow());
        } finally {
            cursor.close();
        }
        // The product keys are written exactly as shown: Towid, nazwa and quantity.
        RecordBuilder product = new RecordBuilder()
            .put("Towid", head.getInt("TowId"))
            .put("nazwa", head.getString("TowNazwa"))
            .put("quantity", head.getDecimal("Ilosc"));
        return new RecordBuilder()
            .put("TypWzorca", head.getInt("TypWzorca"))
            .put("Automatyczny", head.getInt("Automatyczny"))
            .put("nazwa", head.getString("Nazwa"))
            .put("TowarPrzych", product)
            .put("Pozycje", items);
    }
}
