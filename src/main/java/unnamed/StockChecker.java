package unnamed;

import java.util.ArrayList;

// stock facts of a product: its warehouse price (Istw) and whether it is kept in batches (Towar)
class StockChecker {

    /** The product's current price in the warehouse, or oldPrice where the warehouse has none. */
    static Amount currentPrice(int whId, int towId, Amount oldPrice, Session session, boolean closeSession) {
        ArrayList params = QueryHelper.newParams("dMagId", whId);
        params.add(QueryHelper.param("dTowId", towId));
        DataRecord row = QueryHelper.readRow(session, "select CenaMag from Istw where MagId = :dMagId and TowId = :dTowId", params, null, closeSession);
        if (row == null || row.getDecimal("CenaMag") == null)
            return oldPrice;
        return Amounts.of(row.getDecimal("CenaMag"));
    }

    static boolean isBatchTracked(Integer towId, Session session, boolean closeSession) {
        DataRecord row = QueryHelper.readRow(session, "select Partie from Towar where TowId = :dTowId", QueryHelper.newParams("dTowId", towId.intValue()), null, closeSession);
        return row != null && Integer.valueOf(1).equals(row.getInt("Partie"));
    }
}
