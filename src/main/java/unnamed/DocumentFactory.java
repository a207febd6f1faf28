/*
 * Builds the documents for a register. One helper wraps positions as lines of a new
 * DocumentBuilder. create looks up the register's daily sales document in Dok, inserting it if
 * absent, and returns it as a record with its goods positions attached. create runs all its
 * queries on the given session and closes that session at the end only when closeSession is set,
 * even if a query throws.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public class DocumentFactory {
  
  /**
   * Each element of items must be a DocPosition. Each becomes a line with a new empty list, in
   * list order, and the whole list is set on the builder together with the context.
   */
  public static DocumentBuilder buildDocument(DocumentContext context, ArrayList items)
  {
      DocumentBuilder doc = new DocumentBuilder();  
      ArrayList lines = new ArrayList();
      for (Iterator iter = items.iterator(); iter.hasNext();)
      {
          DocPosition item = (DocPosition)iter.next();
          lines.add(new DocumentLine(item, new ArrayList()));
      }
      doc.setLines(lines,context);
      return doc;
  }

  /** TypDok of a register's sales document for one day. */
  static final int SALES_DOC_TYPE = 21;

  /**
   * Both the select and the copy loop use this list, so the returned record holds exactly these
   * columns. The loop splits on ", ", so the separator here must stay the same.
   */
  private static final String DOK_COLUMNS =
      "DokId, TypDok, NrDok, Data, MagId, KasaId, Zrodlo, TypTekstu, Netto, Podatek, DoZaplaty, Saldo, Przeplyw, CzasSek";

  /**
   * Finds the register's sales document for the day, or creates it in the register's warehouse,
   * and returns its Dok row with the list "towary" of its goods positions (PozDok rows).
   */
  public static DataRecord create(int cashRegisterId, DateTimeValue dateTime, Session session,
                                  String posName, boolean closeSession, ImportLog importLog)
  {
      try {
          ArrayList params = QueryHelper.newParams("kasaId", cashRegisterId);
          params.add(QueryHelper.param("typDok", Integer.valueOf(SALES_DOC_TYPE)));
          params.add(QueryHelper.param("data", dateTime));
          String select = "select " + DOK_COLUMNS + " from Dok where TypDok = :typDok and KasaId = :kasaId and Data = :data";
          DataRecord row = QueryHelper.readRow(session, select, params, null, false);
          if (row == null) {
              // The inserted row takes its warehouse from the register's Kasa row. The same select
              // with the same parameters is then run again to load the new row, including its
              // generated DokId.
              QueryHelper.execute(session,
                  "insert into Dok (TypDok, Data, KasaId, MagId) select :typDok, :data, KasaId, MagId from Kasa where KasaId = :kasaId",
                  params, "", false);
              row = QueryHelper.readRow(session, select, params, null, false);
              if (importLog != null) {
                  importLog.log(java.util.logging.Level.INFO, "Utworzono dokument sprzedazy " + row.getInteger("DokId")
                      + " kasy " + cashRegisterId + " (stanowisko " + posName + ")");
              }
          }
          RecordBuilder result = new RecordBuilder();
          for (String column : DOK_COLUMNS.split(", ")) {
              result.put(column, row.getObject(column));
          }
          RecordList goods = new RecordList();
          // Positions come back in PozId order. The cursor is read to the end and closed before
          // the list is stored under "towary".
          ResultCursor cursor = QueryHelper.query(session,
              "select PozId, TowId, IloscRozch, Cena, Wartosc from PozDok where DokId = :dokId order by PozId",
              QueryHelper.newParams("dokId", row.getInteger("DokId").intValue()), (RowHandler) null, false);
          while (cursor.next()) {
              goods.add(cursor.getRow());
          }
          cursor.close();
          result.put("towary", goods);
          return result;
      }
      finally {
          if (closeSession) {
              session.close();
          }
      }
  }
 
}
