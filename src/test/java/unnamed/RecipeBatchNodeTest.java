/*
 * Tests RecipeBatchNode on recipe documents (TypDok 25) in an H2 database built from schema.sql.
 * settleBatches creates a batch of the produced product, priced from what the outgoing positions
 * cost. It takes batched inputs from the oldest batch first and settles a recipe linked through
 * DokLink that makes one of the inputs. The open helper seeds the products and two batches of 300,
 * recipe and position add documents, and batch reads one Partia row back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.RecipePatternLoaderTest.insert;

import java.math.BigDecimal;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;

class RecipeBatchNodeTest {

  /**
   * Each name gives a separate database, so rows from one test never reach another.
   */
  private static Session open(String name) throws Exception {
    Session session = new Session(DriverManager.getConnection(
        "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'"));
    // 100, 200 and 300 are kept in batches, 500 is not
    insert(session, "insert into Towar (TowId, Partie) values (100, 1), (200, 1), (300, 1), (500, 0)");
    // a delivery to warehouse 1 left two batches of 300: 3 at 2.00, then 10 at 3.00
    insert(session, "insert into Dok (DokId, TypDok, MagId) values (1, 1, 1)");
    insert(session, "insert into PozDok (PozId, DokId, Kolejnosc, TowId, IloscPrzych) values (1, 1, 1, 300, 3), (2, 1, 2, 300, 10)");
    insert(session, "insert into Partia (PmId, TowId, Data, Cena, IloscPocz, IloscPoz, PozId) values"
        + " (1, 300, '2026-01-01', 2.00, 3, 3, 1), (2, 300, '2026-01-02', 3.00, 10, 10, 2)");
    return session;
  }

  private static void recipe(Session session, int docId) throws Exception {
    insert(session, "insert into Dok (DokId, TypDok, NrDok, Data, MagId) values (?, 25, ?, '2026-02-01', 1)", docId, "R/" + docId);
  }

  /**
   * kind fills Rodzaj, with 2 used for a service input; in, out and cost fill the incoming
   * quantity, the outgoing quantity and the purchase price.
   */
  private static void position(Session session, int pozId, int docId, int towId, int kind, String in, String out, String cost) throws Exception {
    // no Kolejnosc, as the sales import leaves it
    insert(session, "insert into PozDok (PozId, DokId, TowId, Rodzaj, IloscPrzych, IloscRozch, CenaZakupu) values (?, ?, ?, ?, ?, ?, ?)",
        pozId, docId, towId, kind, new BigDecimal(in), new BigDecimal(out), new BigDecimal(cost));
  }

  private static DataRecord batch(Session session, int towId, int pmId) {
    java.util.ArrayList params = QueryHelper.newParams("t", towId);
    params.add(QueryHelper.param("p", pmId));
    return QueryHelper.readRow(session, "select Cena, IloscPocz, IloscPoz from Partia where TowId = :t and PmId = :p", params, null, false);
  }

  private static void settle(Session session, int docId) throws Exception {
    ImportLog logger = new ImportLog("recipeBatches");
    logger.setUseParentHandlers(false);
    // Turning off parent handlers keeps the import log's records out of the console.
    new RecipeBatchNode(PosDocument.load(docId, session, false), session).settleBatches(session, Integer.valueOf(1), logger);
  }

  @Test
  void childProductAndTwoWarehouseBatchesPriceTheProduct() throws Exception {
    Session session = open("recipeTree");
    // R/3 makes 2 of 200 from 1 of the unbatched 500 at cost 4.00
    recipe(session, 3);
    position(session, 30, 3, 200, 0, "2", "0", "0");
    position(session, 31, 3, 500, 0, "0", "1", "4.00");
    // R/2 makes 4 of 100 from the 2 of 200 that R/3 makes and 5 of 300; it also links the delivery
    recipe(session, 2);
    position(session, 20, 2, 100, 0, "4", "0", "0");
    position(session, 21, 2, 200, 0, "0", "2", "0");
    position(session, 22, 2, 300, 0, "0", "5", "0");
    // Linking R/3 lets settling R/2 settle R/3 as well, as the batch of 200 checked below shows.
    insert(session, "insert into DokLink (DokId, PowiazDokId) values (2, 1), (2, 3)");

    settle(session, 2);

    // 200: 4.00 / 2 = 2.00 a unit, all taken by R/2
    assertEquals(0, new BigDecimal("2").compareTo(batch(session, 200, 1).getDecimal("Cena")));
    assertEquals(0, BigDecimal.ZERO.compareTo(batch(session, 200, 1).getDecimal("IloscPoz")));
    // 300: 3 at 2.00 and 2 at 3.00, the oldest first
    assertEquals(0, BigDecimal.ZERO.compareTo(batch(session, 300, 1).getDecimal("IloscPoz")));
    assertEquals(0, new BigDecimal("8").compareTo(batch(session, 300, 2).getDecimal("IloscPoz")));
    // 100: (2 x 2.00 + 6.00 + 6.00) / 4 = 4.00 a unit
    DataRecord product = batch(session, 100, 1);
    assertEquals(0, new BigDecimal("4").compareTo(product.getDecimal("Cena")));
    // The new batch of 100 holds all 4 made, since nothing has taken from it yet.
    assertEquals(0, new BigDecimal("4").compareTo(product.getDecimal("IloscPoz")));
  }

  @Test
  void serviceInputIsValuedAndZeroOutgoingTakesNoBatch() throws Exception {
    Session session = open("recipeService");
    recipe(session, 2);
    position(session, 20, 2, 100, 0, "2", "0", "0");
    // Product 400 is kind 2 and has no Towar row; its 1 at 5.00 still counts, so 5.00 / 2 = 2.5 a
    // unit of 100.
    position(session, 21, 2, 400, 2, "0", "1", "5.00");
    // A zero outgoing quantity of 300 leaves its batches whole and writes no RuchPartii row.
    position(session, 22, 2, 300, 0, "0", "0", "0");

    settle(session, 2);

    assertEquals(0, new BigDecimal("2.5").compareTo(batch(session, 100, 1).getDecimal("Cena")));
    assertEquals(0, new BigDecimal("3").compareTo(batch(session, 300, 1).getDecimal("IloscPoz")));
    assertNull(QueryHelper.readRow(session, "select RuchId from RuchPartii where TowId = :t", QueryHelper.newParams("t", 300), null, false));
  }

  @Test
  void twoIncomingPositionsAreAnError() throws Exception {
    Session session = open("recipeTwoOutputs");
    recipe(session, 2);
    position(session, 20, 2, 100, 0, "1", "0", "0");
    position(session, 21, 2, 200, 0, "1", "0", "0");

    // The check runs in the constructor, so two incoming positions throw before settleBatches can
    // run.
    Exception e = assertThrows(Exception.class, () -> new RecipeBatchNode(PosDocument.load(2, session, false), session));
    assertTrue(e.getMessage().contains("kilka pozycji przychodowych"));
  }
}
