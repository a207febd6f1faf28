/*
 * Holds one document position read from PozDok and lets callers copy and adjust it.
 * listForDocument reads a document's rows ordered by Kolejnosc and then PozId and fills the
 * columns it maps; every other field keeps its default until a setter changes it. Several
 * accessors share one field under different names, so a change made through one shows through the
 * others. copy is shallow, which leaves Amount fields shared, and Amount is immutable.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A document position (a PozDok row). Amounts start at zero, as the table's columns do.
 */
class DocPosition implements Cloneable {
  private int positionId;                   // PozId
  private int ordinal;                      // Kolejnosc
  private int towId;                        // TowId
  private int itemKind;                     // Rodzaj
  private Amount incomingQuantity = Amounts.ZERO; // IloscPrzych
  private Amount outgoingQuantity = Amounts.ZERO; // IloscRozch
  private Amount price = Amounts.ZERO;      // Cena
  private Amount grossPrice = Amounts.ZERO; // CenaBrutto
  private Amount costPrice = Amounts.ZERO;  // CenaZakupu
  private int vatRate;                      // StawkaVat, the rate x 100
  private String unit;                      // Jm
  private Amount total = Amounts.ZERO;      // Wartosc
  private int lineNumber;
  private int docType;
  private int flag;
  private int status;
  private Amount correctedQuantity = Amounts.ZERO;
  private Amount correctedReturnQuantity = Amounts.ZERO;
  private Amount correctedUnit = Amounts.ZERO;
  private Amount correctedTotal = Amounts.ZERO;
  private Amount discount = Amounts.ZERO;
  private Amount net = Amounts.ZERO;

  /**
   * The class implements Cloneable, so super.clone copies every field. The catch only satisfies
   * the checked exception.
   */
  DocPosition copy()
  {
    try {
      return (DocPosition)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  int getPositionId() { return positionId; }
  /**
   * getPosition and setPosition read and write the same positionId as getPositionId.
   */
  int getPosition() { return positionId; }
  void setPosition(int position) { this.positionId = position; }

  int getOrdinal() { return ordinal; }
  int getSequence() { return ordinal; }
  void setSequence(int sequence) { this.ordinal = sequence; }

  int getTowId() { return towId; }
  int getProductId() { return towId; }
  void setProductId(int towId) { this.towId = towId; }

  int getItemKind() { return itemKind; }
  void setProductType(int productType) { this.itemKind = productType; }

  // A returned quantity comes into the warehouse, a sold one goes out.
  Amount getIncomingQuantity() { return incomingQuantity; }
  void setReturnQuantity(Amount quantity) { this.incomingQuantity = quantity; }
  Amount getOutgoingQuantity() { return outgoingQuantity; }
  Amount getQuantity() { return outgoingQuantity; }
  void setQuantity(Amount quantity) { this.outgoingQuantity = quantity; }

  Amount getPrice() { return price; }
  void setPrice(Amount price) { this.price = price; }
  /**
   * setNetPrice and setPrice both write price, so whichever runs last wins.
   */
  void setNetPrice(Amount price) { this.price = price; }

  Amount getGrossPrice() { return grossPrice; }
  void setGrossPrice(Amount price) { this.grossPrice = price; }

  Amount getCostPrice() { return costPrice; }
  /**
   * setBasePrice writes costPrice, which getCostPrice reads back.
   */
  void setBasePrice(Amount price) { this.costPrice = price; }

  int getVatRate() { return vatRate; }
  void setVatRate(int vatRate) { this.vatRate = vatRate; }
  /**
   * setVatCode also writes vatRate, so getVatRate returns the value set last by either setter.
   */
  void setVatCode(int vatCode) { this.vatRate = vatCode; }

  String getUnit() { return unit; }

  Amount getTotal() { return total; }
  /**
   * setGross writes total, the Wartosc value that getTotal returns.
   */
  void setGross(Amount positionValue) { this.total = positionValue; }

  void setLineNumber(int lineNumber) { this.lineNumber = lineNumber; }
  void setDocType(int docType) { this.docType = docType; }

  int getFlag() { return flag; }
  void setFlag(int flag) { this.flag = flag; }

  void setStatus(int status) { this.status = status; }
  void setCorrectedQuantity(Amount quantity) { this.correctedQuantity = quantity; }
  void setCorrectedReturnQuantity(Amount quantity) { this.correctedReturnQuantity = quantity; }
  void setCorrectedUnit(Amount bonusUnit) { this.correctedUnit = bonusUnit; }
  void setCorrectedTotal(Amount bonusTotal) { this.correctedTotal = bonusTotal; }
  void setDiscount(Amount discountFraction) { this.discount = discountFraction; }
  void setNet(Amount unitValue) { this.net = unitValue; }

  /** The positions of a document, in their order. */
  static ArrayList listForDocument(int docId, Session session, boolean closeSession)
  {
    ArrayList positions = new ArrayList();
    // All columns are fetched, but only the ones below are copied. ordinal stays 0 and total stays
    // ZERO for positions read here.
    ResultCursor cursor = QueryHelper.query(session, "select * from PozDok where DokId = :dDokId order by Kolejnosc, PozId",
      QueryHelper.newParams("dDokId", docId), (RowHandler)null, closeSession);
    try {
      while (cursor.next()) {
        DataRecord row = cursor.getRow();
        DocPosition position = new DocPosition();
        // intValue is called on each Integer column, so PozId, TowId, Rodzaj and StawkaVat must
        // not be null.
        position.positionId = row.getInt("PozId").intValue();
        position.towId = row.getInt("TowId").intValue();
        position.itemKind = row.getInt("Rodzaj").intValue();
        position.incomingQuantity = Amounts.of(row.getDecimal("IloscPrzych"));
        position.outgoingQuantity = Amounts.of(row.getDecimal("IloscRozch"));
        position.price = Amounts.of(row.getDecimal("Cena"));
        position.grossPrice = Amounts.of(row.getDecimal("CenaBrutto"));
        position.costPrice = Amounts.of(row.getDecimal("CenaZakupu"));
        position.vatRate = row.getInt("StawkaVat").intValue();
        // The unit is copied as read and may be null.
        position.unit = row.getString("Jm");
        positions.add(position);
      }
    } finally {
      // The cursor is closed in finally. Whether the session closes too depends on the
      // closeSession passed to query.
      cursor.close();
    }
    return positions;
  }
}
