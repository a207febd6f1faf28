/*
 * Tests InvoiceCorrectionBuilder.matchCorrections. Each test gives it correction items, return
 * items and sale records loaded through a two-product catalog. Each match comes back as an
 * ItemRecord whose amounts, VAT rate and receipt reference come from its sale, and an unmatched
 * item comes back as it was. The match helper calls setItems, setReturnItems, loadSaleItems and
 * matchCorrections in that order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class InvoiceCorrectionBuilderTest {
  /**
   * Sale ext "A" is product 11 and "B" is product 12, so sales find their correction items through
   * this map.
   */
  private static final ProductCatalog CATALOG = new ProductCatalog(Map.of("A", 11, "B", 12));

  /**
   * Builds a sale row that is not a return and not tax-free; discountType and discount fill
   * discounttype and DiscountValue.
   */
  private static RecordBuilder sale(String ext, String qty, String basePrice, String price, String total,
                                    String rate, int discountType, String discount)
  {
    return new RecordBuilder().put("ProductExtId", ext).put("ProductType", 1).put("isReturn", false)
        .put("Quantity", new BigDecimal(qty)).put("BasePrice", new BigDecimal(basePrice))
        .put("Price", new BigDecimal(price)).put("TotalBrutto", new BigDecimal(total))
        .put("VatRateTaxFree", false).put("VatRateValue", new BigDecimal(rate))
        .put("discounttype", discountType).put("DiscountValue", new BigDecimal(discount));
  }

  /**
   * All fields come from ext and system, so "1" with 5 gives item id I1, number N1, system 5 and
   * printer 6.
   */
  private static RecordBuilder receipt(String ext, int system)
  {
    return new RecordBuilder().put("ReceiptExternalId", ext).put("ReceiptItemExternalId", "I" + ext)
        .put("ReceiptNr", "N" + ext).put("ReceiptDateStr", "2024-01-02").put("ReceiptSystemNumber", system)
        .put("ReceiptPrinterNumber", system + 1);
  }

  private static ItemRecord item(int towId, String qty, int ordinal)
  {
    DocPosition p = new DocPosition();
    p.setProductId(towId);
    p.setQuantity(Amounts.of(qty));
    p.setSequence(ordinal);
    return new ItemRecord(p);
  }

  /**
   * In these tests, correct maps a sale's index in sales (0 for the first) to a corrected gross
   * price; null means no corrections.
   */
  private static List match(Map correct, List items, List returnItems, DataRecord... sales) throws Exception
  {
    RecordList records = new RecordList();
    for (DataRecord s : sales) records.add(s);
    InvoiceCorrectionBuilder builder = new InvoiceCorrectionBuilder();
    builder.setItems(items);
    builder.setReturnItems(returnItems);
    builder.loadSaleItems(records, CATALOG, correct, null);
    return builder.matchCorrections();
  }

  private static DocPosition pos(List corrections, int i)
  {
    return ((ItemRecord)corrections.get(i)).item;
  }

  /**
   * compareTo ignores scale, so 12.0000 matches 12.
   */
  private static void assertAmount(String expected, Amount actual)
  {
    assertEquals(0, new BigDecimal(expected).compareTo(actual.toBigDecimal()), () -> expected + " <> " + actual);
  }

  @Test
  void eachCorrectionCarriesItsOwnSale() throws Exception
  {
    Map correct = new HashMap();
    correct.put(1, Amounts.of("20.00"));
    List result = match(correct, List.of(item(11, "1", 21), item(12, "1", 22)), new ArrayList(),
        sale("A", "3", "14.76", "12.30", "30.75", "23", 1, "15").put("ReceiptItemRelatedInfo", receipt("1", 5)),
        sale("B", "2", "30.00", "27.00", "50.00", "25", 1, "10")
            .put("ReceiptItemRelatedInfoExt", receipt("2", 7).put("ReceiptExternalTablePrefix", "E")));

    assertEquals(2, result.size());
    // A has no correction, so its amounts are its sale amounts less 23% VAT: 14.76 gives 12.0000,
    // 12.30 gives 10.0000 and 30.75 gives 25.0000.
    DocPosition a = pos(result, 0);
    assertEquals(11, a.getProductId());
    assertEquals(21, a.getSequence());
    // Positions are numbered from 1 in item order, while the sequence keeps the item's own
    // ordinal.
    assertEquals(1, a.getPosition());
    // The rate is kept times 100, so 23 becomes 2300.
    assertEquals(2300, a.getVatRate());
    assertAmount("3", a.getQuantity());
    assertAmount("12.0000", a.getPrice());
    assertAmount("10.0000", a.getGrossPrice());
    assertAmount("12.0000", a.getCostPrice());
    assertAmount("25.0000", a.getTotal());
    // A's receipt, under ReceiptItemRelatedInfo, gets table D; B's, under
    // ReceiptItemRelatedInfoExt, takes E from ReceiptExternalTablePrefix.
    assertEquals("D;1;I1;N1;2024-01-02;5;6", ((ItemRecord)result.get(0)).receiptInfo);

    // B's price is the corrected 20.00 less VAT, and its value that price less 10% for 2 pieces.
    DocPosition b = pos(result, 1);
    assertEquals(12, b.getProductId());
    assertEquals(22, b.getSequence());
    assertEquals(2, b.getPosition());
    assertEquals(2500, b.getVatRate());
    assertAmount("2", b.getQuantity());
    assertAmount("16.0000", b.getPrice());
    assertAmount("16.0000", b.getGrossPrice());
    assertAmount("24.0000", b.getCostPrice());
    assertAmount("28.8000", b.getTotal());
    assertEquals("E;2;I2;N2;2024-01-02;7;8", ((ItemRecord)result.get(1)).receiptInfo);
  }

  /**
   * No sale is for product 13, so the item comes back with its own quantity, price and receipt
   * reference.
   */
  @Test
  void correctionWithoutSaleKeepsItsOwnPosition() throws Exception
  {
    ItemRecord own = item(13, "4", 31);
    own.item.setPrice(Amounts.of("9.99"));
    own.receiptInfo = "X";
    List result = match(null, List.of(own), new ArrayList(), sale("A", "3", "14.76", "12.30", "30.75", "23", 0, "0"));

    assertEquals(1, result.size());
    DocPosition p = pos(result, 0);
    assertEquals(13, p.getProductId());
    assertAmount("4", p.getQuantity());
    assertAmount("9.99", p.getPrice());
    assertEquals("X", ((ItemRecord)result.get(0)).receiptInfo);
  }

  @Test
  void salesOfOneProductAreToldApartByQuantity() throws Exception
  {
    // A sale matches when its quantity plus the returned 2 gives the correction's quantity.
    List result = match(null, List.of(item(11, "7", 21), item(11, "5", 22)), List.of(item(11, "2", 0)),
        sale("A", "3", "14.76", "12.30", "36.90", "23", 0, "0"),
        sale("A", "5", "14.76", "12.30", "61.50", "23", 0, "0"));

    assertEquals(2, result.size());
    // The item of 7 matches the sale of 5 (5 + 2) and the item of 5 matches the sale of 3 (3 + 2).
    // Their totals are 61.50 / 1.23 = 50 and 36.90 / 1.23 = 30.
    assertAmount("5", pos(result, 0).getQuantity());
    assertAmount("50.0000", pos(result, 0).getTotal());
    assertAmount("3", pos(result, 1).getQuantity());
    assertAmount("30.0000", pos(result, 1).getTotal());
  }

  @Test
  void productWithSalesButNoReturnItemsFails()
  {
    // Without return items, neither sale of product 11 matches the item of 7, and matching throws.
    assertThrows(DataException.class, () -> match(null, List.of(item(11, "7", 21)), new ArrayList(),
        sale("A", "3", "14.76", "12.30", "36.90", "23", 0, "0"),
        sale("A", "5", "14.76", "12.30", "61.50", "23", 0, "0")));
  }

  @Test
  void amountDiscountOnZeroTotalIsAPercent() throws Exception
  {
    Map correct = new HashMap();
    correct.put(0, Amounts.of("20.00"));
    List result = match(correct, List.of(item(12, "2", 21)), new ArrayList(),
        sale("B", "2", "30.00", "27.00", "0", "25", 2, "10"));

    // 20.00 less VAT is 16.0000; a discount of 10 on a zero total is 10%: 14.4000 x 2.
    assertAmount("28.8000", pos(result, 0).getTotal());
  }
}
