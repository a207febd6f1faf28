package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class FoundationTest {

  private static final String URL =
      "jdbc:h2:mem:foundation;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

  @Test
  void namedParametersBindEachPlaceAndSkipQuotedText() throws Exception {
    Session session = new Session(DriverManager.getConnection(URL));
    ArrayList params = QueryHelper.newParams();
    params.add(QueryHelper.param("g", "G1"));
    // :g twice; ':b' and ':c' are text, not parameters
    QueryHelper.execute(session,
        "insert into Konfig (ParGrupa, ParNazwa, ParWartosc) values (:g, :g || ':b', 'a:c')", params, "", false);

    DataRecord row = QueryHelper.readRow(session,
        "select ParNazwa, ParWartosc from Konfig where ParGrupa = :g", params, null, false);
    assertEquals("G1:b", row.getString("parNazwa"));
    assertEquals("a:c", row.getString("ParWartosc"));
    assertNull(QueryHelper.readRow(session, "select Rezerwa1 from Kontrahent where KontrId = :dKontrId",
        QueryHelper.newParams("dKontrId", 7), null, true));
  }

  @Test
  void recordNamesIgnoreCaseAndMissingDiffersFromNull() {
    DataRecord record = new RecordBuilder().put("TotalToPay", new BigDecimal("12.50")).put("Opis", null)
        .put("IsDefault", 1);
    assertEquals(new BigDecimal("12.50"), record.getDecimal("totalToPay"));
    assertEquals(12, record.getInteger("TOTALTOPAY").intValue());
    assertTrue(record.getBool("isdefault"));
    assertTrue(record.has("opis"));
    assertNull(record.getString("OPIS"));
    assertFalse(record.has("Brak"));
    assertThrows(DataException.class, () -> record.getString("Brak"));
  }

  @Test
  void amountRules() {
    // the vat code is the rate x 100
    assertEquals(2300, Amounts.of(23).scaleTo(2).toInt());
    assertThrows(ArithmeticException.class, () -> Amounts.ONE.divide(Amounts.ZERO, 4));
    assertThrows(NumberFormatException.class, () -> Amounts.of("12a"));
    Locale before = Locale.getDefault();
    Locale.setDefault(new Locale("pl", "PL"));
    try {
      assertEquals("17.5000", Amounts.of("17.5").format("0.0000"));
      assertEquals("0.13", Amounts.of("0.125").format(2));
    }
    finally {
      Locale.setDefault(before);
    }
  }

  @Test
  void xmlRoundTripAndDirectChildren() throws Exception {
    XmlNode doc = new XmlNode();
    doc.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Rule><Id>5</Id><Item><Name>a &amp; b</Name></Item></Rule>");
    assertEquals("<Rule><Id>5</Id><Item><Name>a &amp; b</Name></Item></Rule>", doc.toXml());

    XmlNode found = new XmlNode();
    assertFalse(doc.findChild("Name", found));
    assertTrue(doc.findChild("Item", found));
    assertTrue(found.findChild("Name", found));
    assertEquals("a & b", found.getText());
  }
}
