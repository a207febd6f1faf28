/*
 * Tests CashRegisterImport end to end against a fresh H2 database for each start call. start adds
 * register 1 and cashier 7, collects log messages at SEVERE or above into errors, and builds the
 * importer. Each test feeds receipts and deposits, built by the SalesImportExample helpers,
 * through addProductsToDocument or addDeposit, and closes with finishDocument. It then reads back
 * Dok, PozDok and the Paragon tables. Amounts follow from gross values at VAT 8, so net = gross /
 * 1.08 rounded to four places.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.SalesImportExample.*;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;

class SalesCashRegisterImportTest {

  /**
   * The counter gives every start call a new database name, because DB_CLOSE_DELAY=-1 keeps
   * earlier databases alive for the whole JVM.
   */
  private static int dbCount;
  private String url;
  /**
   * JUnit builds a new instance for each test, so this list starts empty each time.
   */
  private final ArrayList<String> errors = new ArrayList<>();

  /**
   * Opens a new connection on every call, to the database of the last start.
   */
  private Session session() throws Exception {
    return new Session(DriverManager.getConnection(url));
  }

  /** A fresh database with register 1 (warehouse 2) and cashier 7 (operator 42). */
  private CashRegisterImport start(ImportLevel level) throws Exception {
    url = "jdbc:h2:mem:salesImport" + (++dbCount) + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    Session s = session();
    addRegisterAndCashier(s, 1, 2, 42, 7);
    s.close();
    ImportLog log = new ImportLog("salesTest");
    log.addHandler(new Handler() {
      // 1000 is the intValue of Level.SEVERE, so warnings and lower levels are ignored.
      public void publish(LogRecord r) { if (r.getLevel().intValue() >= 1000) errors.add(r.getMessage()); }
      public void flush() { }
      public void close() { }
    });
    // Register 1 must exist (the unknown-register test shows the constructor throws for 9), and
    // "S1" is what each entry stores in Stanowisko.
    return new CashRegisterImport(level, DateTimeFactory.now(), true, 1, false, log, session(), "S1");
  }

  private static Date at(int hour, int minute) {
    // Gives today's date at the given time; the document's CzasSek is taken from these times.
    return java.sql.Timestamp.valueOf(LocalDate.now().atTime(hour, minute));
  }

  private DataRecord row(String sql) throws Exception {
    return QueryHelper.readRow(session(), sql, QueryHelper.newParams(), null, true);
  }

  private int count(String table) throws Exception {
    // The table argument may carry a where clause, as the ParagonPoz count below does.
    return row("select count(*) as N from " + table).getInteger("N").intValue();
  }

  private static RecordBuilder withCustomer(RecordBuilder receipt) {
    // The leading zeros are dropped on save: the entry's KluczKlienta reads "123".
    return receipt.put("cccustomernumber", "000123");
  }

  /**
   * A second, non-default currency payment; Total is the amount in the base currency at the given
   * rate.
   */
  private static RecordBuilder currency(String rate, String inCurrency, String total) {
    return new RecordBuilder().put("CurrencyExtId", "2").put("IsDefault", Boolean.FALSE)
        .put("CurrencyRate", new BigDecimal(rate)).put("TotalInCurrency", new BigDecimal(inCurrency))
        .put("ChangeInCurrency", BigDecimal.ZERO).put("Total", new BigDecimal(total)).put("Change", BigDecimal.ZERO);
  }

  @Test
  void importsReceiptsAndDepositIntoDocumentAndJournal() throws Exception {
    CashRegisterImport sales = start(ImportLevel.All);
    RecordBuilder first = withCustomer(receipt(1, at(10, 0), list(line(101, 2, "3.00", "6.00", 8), line(102, 1, "2.50", "2.50", 8)),
        list(payments(form(0, "10.00", "1.50")))));
    // Only the numeric rule id "11" reaches ParagonRegula; "P3" is not written.
    first.put("LoyaltyPointsTable", list(new RecordBuilder().put("RuleExtId", "11"), new RecordBuilder().put("RuleExtId", "P3")));
    // The deleted line becomes its own entry of Typ 9, and the NIP is stored trimmed.
    first.put("DeletedDocItems", list(line(105, 1, "4.00", "4.00", 23))).put("DocumentDescription", "X=1;CustomerNip= 526-00-12 ")
        .put("TotalBill", new BigDecimal("8.50"));
    Session s = session();
    sales.addProductsToDocument(first, s, false);
    // the same bread again, discounted from 3.00 to 2.70, paid by card
    sales.addProductsToDocument(receipt(2, at(10, 5), list(line(101, 1, "3.00", "2.70", 8)),
        list(payments(form(1, "2.70", "0")))), s, false);
    sales.addDeposit(deposit(3, at(10, 10), "100.00"), s, false);
    sales.finishDocument(s, true);

    // net 6.00/1.08 + 2.50/1.08 + 2.70/1.08 = 5.5556 + 2.3148 + 2.5000
    assertEquals(0, new BigDecimal("10.3704").compareTo(sales.getTotalAmount().toBigDecimal()));
    // Payments are 8.50 cash plus 2.70 card; the 100.00 deposit is not part of it.
    assertEquals(0, new BigDecimal("11.20").compareTo(sales.getPaymentAmount().toBigDecimal()));
    DataRecord doc = row("select * from Dok");
    assertEquals(21, doc.getInteger("TypDok").intValue());
    assertEquals(2, doc.getInteger("MagId").intValue());
    assertEquals(0, new BigDecimal("10.3704").compareTo(doc.getDecimal("Netto")));
    assertEquals(0, new BigDecimal("11.20").compareTo(doc.getDecimal("DoZaplaty")));
    assertEquals(0, new BigDecimal("-8.50").compareTo(doc.getDecimal("Przeplyw")));
    // The last event at 10:10 gives 10 * 3600 + 10 * 60 = 36600 seconds.
    assertEquals(10 * 3600 + 10 * 60, doc.getInteger("CzasSek").intValue());
    DataRecord bread = row("select * from PozDok where TowId = 101");
    assertEquals(0, new BigDecimal("3").compareTo(bread.getDecimal("IloscRozch")));
    // Both bread sales merge into one line. Quantity 2 + 1 = 3, net 5.5556 + 2.5000 = 8.0556, and
    // price 8.0556 / 3 = 2.6852, checked as 2.69.
    assertEquals(0, new BigDecimal("8.0556").compareTo(bread.getDecimal("Wartosc")));
    assertEquals(0, new BigDecimal("2.69").compareTo(bread.getDecimal("Cena")));
    // Bread and item 102 give two lines, not three, because the bread sales merged.
    assertEquals(2, count("PozDok"));

    DataRecord entry = row("select * from Paragon where Typ = 0 and KluczKlienta = '123'");
    assertEquals("T:000000001 Z:000000005 P:000000001", entry.getString("NrDok"));
    // The cashier label holds cashier number 7 and operator 42, zero-padded.
    assertEquals("N:007 I:000000042", entry.getString("Kasjer"));
    assertEquals("S1", entry.getString("Stanowisko"));
    assertEquals("526-00-12", entry.getString("NIP"));
    assertEquals(0, new BigDecimal("8.50").compareTo(entry.getDecimal("Gotowka")));
    assertEquals(2, count("ParagonPoz where ParId = " + entry.getInteger("ParId")));
    assertEquals(11, row("select * from ParagonRegula").getInteger("RegulaId").intValue());
    assertEquals(1, count("ParagonRegula"));
    assertEquals(0, new BigDecimal("2.70").compareTo(row("select * from Paragon where NrDok like 'T:000000002%'").getDecimal("Karta")));
    DataRecord deposit = row("select * from Paragon where Typ = 6");
    assertEquals(0, new BigDecimal("100").compareTo(deposit.getDecimal("Kwota")));
    DataRecord deleted = row("select p.NrDok, l.Brutto from Paragon p join ParagonPoz l on l.ParId = p.ParId where p.Typ = 9");
    assertEquals("Z:000000000001", deleted.getString("NrDok"));
    assertEquals(0, new BigDecimal("4.00").compareTo(deleted.getDecimal("Brutto")));
    // Four entries: the two receipts, the deposit and the deleted-items entry.
    assertEquals(4, count("Paragon"));
  }

  @Test
  void secondImportOfTheDayContinuesItsDocument() throws Exception {
    CashRegisterImport sales = start(ImportLevel.All);
    Session s = session();
    sales.addProductsToDocument(receipt(1, at(8, 0), list(line(101, 1, "2.16", "2.16", 8)), list(payments(form(0, "2.16", "0")))), s, false);
    sales.finishDocument(s, true);

    // A new importer with no log, on the same database, is expected to reopen today's document
    // instead of creating a second one.
    sales = new CashRegisterImport(ImportLevel.All, DateTimeFactory.now(), true, 1, false, null, session(), "S1");
    s = session();
    sales.addProductsToDocument(receipt(2, at(8, 30), list(line(101, 2, "2.16", "4.32", 8)), list(payments(form(0, "4.32", "0")))), s, false);
    sales.finishDocument(s, true);

    assertEquals(1, count("Dok"));
    // 2.16 / 1.08 = 2.00 plus 4.32 / 1.08 = 4.00 gives 6.00, on one line of quantity 3 at 2.00.
    assertEquals(0, new BigDecimal("6.00").compareTo(row("select Netto from Dok").getDecimal("Netto")));
    DataRecord bread = row("select * from PozDok");
    assertEquals(1, count("PozDok"));
    assertEquals(0, new BigDecimal("3").compareTo(bread.getDecimal("IloscRozch")));
    assertEquals(0, new BigDecimal("2.00").compareTo(bread.getDecimal("Cena")));
  }

  @Test
  void levelNoneWritesNoEntriesAndWithCustomerOnlyCustomerReceipts() throws Exception {
    for (ImportLevel level : new ImportLevel[] {ImportLevel.None, ImportLevel.WithCustomer}) {
      // start builds a new database each pass, so counts from the None pass do not carry into
      // WithCustomer.
      CashRegisterImport sales = start(level);
      Session s = session();
      sales.addProductsToDocument(withCustomer(receipt(1, at(9, 0), list(line(101, 1, "3.00", "3.00", 8)),
          list(payments(form(0, "3.00", "0"))))), s, false);
      sales.addProductsToDocument(receipt(2, at(9, 1), list(line(102, 1, "2.16", "2.16", 8)),
          list(payments(form(0, "2.16", "0")))), s, false);
      sales.addDeposit(deposit(3, at(9, 2), "50.00"), s, false);
      sales.finishDocument(s, true);

      // Goods are written at every level: 3.00 / 1.08 + 2.16 / 1.08 = 2.7778 + 2.0000; the deposit
      // adds nothing.
      assertEquals(0, new BigDecimal("4.7778").compareTo(row("select Netto from Dok").getDecimal("Netto")), level.name());
      if (level == ImportLevel.None) {
        assertEquals(0, count("Paragon"));
      } else {
        DataRecord entry = row("select * from Paragon");
        assertEquals(1, count("Paragon"));
        assertEquals(1, entry.getInteger("Typ").intValue());
        assertEquals("123", entry.getString("KluczKlienta"));
      }
    }
  }

  @Test
  void updatedReceiptRefreshesPaymentsOfItsEntryOnly() throws Exception {
    CashRegisterImport sales = start(ImportLevel.All);
    Session s = session();
    // The first version pays 10.00 cash plus 10 in currency worth 43.00, for a gross of 53.00.
    sales.addProductsToDocument(receipt(1, at(11, 0), list(line(101, 1, "53.00", "53.00", 8)),
        list(payments(form(0, "10.00", "0")), currency("4.30", "10.00", "43.00"))), s, false);
    sales.finishDocument(s, true);

    RecordBuilder updated = receipt(1, at(11, 0), list(line(101, 1, "53.00", "53.00", 8)),
        list(payments(form(1, "31.50", "0")), currency("4.30", "5.00", "21.50")));
    updated.put("IsDocUpdated", Integer.valueOf(1));
    assertTrue(sales.checkIsDocUpdated(updated, session(), true));
    s = session();
    sales.addProductsToDocument(updated, s, false);
    sales.finishDocument(s, true);

    DataRecord entry = row("select * from Paragon");
    assertEquals(1, count("Paragon"));
    // The entry's payments are replaced, not added to: cash goes to zero, and the single currency
    // row now holds 5.00.
    assertEquals(0, BigDecimal.ZERO.compareTo(entry.getDecimal("Gotowka")));
    assertEquals(0, new BigDecimal("31.50").compareTo(entry.getDecimal("Karta")));
    assertEquals(0, new BigDecimal("21.50").compareTo(entry.getDecimal("Zaplacono")));
    assertEquals(1, count("ParagonWaluta"));
    assertEquals(0, new BigDecimal("5.00").compareTo(row("select KwotaWal from ParagonWaluta").getDecimal("KwotaWal")));
    // the updated receipt's goods and totals are not added a second time
    assertEquals(0, new BigDecimal("49.0741").compareTo(row("select Netto from Dok").getDecimal("Netto")));
  }

  @Test
  void failedReceiptIsUndoneByRestoreSnapshot() throws Exception {
    CashRegisterImport sales = start(ImportLevel.All);
    Session s = session();
    sales.addProductsToDocument(receipt(1, at(12, 0), list(line(101, 1, "2.16", "2.16", 8)),
        list(payments(form(0, "2.16", "0")))), s, false);
    // The first receipt is finished before the broken one, so it is already stored when the broken
    // receipt fails.
    sales.finishDocument(s, false);
    RecordBuilder broken = receipt(2, at(12, 1), list(line(102, 1, "5.40", "5.40", 8)), list(payments(form(0, "5.40", "0"))));
    // A non-numeric TotalVat makes addProductsToDocument throw ImportException.
    broken.put("TotalVat", "?");
    assertThrows(ImportException.class, () -> sales.addProductsToDocument(broken, s, false));
    // restoreSnapshot drops what the broken receipt added, so only 2.16 / 1.08 = 2.00 is left in
    // the totals.
    sales.restoreSnapshot();
    sales.finishDocument(s, true);

    assertEquals(0, new BigDecimal("2.00").compareTo(sales.getTotalAmount().toBigDecimal()));
    assertEquals(0, new BigDecimal("2.00").compareTo(row("select Netto from Dok").getDecimal("Netto")));
    assertEquals(1, count("PozDok"));
    assertEquals(1, count("Paragon"));
  }

  @Test
  void unknownRegisterFailsAndUnknownCashierLeavesLabelEmpty() throws Exception {
    CashRegisterImport sales = start(ImportLevel.All);
    // Register 9 was never added, so the constructor throws.
    assertThrows(ImportException.class,
        () -> new CashRegisterImport(ImportLevel.All, null, true, 9, false, null, session(), "S1"));

    RecordBuilder receipt = receipt(1, at(13, 0), list(line(101, 1, "2.16", "2.16", 8)), list(payments(form(0, "2.16", "0"))));
    // Operator 99 has no cashier, so the label stays empty and the first error ends with the id.
    receipt.put("OperatorExtId", "99");
    Session s = session();
    sales.addProductsToDocument(receipt, s, false);
    sales.finishDocument(s, true);
    assertEquals("", row("select Kasjer from Paragon").getString("Kasjer"));
    assertTrue(errors.get(0).endsWith("uzid = 99"), errors.toString());
  }

  @Test
  void shiftIdWithoutZNumberLeavesEntryNumberEmptyAndImportGoesOn() throws Exception {
    CashRegisterImport sales = start(ImportLevel.All);
    Session s = session();
    // The shift id has no Z number, so this deposit's NrDok is empty and one error is logged. The
    // next deposit still gets its number.
    sales.addDeposit(deposit(1, at(14, 0), "20.00").put("shiftid", "18"), s, false);
    sales.addDeposit(deposit(2, at(14, 5), "30.00"), s, false);
    sales.finishDocument(s, true);

    assertEquals("", row("select NrDok from Paragon where Kwota = 20").getString("NrDok"));
    assertEquals("T:000000002 Z:000000005 P:000000002", row("select NrDok from Paragon where Kwota = 30").getString("NrDok"));
    assertEquals(1, errors.size(), errors.toString());
  }
}
