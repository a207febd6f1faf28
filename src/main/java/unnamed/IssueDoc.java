/*
 * Describes one product batch (Partia) and provides its SQL operations. These insert a batch from
 * the fields set on an instance, read a product's highest batch number, subtract a taken quantity
 * from a batch, and recompute each batch's remaining quantity from its RuchPartii movements. The
 * static methods work on the table directly and need no instance. Each method passes closeSession
 * to its single statement, so a shared session stays open when closeSession is false.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;

//partia towaru (Partia): numer pmId w obrębie towaru, cena oraz ilość początkowa i pozostała
class IssueDoc
{
  private Integer pmId;
  private Integer towId;
  private Integer sourceId;
  private Integer valueType;
  private Date docDate;
  private Integer textDocType;
  private String docNumber;
  private Integer source;
  private DateTimeValue validUntil;
  private Amount price;
  private String unit;
  private Amount initialQuantity;
  private Amount remainingQuantity;
  private String comment;
  private Integer positionId;

  Integer getPmId() { return pmId; }
  void setPmId(Integer pmId) { this.pmId = pmId; }
  void setTowId(Integer towId) { this.towId = towId; }
  void setSourceId(Integer sourceId) { this.sourceId = sourceId; }
  void setValueType(Integer valueType) { this.valueType = valueType; }
  void setDocDate(Date docDate) { this.docDate = docDate; }
  void setTextDocType(Integer textDocType) { this.textDocType = textDocType; }
  void setDocNumber(String docNumber) { this.docNumber = docNumber; }
  void setSource(Integer source) { this.source = source; }
  void setValidUntil(DateTimeValue date) { this.validUntil = date; }
  void setPrice(Amount price) { this.price = price; }
  void setUnit(String unit) { this.unit = unit; }
  void setInitialQuantity(Amount quantity) { this.initialQuantity = quantity; }
  void setRemainingQuantity(Amount quantity) { this.remainingQuantity = quantity; }
  void setComment(String comment) { this.comment = comment; }
  void setPositionId(Integer positionId) { this.positionId = positionId; }

  //zapisuje nową partię
  void save(boolean b, Session session, boolean closeSession)
  {
    // Every field goes in as a parameter, so fields never set are written as null.
    ArrayList params = QueryHelper.newParams();
    params.add(QueryHelper.param("dPmId", pmId));
    params.add(QueryHelper.param("dTowId", towId));
    params.add(QueryHelper.param("dZrodloId", sourceId));
    params.add(QueryHelper.param("dTypWartosci", valueType));
    params.add(QueryHelper.param("dData", docDate));
    params.add(QueryHelper.param("dTypTekstu", textDocType));
    params.add(QueryHelper.param("dNrDok", docNumber));
    params.add(QueryHelper.param("dZrodlo", source));
    params.add(QueryHelper.param("dWaznyDo", validUntil));
    params.add(QueryHelper.param("dCena", price));
    params.add(QueryHelper.param("dJm", unit));
    params.add(QueryHelper.param("dIloscPocz", initialQuantity));
    params.add(QueryHelper.param("dIloscPoz", remainingQuantity));
    params.add(QueryHelper.param("dKomentarz", comment));
    params.add(QueryHelper.param("dPozId", positionId));
    QueryHelper.execute(session, "insert into Partia (PmId, TowId, ZrodloId, TypWartosci, Data, TypTekstu, NrDok, Zrodlo, WaznyDo, Cena, Jm, IloscPocz, IloscPoz, Komentarz, PozId)"
      + " values (:dPmId, :dTowId, :dZrodloId, :dTypWartosci, :dData, :dTypTekstu, :dNrDok, :dZrodlo, :dWaznyDo, :dCena, :dJm, :dIloscPocz, :dIloscPoz, :dKomentarz, :dPozId)",
      params, null, closeSession);
  }

  //najwyższy pmId partii towaru, 0 gdy towar nie ma partii
  static int maxPmId(Session session, int towId, boolean closeSession)
  {
    // coalesce turns the null max of a product with no batches into 0.
    DataRecord row = QueryHelper.readRow(session, "select coalesce(max(PmId), 0) as MaxPmId from Partia where TowId = :dTowId",
      QueryHelper.newParams("dTowId", towId), null, closeSession);
    return row.getInt("MaxPmId").intValue();
  }

  //zmniejsza ilość pozostałą partii o pobraną ilość
  static void updateRemaining(Session session, Integer pmId, int towId, Amount quantity, boolean closeSession)
  {
    // Unboxes pmId, so it must not be null. The subtraction happens in SQL: IloscPoz 10 and
    // quantity 3 leave 7, and a negative quantity adds to the batch.
    ArrayList params = QueryHelper.newParams("dPmId", pmId.intValue());
    params.add(QueryHelper.param("dTowId", towId));
    params.add(QueryHelper.param("dIlosc", quantity));
    QueryHelper.execute(session, "update Partia set IloscPoz = IloscPoz - :dIlosc where PmId = :dPmId and TowId = :dTowId", params, null, closeSession);
  }

  /**
   * Ilość pozostała każdej partii na nowo: ilość początkowa plus ilości jej ruchów (ujemne dla
   * pobrań), bez ruchu, którym pozycja partii ją przyjęła.
   */
  static void recalc(Session session, boolean closeSession)
  {
    // Updates every batch in one statement. IloscPocz 10 with movements of -3 and -2 from other
    // positions gives 5, and a batch with no such movements gets IloscPocz because coalesce turns
    // the empty sum into 0. A null PozId on either side makes the <> test unknown in SQL, so that
    // movement is not counted.
    QueryHelper.execute(session, "update Partia set IloscPoz = IloscPocz + coalesce((select sum(r.Ilosc) from RuchPartii r"
      + " where r.PmId = Partia.PmId and r.TowId = Partia.TowId and r.PozId <> Partia.PozId), 0)",
      QueryHelper.newParams(), null, closeSession);
  }
}
