/*
 * Tests PointsRules against an in-memory H2 database in SQL Server mode, built from schema.sql.
 * Rules become Konfig rows through buildRuleRecords, are stored, and are read back with
 * loadPointRules or loadPointRulesByState. Awarding points writes DokPunkty and ParPunkty rows and
 * adds to a field of the contractor's Rezerwa1 text. Each test gets its own database from a
 * counter in the URL. Every helper opens a new Session on that URL, so data must outlive single
 * connections. The mapper turns the stored ids back into ints.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PointsRulesTest {

  /**
   * It is static so the count carries over between the test instances JUnit creates; each value
   * names a separate database.
   */
  private static int dbCount;
  private final IdMapper mapper = new IdMapper();
  private String url;

  @BeforeEach
  void newDatabase() {
    // DB_CLOSE_DELAY=-1 keeps the database alive after a connection closes, so later sessions see
    // earlier inserts.
    url = "jdbc:h2:mem:points" + (dbCount++) + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
  }

  private Session session() throws Exception {
    return new Session(DriverManager.getConnection(url));
  }

  /**
   * Arguments alternate name and value, and each pair becomes one query parameter.
   */
  private static ArrayList params(Object... nameValues) {
    ArrayList params = QueryHelper.newParams();
    for (int i = 0; i < nameValues.length; i += 2) {
      params.add(QueryHelper.param((String) nameValues[i], nameValues[i + 1]));
    }
    return params;
  }

  private void exec(String sql, Object... nameValues) throws Exception {
    QueryHelper.execute(session(), sql, params(nameValues), "", true);
  }

  /**
   * Reads every row into a list before closing the cursor, so callers get plain records.
   */
  private List<DataRecord> rows(String sql, Object... nameValues) throws Exception {
    List<DataRecord> result = new ArrayList<DataRecord>();
    ResultCursor cursor = QueryHelper.query(session(), sql, params(nameValues), (RowHandler) null, true);
    while (cursor.next()) {
      result.add(cursor.getRow());
    }
    cursor.close();
    return result;
  }

  /**
   * Writes each ConfigRecord as one Konfig row: group into ParGrupa, name into ParNazwa and value
   * into ParWartosc.
   */
  private void store(List records) throws Exception {
    for (Object o : records) {
      ConfigRecord rec = (ConfigRecord) o;
      exec("insert into Konfig (ParGrupa, ParNazwa, ParWartosc) values (:g, :n, :v)",
          "g", rec.getGroup(), "n", rec.getName(), "v", rec.getValue());
    }
  }

  private static DataStruct struct(Object... nameValues) {
    DataStruct result = new DataStruct();
    for (int i = 0; i < nameValues.length; i += 2) {
      result.set((String) nameValues[i], nameValues[i + 1]);
    }
    return result;
  }

  /**
   * Rule fields such as ExcludedAsort, ProductMix and ProductGroup hold lists of this kind.
   */
  private static TypedStructList list(DataStruct... items) {
    TypedStructList result = new TypedStructList(StructType.STRUCT);
    for (DataStruct item : items) {
      result.add(item);
    }
    return result;
  }

  /**
   * compareTo ignores scale, so 1.5 matches a stored 1.5000.
   */
  private static void assertNumber(String expected, Struct rec, String field) {
    assertEquals(0, new BigDecimal(expected).compareTo(rec.getNumber(field)), field);
  }

  /**
   * Builds a ProportionalValue rule with the given id and state, fixed amounts and three excluded
   * assortments: 3 Napoje, 4 Pieczywo and 5 Inne.
   */
  private DataStruct proportionalRule(int id, int isActive) {
    return struct("RuleType", "ProportionalValue", "RuleName", "Co 10 zł", "RuleId", id,
        "IsActive", isActive, "ValueForPoint", new BigDecimal("10"), "Points", new BigDecimal("2"),
        "MinimalValue", new BigDecimal("50"), "RoundingMode", 2, "IsPackageValueExcluded", Boolean.TRUE,
        "PointsOffset", new BigDecimal("1.5"), "CreateDate", "2026-01-05",
        "ExcludedAsort", list(struct("Param1", 3, "AsortNazwa", "Napoje"), struct("Param1", 4, "AsortNazwa", "Pieczywo"),
            struct("Param1", 5, "AsortNazwa", "Inne")));
  }

  /**
   * Stores the records that buildRuleRecords makes for the rule, with 1 as its second argument,
   * then loads either the active or the deleted rules on a new session.
   */
  private Struct[] roundTrip(Struct rule, boolean isActive) throws Exception {
    store(PointsRules.buildRuleRecords(rule, 1, mapper));
    return PointsRules.loadPointRulesByState(session(), mapper, isActive);
  }

  @Test
  void proportionalRuleRoundTrip() throws Exception {
    // The rule also names assortment 4 Pieczywo, but only 3 gets an Asortyment row, and the loaded
    // names follow that table.
    exec("insert into Asortyment (AsortId, Nazwa) values (:id, :n)", "id", 3, "n", "Napoje");
    Struct[] rules = roundTrip(proportionalRule(7, 1), true);

    assertEquals(1, rules.length);
    Struct r = rules[0];
    assertEquals("ProportionalValue", r.getString("RuleType"));
    assertEquals("Co 10 zł", r.getString("RuleName"));
    assertEquals(7, mapper.toInt(r.getId("RuleId")));
    assertEquals(1, r.getInteger("IsActive").intValue());
    assertEquals("2026-01-05", r.getString("CreateDate"));
    assertNumber("10", r, "ValueForPoint");
    assertNumber("2", r, "Points");
    assertNumber("50", r, "MinimalValue");
    // MaximalValue was never set, so the loaded rule has no such field at all.
    assertFalse(r.has("MaximalValue"));
    assertEquals(2, r.getInteger("RoundingMode").intValue());
    assertTrue(r.getBoolean("IsPackageValueExcluded").booleanValue());
    assertNumber("1.5", r, "PointsOffset");
    StructList asorts = r.getList("ExcludedAsort");
    // All three excluded entries come back, including those without an Asortyment row.
    assertEquals(3, asorts.size());
    assertEquals(3, mapper.toInt(((Struct) asorts.get(0)).getId("Param1")));
    assertEquals("Napoje", ((Struct) asorts.get(0)).getString("AsortNazwa"));
    // no Asortyment row: the entry stays with an empty name
    assertEquals(4, mapper.toInt(((Struct) asorts.get(1)).getId("Param1")));
    assertEquals("", ((Struct) asorts.get(1)).getString("AsortNazwa"));
  }

  @Test
  void productMixRuleRoundTrip() throws Exception {
    DataStruct rule = struct("RuleType", "ProductMix", "RuleName", "Kawa z ciastkiem", "RuleId", 8, "IsActive", 1,
        "PointsNumber", new BigDecimal("5"), "StartDate", Timestamp.valueOf("2026-03-01 00:00:00"),
        "ProductMix", list(struct("ProductId", 11, "Quantity", new BigDecimal("2"), "Name", "Kawa", "SellPrice", new BigDecimal("9.99")),
            struct("ProductId", 12, "Quantity", new BigDecimal("1"))));
    Struct[] rules = roundTrip(rule, true);

    assertEquals(1, rules.length);
    Struct r = rules[0];
    assertEquals("ProductMix", r.getString("RuleType"));
    assertEquals("Kawa z ciastkiem", r.getString("RuleName"));
    assertEquals(8, mapper.toInt(r.getId("RuleId")));
    assertNumber("5", r, "PointsNumber");
    assertEquals(Timestamp.valueOf("2026-03-01 00:00:00").getTime(), r.getDate("StartDate").getTime());
    // EndDate was not set, so the loaded rule has no such field.
    assertFalse(r.has("EndDate"));
    StructList items = r.getList("ProductMix");
    assertEquals(2, items.size());
    Struct first = (Struct) items.get(0);
    assertEquals(11, mapper.toInt(first.getId("ProductId")));
    assertNumber("2", first, "Quantity");
    assertEquals("Kawa", first.getString("Name"));
    assertNumber("9.99", first, "SellPrice");
    Struct second = (Struct) items.get(1);
    assertEquals(12, mapper.toInt(second.getId("ProductId")));
    // An item stored without a name loads as "Towar o id: " plus its id, and one without a price
    // loads with 0.
    assertEquals("Towar o id: 12", second.getString("Name"));
    assertNumber("0", second, "SellPrice");
  }

  @Test
  void deletedProductGroupRuleRoundTripsThroughDelGroup() throws Exception {
    DataStruct rule = struct("RuleType", "ProductGroup", "RuleName", "Pieczywo", "RuleId", 9, "IsActive", 0,
        "PointsNumber", new BigDecimal("1.5"), "EndDate", Timestamp.valueOf("2026-12-31 00:00:00"),
        "ProductGroup", list(struct("ProductId", 21, "Quantity", new BigDecimal("3"), "Name", "Bułka", "SellPrice", new BigDecimal("0.80"))));
    // IsActive 0 files the rule under LPS_RulesConfiguration_Del, so it is missing from the active
    // rules.
    Struct[] active = roundTrip(rule, true);
    // The same rows read with false give the deleted rules.
    Struct[] deleted = PointsRules.loadPointRulesByState(session(), mapper, false);

    assertEquals(0, active.length);
    assertEquals("LPS_RulesConfiguration_Del", rows("select ParGrupa from Konfig").get(0).getString("ParGrupa"));
    assertEquals(1, deleted.length);
    Struct r = deleted[0];
    assertEquals("ProductGroup", r.getString("RuleType"));
    assertEquals("Pieczywo", r.getString("RuleName"));
    assertEquals(9, mapper.toInt(r.getId("RuleId")));
    assertEquals(0, r.getInteger("IsActive").intValue());
    assertNumber("1.5", r, "PointsNumber");
    assertFalse(r.has("StartDate"));
    assertEquals(Timestamp.valueOf("2026-12-31 00:00:00").getTime(), r.getDate("EndDate").getTime());
    StructList items = r.getList("ProductGroup");
    assertEquals(1, items.size());
    Struct item = (Struct) items.get(0);
    assertEquals(21, mapper.toInt(item.getId("ProductId")));
    assertNumber("3", item, "Quantity");
    assertEquals("Bułka", item.getString("Name"));
    assertNumber("0.80", item, "SellPrice");
  }

  @Test
  void chunksOfRulesAreJoinedInNumericOrder() throws Exception {
    TypedStructList products = new TypedStructList(StructType.STRUCT);
    for (int i = 0; i < 30; i++) {
      products.add(struct("ProductId", 100 + i, "Quantity", BigDecimal.ONE));
    }
    DataStruct big = struct("RuleType", "ProductGroup", "RuleName", "Duża", "RuleId", 2, "IsActive", 1,
        "PointsNumber", BigDecimal.ONE, "ProductGroup", products);
    ArrayList records = PointsRules.buildRuleRecords(big, 2, mapper);
    // Thirty products spread the rule over more than ten records, each value at most 255
    // characters long. loadPointRules must join them back into one rule.
    assertTrue(records.size() > 10);
    for (Object rec : records) {
      assertTrue(((ConfigRecord) rec).getValue().length() <= 255);
    }
    store(records);
    // Rule_10_0 comes before Rule_2_0 as text
    store(PointsRules.buildRuleRecords(proportionalRule(10, 1), 10, mapper));
    store(java.util.Collections.singletonList(PointsRules.buildCounterRecord(2)));

    // Rules come back in numeric order of id, 2 before 10.
    Struct[] rules = PointsRules.loadPointRules(session(), mapper);

    assertEquals(2, rules.length);
    assertEquals(2, mapper.toInt(rules[0].getId("RuleId")));
    assertEquals(10, mapper.toInt(rules[1].getId("RuleId")));
    StructList items = rules[0].getList("ProductGroup");
    // All 30 products return in their original order, so the chunks were joined in sequence.
    assertEquals(30, items.size());
    for (int i = 0; i < 30; i++) {
      assertEquals(100 + i, mapper.toInt(((Struct) items.get(i)).getId("ProductId")));
    }
    DataRecord counter = rows("select ParNazwa, ParWartosc from Konfig where ParGrupa = :g", "g", "LPS_RulesCount").get(0);
    assertEquals("Counter", counter.getString("ParNazwa"));
    assertEquals("<SysLoyalCounter><RuleCount>2</RuleCount></SysLoyalCounter>", counter.getString("ParWartosc"));
  }

  @Test
  void ruleLackingRequiredTagIsDropped() throws Exception {
    store(PointsRules.buildRuleRecords(proportionalRule(1, 1), 1, mapper));
    // a product mix without IsStartDateDefined
    exec("insert into Konfig (ParGrupa, ParNazwa, ParWartosc) values (:g, :n, :v)", "g", "LPS_RulesConfiguration",
        "n", "Rule_2_0", "v", "<RuleDefinition><RuleCodeName>ProductMix2Points</RuleCodeName><RuleName>x</RuleName><RuleId>2</RuleId></RuleDefinition>");

    // The product mix without its required tag is dropped, but the valid proportional rule still
    // loads.
    Struct[] rules = PointsRules.loadPointRules(session(), mapper);

    assertEquals(1, rules.length);
    assertEquals(1, mapper.toInt(rules[0].getId("RuleId")));
  }

  @Test
  void awardPointsWithPartnerCard() throws Exception {
    exec("insert into Kontrahent (KontrId, Rezerwa1) values (:id, :r)", "id", 1, "r", "x;10.5;3");
    // Two entries: 3 points with rule 7, and 1.5 with no rule, for 4.5 in total.
    DataStruct info = struct("PointsDetails", list(struct("PointsNumber", new BigDecimal("3"), "RuleId", 7),
        struct("PointsNumber", new BigDecimal("1.5"))));

    // DokId 100 comes from the second Contractor and ParId from 77. Typ is the entry's rule id, or
    // -1 when it has none.
    Amount total = PointsRules.awardPoints(session(), new Contractor(1), new Contractor(100), 77, info, mapper, true);

    assertEquals(0, new BigDecimal("4.5").compareTo(total.toBigDecimal()));
    List<DataRecord> dok = rows("select DokId, Typ, Kiedy, Kwota from DokPunkty order by Kwota desc");
    assertEquals(2, dok.size());
    assertEquals(100, dok.get(0).getInteger("DokId").intValue());
    assertEquals(7, dok.get(0).getInteger("Typ").intValue());
    assertNumber("3", dok.get(0), "Kwota");
    assertNotNull(dok.get(0).getDate("Kiedy"));
    assertEquals(-1, dok.get(1).getInteger("Typ").intValue());
    assertNumber("1.5", dok.get(1), "Kwota");
    List<DataRecord> par = rows("select ParId, Typ, Kwota from ParPunkty order by Kwota desc");
    assertEquals(2, par.size());
    assertEquals(77, par.get(0).getInteger("ParId").intValue());
    assertEquals(7, par.get(0).getInteger("Typ").intValue());
    assertNumber("3", par.get(0), "Kwota");
    assertEquals(-1, par.get(1).getInteger("Typ").intValue());
    DataRecord contr = rows("select Rezerwa1, Zmiana from Kontrahent").get(0);
    // 10.5 + 4.5 = 15, written with four places into the second field, while the first and third
    // fields stay as they were.
    assertEquals("x;15.0000;3", contr.getString("Rezerwa1"));
    assertNotNull(contr.getDate("Zmiana"));
  }

  @Test
  void addToReserveOnValueWithNoNumberField() throws Exception {
    exec("insert into Kontrahent (KontrId, Rezerwa1) values (:id, :r)", "id", 5, "r", "abc");

    // "abc" has no second field, so one is appended. Each call returns the new sum: 2.5, then 2.5
    // + 1 = 3.5.
    Amount first = PointsRules.addToReserve(session(), 5, Amounts.of("2.5"), true);
    assertEquals("abc;2.5000", rows("select Rezerwa1 from Kontrahent").get(0).getString("Rezerwa1"));
    Amount second = PointsRules.addToReserve(session(), 5, Amounts.of(1), true);

    assertEquals(0, new BigDecimal("2.5").compareTo(first.toBigDecimal()));
    assertEquals(0, new BigDecimal("3.5").compareTo(second.toBigDecimal()));
    assertEquals("abc;3.5000", rows("select Rezerwa1 from Kontrahent").get(0).getString("Rezerwa1"));
  }

  @Test
  void remapsProductsAndAssortmentsByIdThenByName() throws Exception {
    Struct mix = struct("RuleType", "ProductMix", "ProductMix",
        list(struct("ProductId", 11), struct("ProductId", 12)));
    // Products are remapped by id only: 11 is in the map and becomes 21, while 12 stays.
    PointsRules.remapProducts(mix, mapper, new ProductRemap(Map.of(11, 21)));
    StructList items = mix.getList("ProductMix");
    assertEquals(21, mapper.toInt(((Struct) items.get(0)).getId("ProductId")));
    assertEquals(12, mapper.toInt(((Struct) items.get(1)).getId("ProductId")));

    Struct rule = proportionalRule(1, 1);
    // Assortments go by id first, then by name. 3 has an id entry and becomes 30, even though
    // Napoje maps to 99. 4 has none, so Pieczywo gives 40. 5 matches neither and stays.
    PointsRules.remapExcludedAssortments(rule, mapper,
        new AssortmentRemap(Map.of(3, 30), Map.of("Napoje", 99, "Pieczywo", 40)));
    StructList asorts = rule.getList("ExcludedAsort");
    assertEquals(30, mapper.toInt(((Struct) asorts.get(0)).getId("Param1")));
    assertEquals(40, mapper.toInt(((Struct) asorts.get(1)).getId("Param1")));
    assertEquals(5, mapper.toInt(((Struct) asorts.get(2)).getId("Param1")));
  }
}
