/*
 * Records batch movements as RuchPartii rows and draws stock out of batches, oldest first.
 * takeBatches finds the position's document and lists the product's batches that still have stock
 * in the given warehouse, ordered by date and then PmId. For each batch it takes the smaller of
 * what is still needed and what the batch holds, saves a negative movement through
 * RecipeBatchNode.createBatchEntry and save, and lowers the batch's remainder through
 * IssueDoc.updateRemaining. lookupSource finds a document by its source and date. save binds
 * whatever the package-private setters left, so any field that was never set goes in as null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;

//ruch partii (RuchPartii): ilość przyjęta do partii lub z niej pobrana (ujemna)
public class BatchDoc
{
  /**
   * Each field binds to one column of the RuchPartii insert. The ids are Integer, so an id that
   * was never set stays null rather than 0.
   */
  private Integer pmId;
  private Integer entryType;
  private Integer towId;
  private Integer docId;
  private Integer positionId;
  private Amount quantity;
  private DateTimeValue entryDate;

  void setPmId(Integer pmId) { this.pmId = pmId; }
  void setEntryType(Integer type) { this.entryType = type; }
  void setTowId(Integer towId) { this.towId = towId; }
  void setDocId(Integer docId) { this.docId = docId; }
  void setPositionId(Integer positionId) { this.positionId = positionId; }
  void setQuantity(Amount quantity) { this.quantity = quantity; }
  void setEntryDate(DateTimeValue date) { this.entryDate = date; }

  //zapisuje ruch partii
  void save(boolean b, Session session, boolean closeSession)
  {
    ArrayList params = QueryHelper.newParams();
    params.add(QueryHelper.param("dPmId", pmId));
    params.add(QueryHelper.param("dTowId", towId));
    params.add(QueryHelper.param("dTyp", entryType));
    params.add(QueryHelper.param("dDokId", docId));
    params.add(QueryHelper.param("dPozId", positionId));
    params.add(QueryHelper.param("dIlosc", quantity));
    params.add(QueryHelper.param("dData", entryDate));
    QueryHelper.execute(session, "insert into RuchPartii (PmId, TowId, Typ, DokId, PozId, Ilosc, Data) values (:dPmId, :dTowId, :dTyp, :dDokId, :dPozId, :dIlosc, :dData)",
      params, null, closeSession);
  }

  /**
   * Pobiera ilość z partii towaru mających stan w magazynie whId, od najstarszej: zapisuje ruch
   * każdej pobranej partii i zmniejsza jej ilość pozostałą. Zwraca wiersze pmId, IloscRozPrt
   * (ujemna) i Cena. Opis dokumentu pobierającego (s, posSource, textDocType, b1, posSourceName)
   * nie trafia do ruchu partii, który go nie przechowuje.
   */
  static ArrayList takeBatches(Session session, DocPosition position, Amount quantity, String s, int posSource, int textDocType, boolean b1,
    String posSourceName, Integer whId, boolean closeSession)
  {
    // closeSession is false here and in the stock query, so the session stays open for the writes
    // that follow.
    DataRecord pos = QueryHelper.readRow(session, "select DokId from PozDok where PozId = :dPozId",
      QueryHelper.newParams("dPozId", position.getPositionId()), null, false);
    int docId = pos.getInt("DokId").intValue();

    ArrayList params = QueryHelper.newParams("dTowId", position.getTowId());
    params.add(QueryHelper.param("dMagId", whId));
    // Every candidate batch is read into memory and the cursor is closed before the loop begins
    // writing movements and remainders.
    ArrayList stock = new ArrayList();
    ResultCursor cursor = QueryHelper.query(session, "select p.PmId, p.IloscPoz, p.Cena from Partia p join PozDok z on z.PozId = p.PozId"
      + " join Dok d on d.DokId = z.DokId where p.TowId = :dTowId and d.MagId = :dMagId and p.IloscPoz > 0 order by p.Data, p.PmId",
      params, (RowHandler)null, false);
    try
    {
      while (cursor.next())
        stock.add(cursor.getRow());
    }
    finally
    {
      cursor.close();
    }

    ArrayList taken = new ArrayList();
    Amount left = quantity;
    // The loop ends once the quantity is covered or the batches run out. For example, with
    // quantity 10 and batches of 4 and 8, the first batch gives 4 and leaves 6, and the second is
    // capped at 6, leaving 0. When stock is short, left stays positive and the returned rows cover
    // less than the quantity. A zero or negative quantity returns an empty list.
    for (int i = 0; i < stock.size() && left.isPositive(); i++)
    {
      DataRecord batch = (DataRecord)stock.get(i);
      Integer pmId = batch.getInt("PmId");
      Amount amount = Amounts.of(batch.getDecimal("IloscPoz"));
      if (amount.compareTo(left) > 0)
        amount = left;

      // The movement is saved with entry type 0 and the negated amount, and the session is not
      // closed.
      RecipeBatchNode.createBatchEntry(pmId.intValue(), position, 0, docId, amount.negate()).save(false, session, false);
      IssueDoc.updateRemaining(session, pmId, position.getTowId(), amount, false);
      // One row per batch taken: IloscRozPrt is negative and Cena is that batch's price.
      taken.add(new RecordBuilder().put("pmId", pmId).put("IloscRozPrt", amount.negate()).put("Cena", batch.getDecimal("Cena")));
      left = left.subtract(amount);
    }
    // The session is closed only here, after every write, and only when the caller asks for it.
    if (closeSession)
      session.close();
    return taken;
  }

  /** Dokument źródła posSource z dnia docDate (typu docType, gdy podany), null gdy go nie ma. */
  static Integer lookupSource(Date docDate, int posSource, Integer docType, Session session)
  {
    // When docType is null, the cast comparison is true, so documents of any type match. min picks
    // the lowest DokId among several matches. With no match, the aggregate still returns one row
    // holding null, so the method returns null.
    ArrayList params = QueryHelper.newParams("dZrodlo", posSource);
    params.add(QueryHelper.param("dData", docDate));
    params.add(QueryHelper.param("dTypDok", docType));
    DataRecord row = QueryHelper.readRow(session, "select min(DokId) as DokId from Dok where Zrodlo = :dZrodlo and Data = :dData"
      + " and (cast(:dTypDok as int) is null or TypDok = :dTypDok)", params, null, false);
    return row.getInt("DokId");
  }
}
