/*
 * Tests that PatternLoader.loadPatterns turns the pattern rows of an in-memory H2 database into
 * recipe records. The database runs in MSSQLServer mode and its schema comes from the classpath.
 * The insert and pattern helpers write rows through prepared statements. Each test then reads the
 * recipe fields and the IngredientItems list of the returned records. Each test uses its own
 * database name, so rows written by one test are never seen by the other.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;

class RecipePatternLoaderTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps a named in-memory database alive after its connection closes, and INIT
   * runs schema.sql on every connection.
   */
  private static final String URL =
      "jdbc:h2:mem:recipePatterns;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

  /**
   * JDBC parameters are 1-based, so value i goes to placeholder i + 1; try-with-resources closes
   * only the statement and leaves the session open.
   */
  static void insert(Session session, String sql, Object... values) throws Exception {
    try (PreparedStatement statement = session.getConnection().prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      statement.executeUpdate();
    }
  }

  /**
   * Every pattern gets a header plus one fixed line for ingredient 20 (quantity 8, price 1.50), so
   * no pattern is empty. The product quantity is passed as a string so the BigDecimal is exact.
   */
  static void pattern(Session session, int id, int type, int towId, String quantity) throws Exception {
    insert(session, "insert into Wzorzec (WzorId, Nazwa, TypWzorca, Automatyczny, TowId, Ilosc) values (?, ?, ?, 1, ?, ?)",
        id, "Wzorzec " + id, type, towId, new BigDecimal(quantity));
    insert(session, "insert into PozWzorca (WzorId, TowId, Ilosc, CenaDet) values (?, 20, 8, 1.50)", id);
  }

  /**
   * Casts the i-th ingredient item and throws if the recipe has fewer than i + 1 items.
   */
  private static DataRecord item(DataRecord recipe, int i) {
    return (DataRecord) recipe.getList("IngredientItems").get(i);
  }

  @Test
  void patternsComeBackPerUnitOfProductWithWarehousePrices() throws Exception {
    Session session = new Session(DriverManager.getConnection(URL));
    insert(session, "insert into Towar (TowId, Nazwa) values (10, 'Ciasto')");
    pattern(session, 1, 0, 10, "4");
    insert(session, "insert into PozWzorca (WzorId, TowId, Ilosc, CenaDet) values (1, 21, 2, 3.00)");
    insert(session, "insert into Istw (MagId, TowId, CenaMag) values (1, 20, 2.00)");

    // The second test passes false in the second argument and keeps the pattern's own price, so
    // true here is what brings in the stock price checked below.
    DataRecord[] recipes = PatternLoader.loadPatterns(0, true, Integer.valueOf(1), null, session, true);

    assertEquals(1, recipes.length);
    DataRecord recipe = recipes[0];
    assertEquals(10, recipe.getInt("PacketExtId").intValue());
    assertEquals("Ciasto", recipe.getString("name"));
    assertEquals("Wzorzec 1", recipe.getString("IngredientName"));
    assertEquals(1, recipe.getInt("IsAuto").intValue());
    // 8 and 2 per 4 units of product, rounded to 4 places; 20 at the warehouse's 2.00, 21 at its old 3.00
    assertEquals(new BigDecimal("-2.0000"), item(recipe, 0).getDecimal("quantity"));
    // 8 / 4 = 2 units at the stock price 2.00 gives 4.00; compareTo ignores scale, so 4.0000 would
    // also pass.
    assertEquals(0, new BigDecimal("4.00").compareTo(item(recipe, 0).getDecimal("value")));
    assertEquals(20, item(recipe, 0).getInt("IngredientExtId").intValue());
    // Ingredient 21 has no Istw row: 2 / 4 = 0.5 units at its own 3.00 gives 1.50.
    assertEquals(new BigDecimal("-0.5000"), item(recipe, 1).getDecimal("quantity"));
    assertEquals(0, new BigDecimal("1.50").compareTo(item(recipe, 1).getDecimal("value")));
  }

  @Test
  void zeroProductQuantityAndOtherTypesAreSkipped() throws Exception {
    // A separate database name is needed because DB_CLOSE_DELAY=-1 keeps the first test's rows in
    // "recipePatterns".
    Session session = new Session(DriverManager.getConnection(URL.replace("recipePatterns", "recipePatternsSkipped")));
    // Pattern 1 has product quantity 0 and pattern 2 has type 1, so only pattern 3 should come
    // back for type 0.
    pattern(session, 1, 0, 10, "0");
    pattern(session, 2, 1, 11, "1");
    pattern(session, 3, 0, 12, "1");
    ImportLog logger = new ImportLog("recipePatterns");
    // The handler collects messages, and turning off parent handlers keeps them off the console.
    logger.setUseParentHandlers(false);
    ArrayList messages = new ArrayList();
    logger.addHandler(new Handler() {
      public void publish(LogRecord record) { messages.add(record.getMessage()); }
      public void flush() { }
      public void close() { }
    });

    DataRecord[] recipes = PatternLoader.loadPatterns(0, false, null, logger, session, true);

    assertEquals(1, recipes.length);
    assertEquals(12, recipes[0].getInt("PacketExtId").intValue());
    // quantity 1 is not rescaled, and without recalcPrices the pattern's price stays
    assertEquals(0, new BigDecimal("-8").compareTo(item(recipes[0], 0).getDecimal("quantity")));
    // 8 units at the pattern's 1.50 gives 12.00.
    assertEquals(0, new BigDecimal("12.00").compareTo(item(recipes[0], 0).getDecimal("value")));
    assertEquals(1, messages.size());
    // Only the zero-quantity pattern logs a message; the type-1 pattern is dropped without one.
    assertTrue(((String) messages.get(0)).contains("równa 0"));
  }
}
