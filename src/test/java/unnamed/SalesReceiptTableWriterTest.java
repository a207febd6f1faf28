/*
 * Tests ReceiptTableWriter.saveReceiptDocument on its own. Before each test a new H2 database with
 * register 1 and cashier 7 is opened, named by a counter so no rows carry over. customerReceipt
 * builds one sale line with loyalty info, one returned line and two payments. The tests read back
 * the entry, its lines, currency rows and loyalty rows by the ParId that the save returns, and
 * check the cases where the save writes nothing or fails.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.SalesImportExample.*;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.util.Date;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SalesReceiptTableWriterTest {

  private static int dbCount;
  private Session session;

  @BeforeEach
  void open() throws Exception {
    session = new Session(DriverManager.getConnection("jdbc:h2:mem:salesReceipt" + (++dbCount)
        + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'"));
    addRegisterAndCashier(session, 1, 2, 42, 7);
  }

  /** Receipt 15 of POS 3: 2 x 3.00 discounted to 5.40 (loyalty rules 9 and P5), and a returned 2.50. */
  private static RecordBuilder customerReceipt() {
    // The line's net 6.00 and gross 5.40 are what the ParagonPoz row is checked for below.
    RecordBuilder sale = line(101, 2, "3.00", "5.40", 8);
    // Rule "9" is numeric and is stored; "P5" is not, and is skipped.
    sale.put("PcLoyaltyInfo", list(
        new RecordBuilder().put("ExternalRuleId", "9").put("Str1", "Promo").put("Type", Integer.valueOf(2))
            .put("Number1", new BigDecimal("1.5")),
        new RecordBuilder().put("ExternalRuleId", "P5").put("Str1", "Skipped")));
    // A return is stored as Rodzaj 2 with negated quantity and gross: -1 and -2.50.
    RecordBuilder returned = line(102, 1, "2.50", "2.50", 8).put("IsReturn", Boolean.TRUE);
    // One unit of currency at rate 4.30 is worth 4.30, the entry's Zaplacono.
    RecordBuilder euro = new RecordBuilder().put("CurrencyExtId", "2").put("IsDefault", Boolean.FALSE)
        .put("CurrencyRate", new BigDecimal("4.30")).put("TotalInCurrency", BigDecimal.ONE)
        .put("ChangeInCurrency", BigDecimal.ZERO).put("Total", new BigDecimal("4.30")).put("Change", BigDecimal.ZERO);
    // Cash 1.00 with 0.40 change gives Gotowka 0.60, and 2.90 is 5.40 - 2.50.
    return receipt(15, new Date(), list(sale, returned), list(payments(form(0, "1.00", "0.40")), euro))
        .put("posid", Integer.valueOf(3)).put("cccustomernumber", "000123").put("GrupyGTU", "GTU_01")
        .put("totalToPay", new BigDecimal("2.90"));
  }

  private DataRecord row(String sql, int id) {
    // Binds the named parameter :id used in each query.
    return QueryHelper.readRow(session, sql, QueryHelper.newParams("id", id), null, false);
  }

  @Test
  void savesCustomerReceiptWithLinesLoyaltyInfoAndPayments() throws Exception {
    int id = ReceiptTableWriter.saveReceiptDocument(customerReceipt(), 1, 15, 7, session, "S1");

    DataRecord entry = row("select * from Paragon where ParId = :id", id);
    assertEquals("Z:0003 P:000000000015 P2:000000000007", entry.getString("NrDok"));
    assertEquals("123", entry.getString("KluczKlienta"));
    assertEquals("N:007 I:000000042", entry.getString("Kasjer"));
    assertEquals(1, entry.getInteger("KasaId").intValue());
    assertEquals(15, entry.getInteger("NrSystemowy").intValue());
    assertEquals("GTU_01", entry.getString("GrupyGTU"));
    assertEquals(0, new BigDecimal("2.90").compareTo(entry.getDecimal("DoZaplaty")));
    assertEquals(0, new BigDecimal("0.60").compareTo(entry.getDecimal("Gotowka")));
    assertEquals(0, new BigDecimal("4.30").compareTo(entry.getDecimal("Zaplacono")));
    DataRecord euro = row("select * from ParagonWaluta where ParId = :id", id);
    assertEquals(2, euro.getInteger("WalutaId").intValue());
    assertEquals(0, BigDecimal.ONE.compareTo(euro.getDecimal("KwotaWal")));

    DataRecord sale = row("select * from ParagonPoz where ParId = :id and TowId = 101", id);
    assertEquals(1, sale.getInteger("Rodzaj").intValue());
    // VAT 8 is stored as 800 in StawkaVat.
    assertEquals(800, sale.getInteger("StawkaVat").intValue());
    assertEquals(0, new BigDecimal("6.00").compareTo(sale.getDecimal("Netto")));
    assertEquals(0, new BigDecimal("5.40").compareTo(sale.getDecimal("Brutto")));
    DataRecord returned = row("select * from ParagonPoz where ParId = :id and TowId = 102", id);
    assertEquals(2, returned.getInteger("Rodzaj").intValue());
    assertEquals(0, new BigDecimal("-1").compareTo(returned.getDecimal("Ilosc")));
    assertEquals(0, new BigDecimal("-2.50").compareTo(returned.getDecimal("Brutto")));

    // the rule "P5" is skipped
    DataRecord loyalty = row("select count(*) as N, min(RegulaId) as RegulaId, min(Etykieta) as Etykieta, "
        + "min(Typ) as Typ, min(Liczba) as Liczba from ParagonLojal where ParPozId = :id", sale.getInteger("ParPozId"));
    // The P5 rule is not stored, so only one loyalty row remains.
    assertEquals(1, loyalty.getInteger("N").intValue());
    assertEquals(9, loyalty.getInteger("RegulaId").intValue());
    assertEquals("Promo", loyalty.getString("Etykieta"));
    assertEquals(2, loyalty.getInteger("Typ").intValue());
    assertEquals(0, new BigDecimal("1.5").compareTo(loyalty.getDecimal("Liczba")));
  }

  @Test
  void customerKeyFallsBackToCustomerIdAndWithoutOneTheReceiptIsNotWritten() throws Exception {
    // With an empty customer number and no CustomerExtId, the save returns -1 and writes no entry.
    RecordBuilder receipt = customerReceipt().put("cccustomernumber", "");
    assertEquals(-1, ReceiptTableWriter.saveReceiptDocument(receipt, 1, 15, 7, session, "S1"));
    assertEquals(0, row("select count(*) as N from Paragon where KasaId = :id", 1).getInteger("N").intValue());

    // With CustomerExtId set, it becomes the customer key, even with a card code present.
    int id = ReceiptTableWriter.saveReceiptDocument(receipt.put("CustomerExtId", "77").put("customercardcode", "C9"), 1, 15, 7, session, "S1");
    assertEquals("77", row("select * from Paragon where ParId = :id", id).getString("KluczKlienta"));
  }

  @Test
  void operatorIdThatIsNotANumberFails() {
    // A non-numeric operator id fails with DatabaseException and not with an import error.
    RecordBuilder receipt = customerReceipt().put("OperatorExtId", "kasjer");
    assertThrows(DatabaseException.class, () -> ReceiptTableWriter.saveReceiptDocument(receipt, 1, 15, 7, session, "S1"));
  }
}
