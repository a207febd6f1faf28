/*
 * Checks that Recalculator.recalcAll, run on an H2 database built from schema.sql, resets a
 * document's Netto to the sum of its positions and a batch's remaining quantity to what its
 * movements leave.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.RecipePatternLoaderTest.insert;

import java.math.BigDecimal;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;

class RecalculatorTest {

  @Test
  void recalcAllPutsBackRemainingQuantitiesAndDocumentTotals() throws Exception {
    Session session = new Session(DriverManager.getConnection(
        "jdbc:h2:mem:recalc;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'"));
    // Netto starts at 99, while the positions sum to 10.00 + 5.50 = 15.50.
    insert(session, "insert into Dok (DokId, TypDok, Netto) values (1, 1, 99)");
    insert(session, "insert into PozDok (PozId, DokId, TowId, Wartosc) values (1, 1, 300, 10.00), (2, 1, 300, 5.50)");
    // a batch of 10 brought in by position 1, then 3 and 2 taken; its remaining quantity set wrong
    insert(session, "insert into Partia (PmId, TowId, IloscPocz, IloscPoz, PozId) values (1, 300, 10, 99, 1)");
    // The expected 5 is 10 less 3 and 2. The Typ 1 row with a null quantity must not change it.
    insert(session, "insert into RuchPartii (PmId, TowId, Typ, PozId, Ilosc) values (1, 300, 0, 1, 10), (1, 300, 0, 7, -3), (1, 300, 0, 8, -2), (1, 300, 1, 1, null)");

    Recalculator.recalcAll(session);

    assertEquals(0, new BigDecimal("15.50").compareTo(QueryHelper.readRow(session, "select Netto from Dok where DokId = :d",
        QueryHelper.newParams("d", 1), null, false).getDecimal("Netto")));
    assertEquals(0, new BigDecimal("5").compareTo(QueryHelper.readRow(session, "select IloscPoz from Partia where PmId = :p",
        QueryHelper.newParams("p", 1), null, false).getDecimal("IloscPoz")));
  }
}
