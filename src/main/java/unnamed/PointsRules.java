/*
 * Records loyalty points in the database and converts loyalty rules between XML stored in Konfig
 * rows and Struct form. awardPoints and addToReserve write point rows and then rewrite a
 * contractor's semicolon-separated Rezerwa1 text through parseDecimal and fillDefaultPoints,
 * ending the session's transaction when asked. Loading reads the Konfig rows of one group and
 * joins each rule's chunks by the id in their Rule_<id>_<n> names. It then dispatches each joined
 * XML on RuleCodeName to one of three parsers. Saving runs the other way: buildRuleRecords picks a
 * builder by RuleType, serializes the result and splits it into 255-character records whose names
 * loading reads back, so builders and parsers must agree on element names and value codes. The
 * remap methods rewrite product and assortment ids inside rule structs that are already parsed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Points accrual rules.
 */
public class PointsRules {

  /**
   * Named parameters such as :dDokId are bound by name through QueryHelper.param. ParPunkty below
   * has the same column layout, so awardPoints writes identical Typ, Kiedy and Kwota values to
   * both tables.
   */
  private static final String WORK_DOC_INSERT = "insert into DokPunkty (DokId, Typ, Kiedy, Kwota) values (:dDokId, :dTyp, :dKiedy, :dKwota)";
  private static final String PAR_POINTS_INSERT = "insert into ParPunkty (ParId, Typ, Kiedy, Kwota) values (:dParId, :dTyp, :dKiedy, :dKwota)";
  /**
   * Rezerwa1 holds semicolon-separated text rather than a bare number, and callers build the
   * replacement with fillDefaultPoints. Zmiana is stamped by the database's getdate().
   */
  private static final String CONTR_RESERVE_UPDATE = "update Kontrahent set Rezerwa1 = :dRezerwa1, Zmiana = getdate() where KontrId = :dKontrId";
  /**
   * These group names must match the ones buildRuleRecords sets. The database orders ParNazwa as
   * text, so loadPointRulesByState sorts the rows again with RuleComparator before joining chunks.
   */
  private static final String ACTIVE_RULES_QUERY = "select ParNazwa, ParWartosc from Konfig where ParGrupa='LPS_RulesConfiguration' order by ParNazwa";
  private static final String DELETED_RULES_QUERY = "select ParNazwa, ParWartosc from Konfig where ParGrupa='LPS_RulesConfiguration_Del' order by ParNazwa";


  /**
   * Awards contractor with points, also adding them to contractor's point reserve.
   *
   * @param session  db session
   * @param contr    contractor in db
   * @param doc      work document to which we attach points
   * @param partnerId card you want to award with same number of points
   * @param pointsInfo poitns data
   * @param mapper   id mapper
   * @param commit   whether to end the session's transaction afterwards
   * @return points total
   * @throws ServiceException
   * @throws ValidationException
   */
  public static Amount awardPoints(Session session, Contractor contr, Contractor doc, int partnerId,Struct pointsInfo, IdMapper mapper, boolean commit
                              ) throws ServiceException, ValidationException
  {
    // Running sum of every detail's PointsNumber. It is returned even when no contractor row is
    // found and the reserve is left untouched.
    Amount result = Amounts.ZERO;

    try
    {
      // Each detail yields one DokPunkty row, plus one ParPunkty row when there is a partner card.
      // An empty list writes no rows, but the reserve is still read and rewritten with zero added.
      StructList details = pointsInfo.getList("PointsDetails");
      for (int i=0; i<details.size(); i++)
      {
        Struct detail = (Struct)details.get(i);
        // A fresh parameter list is built for each detail, already holding the document id
        // converted through mapper, so values from the previous iteration never reach this insert.
        ArrayList args = QueryHelper.newParams("dDokId", doc, mapper);

        // -1 is stored as Typ when the detail has no RuleId.
        int typ = -1;
        Amount pCount = Amounts.valueOf(detail.getNumber("PointsNumber"));
        result = result.add(pCount);
        if (detail.has("RuleId"))
        {
          typ = mapper.toInt(detail.getId("RuleId"));
        }
        args.add(QueryHelper.param("dTyp", typ));
        // now() is called separately for each row, so the DokPunkty and ParPunkty timestamps of
        // one detail can differ slightly.
        args.add(QueryHelper.param("dKiedy", DateTimeFactory.now().getValue()));
        args.add(QueryHelper.param("dKwota", pCount));
        QueryHelper.execute(session,WORK_DOC_INSERT, args, "", false);
        // -1 means no card to credit. Any other value gets a second row with the same type and
        // amount.
        if (partnerId != -1)
        {
          ArrayList parPointsArgs = QueryHelper.newParams();
          parPointsArgs.add(QueryHelper.param("dParId", partnerId));
          parPointsArgs.add(QueryHelper.param("dTyp", typ));
          parPointsArgs.add(QueryHelper.param("dKiedy", DateTimeFactory.now().getValue()));
          parPointsArgs.add(QueryHelper.param("dKwota", pCount));
          QueryHelper.execute(session,PAR_POINTS_INSERT, parPointsArgs, "", false);
        }
      }
      // Read after all inserts in the same session. If no row matches, the inserts stand and the
      // total is still returned.
      Struct contractorData = QueryHelper.readRow(session,"select Rezerwa1 from Kontrahent where KontrId = :dKontrId",QueryHelper.newParams("dKontrId", contr, mapper), null, false);
      if(contractorData != null)
      {
        String rezerwa = contractorData.getString("Rezerwa1");
        // Example: Rezerwa1 "100" with details 10 and 5.5 gives result 15.5 and reserve 115.5.
        // fillDefaultPoints then replaces the "100" segment with 115.5 formatted with pattern
        // 0.0000.
        Amount reserve = parseDecimal(rezerwa);
        reserve = reserve.add(result);
        rezerwa = fillDefaultPoints(rezerwa, reserve);
        ArrayList  args = QueryHelper.newParams("dKontrId", contr, mapper);
        args.add(QueryHelper.param("dRezerwa1",rezerwa));
        QueryHelper.execute(session,CONTR_RESERVE_UPDATE,args, "", false);
      }
    }
    finally
    {
      // This sits in a finally block, so the transaction is ended both on normal completion and
      // when a query throws. With commit false the caller remains responsible for it.
      if (commit)
      {
        session.endTransaction();
      }
    }
    return result;
  }


  /**
   * Adds contractor points to point reserve.
   *
   * @param session  db session
   * @param contrId  contractor id
   * @param addAmount amount to add
   * @param commit   whether to end the session's transaction afterwards
   * @return new point reserve, or zero if the contractor was not found
   * @throws ServiceException
   */
  public static Amount addToReserve(Session session, int contrId, Amount addAmount, boolean commit
                                  ) throws ServiceException {
    // Stays zero when no row matches contrId. A real reserve that sums to zero returns the same
    // value, so zero alone does not prove the row was missing.
    Amount result = Amounts.ZERO;
    try {
      // The same read-modify-write as the end of awardPoints, but keyed by a raw int id with no
      // IdMapper conversion.
      Struct contractorData = QueryHelper.readRow(session,
          "select Rezerwa1 from Kontrahent where KontrId = :dKontrId",
          QueryHelper.newParams("dKontrId", contrId), null, false);
      if(contractorData != null) {
        String rezerwa = contractorData.getString("Rezerwa1");
        // Only the first parsable segment of Rezerwa1 counts as the reserve. For example, "40;x"
        // plus 2 gives 42, and the text becomes 42 in pattern 0.0000 followed by ";x".
        result = parseDecimal(rezerwa).add(addAmount);
        rezerwa = fillDefaultPoints(rezerwa, result);
        ArrayList  args = QueryHelper.newParams("dKontrId", contrId);
        args.add(QueryHelper.param("dRezerwa1", rezerwa));
        QueryHelper.execute(session, CONTR_RESERVE_UPDATE,args, "", false);
      }
    } finally {
      // As in awardPoints, the transaction is ended even when the read or update throws.
      if (commit) {
        session.endTransaction();
      }
    }
    return result;
  }

  /**
   * Reads active loyalty rules.
   * @param session db session
   * @param mapper  id mapper
   * @return an array of loyalty rules, empty if none found
   */
  public static Struct[] loadPointRules(Session session, IdMapper mapper) {
    // Returns active rules only. Deleted rules come from loadPointRulesByState with false.
    return loadPointRulesByState(session, mapper, true);
  }

  /**
   * Reads active or deleted loyalty rules.
   * @param session  db session
   * @param mapper   id mapper
   * @param isActive if true, active rules are read, otherwise deleted rules
   * @return an array of loyalty rules, empty if none found
   */
  public static Struct[] loadPointRulesByState(Session session, IdMapper mapper, boolean isActive) {
    // Active and deleted rules live in separate config groups. isActive chooses the group and is
    // later stamped onto every parsed rule.
    String query = ACTIVE_RULES_QUERY;
    if (!isActive) {
      query = DELETED_RULES_QUERY;
    }
    ResultCursor res = null;
    try {
      StringBuffer bufXml;
      ConfigRecord rec;

      // The cursor is closed in the finally block whatever happens below.
      res = QueryHelper.query(session, query, QueryHelper.newParams(), (RowHandler) null, true);
      // -1 marks that no record has been seen yet, so the first record is appended instead of
      // flushing an empty buffer.
      int oldId = -1;
      int ruleId;
      ArrayList buffer = new ArrayList();
      ArrayList recs = new ArrayList();
      Struct recData;

      //read and prepare records for sorting
      while (res.next()) {
        recData = res.getRow();
        rec = new ConfigRecord(recData);
        recs.add(rec);
      }
      //sort
      Collections.sort(recs, new RuleComparator());
      bufXml = new StringBuffer();
      //merge records into buffer
      for (int i=0; i<recs.size(); i++) {
        rec = (ConfigRecord) recs.get(i);
        // Throws for any name not shaped Rule_<n>_<m>. The catch below then fails the whole load
        // rather than skipping the row.
        ruleId = parseRuleId(rec.getName());
        // A change of rule id flushes the collected XML and starts a new buffer with this record's
        // value. For example, Rule_0_0, Rule_0_1 and Rule_1_0 give two strings: the first two
        // values joined, then the third alone.
        if (ruleId != oldId && oldId != -1) {
          buffer.add(bufXml.toString());
          bufXml = new StringBuffer(rec.getValue());
        }
        else {
          bufXml.append(rec.getValue());
        }
        oldId = ruleId;
      }
      // The last rule is never flushed inside the loop, so it is added here. With no rows the
      // buffer is empty, nothing is added and the method returns an empty array.
      if (bufXml.length() > 0) {
        buffer.add(bufXml.toString());
      }
      //parse
      DataStruct parsedRule;
      ArrayList rules = new ArrayList();
      for (int i=0; i<buffer.size(); i++) {
        // parseRule returns null for unknown code names or malformed XML, so such rules are
        // dropped without failing the load.
        parsedRule = parseRule(session, (String)buffer.get(i), mapper);
        if (parsedRule != null) {
          // Overrides any IsActive the parser set from the Active element, so the group the rule
          // was read from decides the flag.
          parsedRule.set("IsActive", Integer.valueOf(isActive ? 1 : 0));
          rules.add(parsedRule);
        }
      }
      // Copies the rules into a typed array, because the lists are raw.
      Struct[] result = new Struct[rules.size()];
      for (int i=0; i<rules.size(); i++) {
        result[i] = (Struct) rules.get(i);
      }
      return result;
    }
    catch (Exception e) {
      // sneakyThrow lets the checked exception leave a method that declares none.
      throw sneakyThrow(new Exception("Błąd podczas odczytu reguł punktowych", e));
    }
    finally {
      if (res != null) {
        res.close();
      }
    }
  }

  /**
   * Extracts logical rule identifier from configuration parameter name.
   *
   * @param paramName configuration parameter name
   * @return logical rule identifier
   * @throws Exception
   */
  private static int parseRuleId(String paramName) throws Exception {
    int result = -1;
    // Example: "Rule_12_3" splits into Rule, 12 and 3 and yields 12, and the chunk index 3 is
    // ignored. "Rule_12" and "Item_12_3" both throw. The prefix check ignores case.
    String[] parts = paramName.split("[_]");
    if (parts.length != 3 || !parts[0].equalsIgnoreCase("rule")) {
      throw new Exception();
    }
    try {
      result = Integer.parseInt(parts[1]);
    }
    catch (NumberFormatException e) {
      // A non-numeric middle part, as in "Rule_x_0", becomes a plain Exception, the same as a
      // badly shaped name.
      throw new Exception();
    }
    return result;
  }


  /**
   * Parses an XML to an internal native format.
   *
   * @param xml a xml containing a loyalty rule definition
   * @param mapper  id mapper
   * @return a native format
   */
  private static DataStruct parseRule(Session session, String xml, IdMapper mapper) {
    DataStruct result = null;
    XmlNode xmlDoc = new XmlNode();
    XmlNode node = new XmlNode();
    try {
      xmlDoc.parse(xml);
      // XML without RuleCodeName returns null, as does an unknown code name that matches no branch
      // below.
      if (!xmlDoc.findChild("RuleCodeName", node)) {
        return null;
      }
      String codeName = node.getText();
      // Code names are compared ignoring case and are the same constants the builders write. Only
      // the proportional parser gets the session, because it looks up assortment names.
      if (codeName.equalsIgnoreCase("LinearValue2Points")) {
        result = parseProportionalRule(session, xmlDoc, mapper);
      }
      else if (codeName.equalsIgnoreCase("ProductMix2Points")) {
        result = parseProductMixRule(xmlDoc, mapper);
      }
      else if (codeName.equalsIgnoreCase("ProductGroup2Points")) {
        result = parseProductGroupRule(xmlDoc, mapper);
      }
    }
    catch (Exception e) {
      // Every parse or validation failure is printed and swallowed. result is still null here,
      // because it is assigned only after a parser returns.
      e.printStackTrace();
    }
    return result;

  }

  /**
   * Reads LinearValue2Points XML into a ProportionalValue struct. Missing required elements throw,
   * optional ones are left out of the struct, and buildProportionalRuleXml writes the inverse.
   */
  private static DataStruct parseProportionalRule(Session session, XmlNode doc, IdMapper mapper)
      throws Exception
  {
    DataStruct result;
    Amount number;
    boolean isSet;
    XmlNode node = new XmlNode();
    result = new DataStruct();
    try {
      result.set("RuleType", "ProportionalValue");
      if (!doc.findChild("RuleName", node)) {
        throw new Exception("Brak pola RuleName");
      }
      result.set("RuleName", node.getText());
      if (!doc.findChild("RuleId", node)) {
        throw new Exception("Brak pola RuleId");
      }
      // The RuleId text must be a plain int, which mapper.fromInt turns into the struct's id form.
      // Non-numeric text throws NumberFormatException, which the catch below rewraps.
      result.set("RuleId", mapper.fromInt(Integer.parseInt(node.getText())));
      if (doc.findChild("CreateDate", node)) {
        result.set("CreateDate", node.getText());
      }
      if (doc.findChild("DeleteDate", node)) {
        result.set("DeleteDate", node.getText());
      }
      // Only "true" or "false", in any case, set IsActive, and other text leaves it unset.
      // loadPointRulesByState overwrites the flag afterwards in any case.
      if (doc.findChild("Active", node)) {
        if (node.getText().equalsIgnoreCase("true")) {
          result.set("IsActive", Integer.valueOf(1));
        }
        else if (node.getText().equalsIgnoreCase("false")) {
          result.set("IsActive", Integer.valueOf(0));
        }
      }
      //column MinimalValue
      if (!doc.findChild("IsMinValueDefined", node)) {
        throw new Exception("Brak pola IsMinValueDefined");
      }
      // The value element is read only when its flag is exactly "1". With "0" the 0.00 placeholder
      // written by the builder is ignored and MinimalValue stays absent; MaximalValue below works
      // the same way.
      if (node.getText().equalsIgnoreCase("1")) {
        if (!doc.findChild("MinReceiptValue", node)) {
          throw new Exception("Brak pola MinReceiptValue");
        }
        result.set("MinimalValue", Amounts.parse(node.getText()).toNumber());
      }
      //column MaximalValue
      if (!doc.findChild("IsMaxValueDefined", node)) {
        throw new Exception("Brak pola IsMaxValueDefined");
      }
      if (node.getText().equalsIgnoreCase("1")) {
        if (!doc.findChild("MaxReceiptValue", node)) {
          throw new Exception("Brak pola MaxReceiptValue");
        }
        result.set("MaximalValue", Amounts.parse(node.getText()).toNumber());
      }

      //column ValueForPoint
      if (!doc.findChild("PlnForPoint", node)) {
        throw new Exception("Brak pola PlnForPoint");
      }
      result.set("ValueForPoint", Amounts.parse(node.getText()).toNumber());
      //column Points
      number = Amounts.ONE;
      if (doc.findChild("Points", node)) {
        number = Amounts.parse(node.getText());
      }
      result.set("Points", number.toNumber());

      //column RoundingMode
      if (!doc.findChild("RoundupMethod", node)) {
        throw new Exception("Brak pola RoundupMethod");
      }
      // XML codes 0, 1 and 2 become struct values 1, 2 and 3, and anything else becomes 0.
      // buildProportionalRuleXml applies the inverse, so struct 0 is written as 3 and read back as
      // 0.
      int roundingMode = Integer.parseInt(node.getText());
      if (roundingMode == 0) {
        result.set("RoundingMode", Integer.valueOf(1));
      }
      else if (roundingMode == 1) {
        result.set("RoundingMode", Integer.valueOf(2));
      }
      else if (roundingMode == 2) {
        result.set("RoundingMode", Integer.valueOf(3));
      }
      else {
        result.set("RoundingMode", Integer.valueOf(0));
      }
      //column IsPackageValueExcluded
      isSet = false;
      // An absent element and any text other than "1" both mean false.
      if (doc.findChild("IsPackageValueExcluded", node)) {
        if (node.getText().equalsIgnoreCase("1")) {
          isSet = true;
        }
        else {
          isSet = false;
        }
      }
      result.set("IsPackageValueExcluded", Boolean.valueOf(isSet));
      //column PointsOffset
      isSet = false;
      if (doc.findChild("IsProgressiveCalculation", node)) {
        if (node.getText().equalsIgnoreCase("1")) {
          isSet = true;
        }
        else {
          isSet = false;
        }
      }
      // With progressive calculation, ConstNumPts is required and becomes PointsOffset. Otherwise
      // PointsOffset is absent, which the builder writes as flag 0.
      if (isSet) {
        if (!doc.findChild("ConstNumPts", node)) {
          throw new Exception("Brak pola ConstNumPts");
        }
        result.set("PointsOffset", Amounts.parse(node.getText()).toNumber());
      }
      //column ExcludedAsort TYPEDLIST(STRUCT)
      TypedStructList items = new TypedStructList(StructType.STRUCT);
      if (doc.findChild("ExcludedAsort", node)) {
        String list = node.getText();
        // Example: "7,12" gives two entries with ids 7 and 12. An empty string is skipped by the
        // length check, because splitting it yields one empty element that parseInt would reject.
        String[] arr = list.split("[,]");
        if (list.length() > 0) {
          for (int j=0; j<arr.length; j++) {
            DataStruct assort = new DataStruct();
            // A database lookup per id, used only to fill AsortNazwa. When load returns null the
            // entry is still added, with an empty name.
            Assortment ti = Assortment.load(session, Integer.parseInt(arr[j]), false);
            //native format
            assort.set("Param1", mapper.fromInt(Integer.parseInt(arr[j])));
            if (ti != null) {
              assort.set("AsortNazwa", ti.getName());
            }
            else {
              assort.set("AsortNazwa", "");
            }
            items.add(assort);
          }
        }
      }
      result.set("ExcludedAsort", items);
    }
    catch (Exception e) {
      // Rewraps any failure under its own message; parseRule catches it.
      throw new Exception(e.getMessage(), e);
    }
    return result;  
  }

  /**
   * Reads ProductMix2Points XML into a ProductMix struct: a header with optional start and end
   * dates and a points count, then an item list.
   */
  private static DataStruct parseProductMixRule(XmlNode doc, IdMapper mapper)
      throws Exception
  {
    DataStruct result;
    XmlNode node = new XmlNode();
    result = new DataStruct();
    try {
      result.set("RuleType", "ProductMix");
      if (!doc.findChild("RuleName", node)) {
        throw new Exception("Brak pola RuleName");
      }
      result.set("RuleName", node.getText());
      if (!doc.findChild("RuleId", node)) {
        throw new Exception("Brak pola RuleId");
      }
      result.set("RuleId", mapper.fromInt(Integer.parseInt(node.getText())));
      if (doc.findChild("CreateDate", node)) {
        result.set("CreateDate", node.getText());
      }
      if (doc.findChild("DeleteDate", node)) {
        result.set("DeleteDate", node.getText());
      }
      if (doc.findChild("Active", node)) {
        if (node.getText().equalsIgnoreCase("true")) {
          result.set("IsActive", Integer.valueOf(1));
        }
        else if (node.getText().equalsIgnoreCase("false")) {
          result.set("IsActive", Integer.valueOf(0));
        }
      }
      //column StartDate date
      if (!doc.findChild("IsStartDateDefined", node)) {
        throw new Exception("Brak pola IsStartDateDefined");
      }
      if (node.getText().equalsIgnoreCase("1")) {
        if (!doc.findChild("StartDate", node)) {
          throw new Exception("Brak pola StartDate");
        }
        // parseDate accepts either the dotted form that addCommonRuleFields writes or an
        // eight-digit compact form.
        result.set("StartDate", parseDate(node.getText()).toDate());
      }
      //column EndDate date
      if (!doc.findChild("IsStopDateDefined", node)) {
        throw new Exception("Brak pola IsStopDateDefined");
      }
      if (node.getText().equalsIgnoreCase("1")) {
        if (!doc.findChild("StopDate", node)) {
          throw new Exception("Brak pola StopDate");
        }
        result.set("EndDate", parseDate(node.getText()).toDate());
      }

      //column PointsNumber
      if (!doc.findChild("PointsForMix", node)) {
        throw new Exception("Brak pola PointsForMix");
      }
      result.set("PointsNumber", Amounts.parse(node.getText()).toNumber());
      //column ProductMix TYPEDLIST(STRUCT)
      TypedStructList items = new TypedStructList(StructType.STRUCT);

      // Items are read as Item_0, Item_1 and so on until the first missing index, so the numbering
      // must run unbroken from zero, as addItems writes it.
      for (int i=0; ;i++) {
        DataStruct item = new DataStruct();
        if (!doc.findChild("Item_" + i, node)) {
          break;
        }
        // Serializing the Item_i element and parsing it again gives a standalone document in which
        // the nested Item is looked up. An Item_i without an Item is skipped, but the loop goes
        // on.
        String xml = node.toXml();
        XmlNode itemXml = new XmlNode();
        itemXml.parse(xml);
        if (itemXml.findChild("Item", node)) {
          // A separate scratch node keeps the reads of Id, Quant and so on from overwriting node,
          // which holds the Item element.
          XmlNode scratch = new XmlNode();
          if (!node.findChild("Id", scratch)) {
            throw new Exception("Brak pola Id");
          }
          // Id and Quant are required. Name and Price are optional, and SellPrice stays absent
          // without a Price.
          item.set("ProductId", mapper.fromInt(Integer.parseInt(scratch.getText())));
          if (!node.findChild("Quant", scratch)) {
            throw new Exception("Brak pola Quant");
          }
          item.set("Quantity", Amounts.parse(scratch.getText()).toNumber());
          if (node.findChild("Name", scratch)) {
            item.set("Name", scratch.getText());
          }
          if (node.findChild("Price", scratch)) {
            item.set("SellPrice", Amounts.parse(scratch.getText()).toNumber());
          }
          items.add(item);
        }
      }
      result.set("ProductMix", items);
    }
    catch (Exception e) {
      throw new Exception(e.getMessage(), e);
    }
    return result;

  }

  /**
   * Same XML layout as ProductMix, with the header and item parsing moved into parseRuleHeader and
   * parseRuleItem. The list is stored under ProductGroup.
   */
  private static DataStruct parseProductGroupRule(XmlNode doc, IdMapper mapper)
      throws Exception
  {
    DataStruct result;
    XmlNode node;
    try {
      result = parseRuleHeader(doc, mapper);
      node = new XmlNode();
      
      //column ProductGroup TYPEDLIST(STRUCT)
      TypedStructList items = new TypedStructList(StructType.STRUCT);

      // Stops at the first missing Item_i index, just like the ProductMix loop.
      for (int i=0; ;i++) {
        if (!doc.findChild("Item_" + i, node)) {
          break;
        }
        String xml = node.toXml();
        XmlNode itemXml = new XmlNode();
        itemXml.parse(xml);
        if (itemXml.findChild("Item", node)) {
          items.add(parseRuleItem(mapper, node));
        }
      }
      result.set("ProductGroup", items);
    }
    catch (Exception e) {
      throw new Exception(e.getMessage(), e);
    }
    return result;

  }

  /**
   * Sets RuleType to ProductGroup, so it only suits group rules, even though its fields match the
   * ProductMix header.
   */
  private static DataStruct parseRuleHeader(XmlNode doc, IdMapper mapper)
      throws Exception
  {
    DataStruct result;
    XmlNode node = new XmlNode();
    result = new DataStruct();
    result.set("RuleType", "ProductGroup");
    if (!doc.findChild("RuleName", node)) {
      throw new Exception("Brak pola RuleName");
    }
    result.set("RuleName", node.getText());
    if (!doc.findChild("RuleId", node)) {
      throw new Exception("Brak pola RuleId");
    }
    result.set("RuleId", mapper.fromInt(Integer.parseInt(node.getText())));
    if (doc.findChild("CreateDate", node)) {
      result.set("CreateDate", node.getText());
    }
    if (doc.findChild("DeleteDate", node)) {
      result.set("DeleteDate", node.getText());
    }
    if (doc.findChild("Active", node)) {
      if (node.getText().equalsIgnoreCase("true")) {
        result.set("IsActive", Integer.valueOf(1));
      }
      else if (node.getText().equalsIgnoreCase("false")) {
        result.set("IsActive", Integer.valueOf(0));
      }
    }
    //column StartDate date
    if (!doc.findChild("IsStartDateDefined", node)) {
      throw new Exception("Brak pola IsStartDateDefined");
    }
    if (node.getText().equalsIgnoreCase("1")) {
      if (!doc.findChild("StartDate", node)) {
        throw new Exception("Brak pola StartDate");
      }
      result.set("StartDate", parseDate(node.getText()).toDate());
    }
    //column EndDate date
    if (!doc.findChild("IsStopDateDefined", node)) {
      throw new Exception("Brak pola IsStopDateDefined");
    }
    if (node.getText().equalsIgnoreCase("1")) {
      if (!doc.findChild("StopDate", node)) {
        throw new Exception("Brak pola StopDate");
      }
      result.set("EndDate", parseDate(node.getText()).toDate());
    }

    //column PointsNumber
    if (!doc.findChild("PointsForMix", node)) {
      throw new Exception("Brak pola PointsForMix");
    }
    result.set("PointsNumber", Amounts.parse(node.getText()).toNumber());
    return result;


  }

  /**
   * Converts one Item element. Id and Quant are required, while Name and Price are copied only
   * when present.
   */
  private static DataStruct parseRuleItem(IdMapper mapper, XmlNode itemNode)
    throws Exception
  {
    DataStruct item = new DataStruct();
    XmlNode scratch = new XmlNode();
    if (!itemNode.findChild("Id", scratch)) {
      throw new Exception("Brak pola Id");
    }
    item.set("ProductId", mapper.fromInt(Integer.parseInt(scratch.getText())));
    if (!itemNode.findChild("Quant", scratch)) {
      throw new Exception("Brak pola Quant");
    }
    item.set("Quantity", Amounts.parse(scratch.getText()).toNumber());
    if (itemNode.findChild("Name", scratch)) {
      item.set("Name", scratch.getText());
    }
    if (itemNode.findChild("Price", scratch)) {
      item.set("SellPrice", Amounts.parse(scratch.getText()).toNumber());
    }
    return item;
  }

  /**
   * Builds one Item element with Name, Id, Quant and Price children; parseRuleItem and
   * parseProductMixRule read it back.
   */
  private static XmlNode buildItemXml(IdMapper mapper, Struct rec)
      throws ValidationException
  {
    XmlNode result = new XmlNode();
    result.setName("Item");
    // The id is converted to its int form and then to decimal text.
    String productId = mapper.toInt(rec.getId("ProductId")) + "";
    String productName;
    if (rec.has("Name")) {
      productName = rec.getString("Name");
      addField(rec, result, "Name", productName);
    }
    else {
      // Without a Name, placeholder text followed by the product id is written, so every Item
      // carries a Name.
      productName = "Towar o id: " + productId;
      addField(rec, result, "Name", productName);
    }
    addField(rec, result, "Id", productId);
    addField(rec, result, "Quant", formatDecimalField(rec, "Quantity"));
    if (rec.has("SellPrice")) {
      addField(rec, result, "Price", formatDecimalField(rec, "SellPrice"));
    }
    else {
      // A missing SellPrice is written as 0.00, so reading it back yields a SellPrice of zero
      // rather than an absent one.
      addField(rec, result, "Price", "0.00");
    }
    return result;
  }

  private static String formatDecimalField(Struct row, String fieldName) {
    // Passes 2 to Amount.format. Every decimal the builders take from a struct goes through here.
    return Amounts.valueOf(row.getNumber(fieldName)).format(2);
  }

  /**
   * Builds a product group rule xml with items from <Item_0></Item_0> to <Item_N></Item_N>
   * @param mapper id mapper
   * @param row  rule record
   * @return xml
   * @throws ValidationException
   */
  private static XmlNode buildProductGroupRuleXml(IdMapper mapper, Struct row)
    throws ValidationException
  {
    // Writes ProductGroup2Points XML: the shared header, then the ProductGroup items.
    XmlNode result = new XmlNode();
    result.setName("RuleDefinition");
    addField(row, result, "RuleCodeName", "ProductGroup2Points");
    addCommonRuleFields(mapper, row, result);
    addItems(mapper, row.getList("ProductGroup"), result);
    return result;
  }

  /**
   *
   * @param rec rule record
   * @param mapper id mapper
   * @param prodMap product id remapping
   * @return the same rule with products remapped.
   * @throws ValidationException
   */
  public static Struct remapProducts(Struct rec, IdMapper mapper, ProductRemap prodMap)
      throws ValidationException
  {
    // ProportionalValue rules have no product list, so they pass through unchanged.
    if (rec.getString("RuleType").equalsIgnoreCase("ProportionalValue")) {
      return rec;
    }
    if (rec.getString("RuleType").equalsIgnoreCase("ProductMix")) {
      StructList items = rec.getList("ProductMix");
      Struct row;
      DataStruct item;
      for (int i=0; i<items.size(); i++) {
        row = (Struct) items.get(i);
        item = StructUtils.asDataStruct(row);
        int oldId, newId;
        oldId = mapper.toInt(item.getId("ProductId"));
        newId = prodMap.remap(oldId);
        // remap returns -1 for a product with no mapping, and that item keeps its old id.
        if (newId != -1) {
          //there is a mapping...
          item.set("ProductId", mapper.fromInt(newId));          
        }
      }
    }
    else {
      // Any RuleType other than ProportionalValue and ProductMix is treated as a ProductGroup
      // rule.
      StructList items = rec.getList("ProductGroup");
      Struct row;
      DataStruct item;
      for (int i=0; i<items.size(); i++) {
        row = (Struct) items.get(i);
        item = StructUtils.asDataStruct(row);
        int oldId, newId;
        oldId = mapper.toInt(item.getId("ProductId"));
        newId = prodMap.remap(oldId);
        if (newId != -1) {
          //there is a mapping...
          item.set("ProductId", mapper.fromInt(newId));
        }
      }
    }
    // Returns the same rec object it was given.
    return rec;
    
  }

  /**
   * Remaps excluded assortments, by id and then by name.
   * @param rec rule record
   * @param mapper id mapper
   * @param assortRemap assortment remapping
   * @return the same rule with excluded assortments remapped
   * @throws ValidationException
   */
  public static Struct remapExcludedAssortments(Struct rec, IdMapper mapper, AssortmentRemap assortRemap)
      throws ValidationException
  {
    // Only ProportionalValue rules have an ExcludedAsort list, so every other rule is returned as
    // is.
    if (!rec.getString("RuleType").equalsIgnoreCase("ProportionalValue")) {
      return rec;
    }
    StructList items = rec.getList("ExcludedAsort");
    Struct row;
    DataStruct item;
    for (int i=0; i<items.size(); i++) {
      row = (Struct) items.get(i);
      item = StructUtils.asDataStruct(row);
      int oldId, newId;
      oldId = mapper.toInt(item.getId("Param1"));
      String oldName = item.getString("AsortNazwa");
      // Tries the id first and falls back to the stored AsortNazwa only when the id lookup yields
      // -1. For example, an unmapped id 7 whose name matches an assortment now numbered 9 gets
      // Param1 set to 9. An entry unmatched both ways keeps its id.
      newId = assortRemap.remapById(oldId);
      if (newId==-1) {
        newId = assortRemap.remapByName(oldName);
      }
      if (newId != -1) {
        //there is a mapping...
        item.set("Param1", mapper.fromInt(newId));
      }
    }
    return rec;
  }

  /**
   * @param rulesCount total record count
   * @return special counter configuration record
   */
  public static ConfigRecord buildCounterRecord(int rulesCount) {
    ConfigRecord result = new ConfigRecord();

    result.setGroup("LPS_RulesCount");
    result.setName("Counter");
    // Example: 4 gives <SysLoyalCounter><RuleCount>4</RuleCount></SysLoyalCounter>, stored under
    // group LPS_RulesCount and name Counter.
    result.setValue("<SysLoyalCounter><RuleCount>" + Integer.toString(rulesCount) + "</RuleCount></SysLoyalCounter>");
    return result;
  }

  /**
   * Builds an XML structure based on rule struct and splits it into configuration records.
   *
   * @param struct  rule
   * @param order   rule order
   * @param mapper loyalty system specific IdMapper
   * @return list of records
   */
  public static ArrayList buildRuleRecords(Struct struct, int order, IdMapper mapper) {
    try {
      ConfigRecord rec;
      ArrayList xmlRecords = new ArrayList();
      XmlNode rootNode = null;
      XmlNode node = new XmlNode();
      // RuleType picks the builder. Anything other than ProportionalValue or ProductMix is built
      // as a product group rule.
      if (struct.getString("RuleType").equalsIgnoreCase("ProportionalValue")) {
        rootNode = buildProportionalRuleXml(mapper, struct);
      }
      else if (struct.getString("RuleType").equalsIgnoreCase("ProductMix")) {
        rootNode = buildProductMixRuleXml(mapper, struct);
      }
      else {
        rootNode = buildProductGroupRuleXml(mapper, struct);
      }
      // The dates are appended after the builder's fields, so they come last in the root element.
      if (struct.has("CreateDate")) {
        addField(struct, rootNode, "CreateDate", struct.getString("CreateDate"));
      }
      if (struct.has("DeleteDate")) {
        addField(struct, rootNode, "DeleteDate", struct.getString("DeleteDate"));
      }
      // IsActive equal to 1 sends the records to the active group and any other value to the _Del
      // group. These are the two groups loadPointRulesByState reads.
      boolean isActive = struct.getInteger("IsActive").intValue() == 1;

      String xml = rootNode.toXml();
      // split the xml into records of at most 255 characters
      int j = 0;
      while (xml.length() > 0) {
        if (xml.length() > 255) {
          rec = new ConfigRecord();
          if (isActive) {
            rec.setGroup("LPS_RulesConfiguration");
          }
          else {
            rec.setGroup("LPS_RulesConfiguration_Del");
          }
          rec.setName("Rule_" + Integer.toString(order) + "_" + Integer.toString(j));
          rec.setValue(xml.substring(0, 255));
          xmlRecords.add(rec);
          xml = xml.substring(255);
        }
        else {
          rec = new ConfigRecord();
          if (isActive) {
            rec.setGroup("LPS_RulesConfiguration");
          }
          else {
            rec.setGroup("LPS_RulesConfiguration_Del");
          }
          rec.setName("Rule_" + Integer.toString(order) + "_" + Integer.toString(j));
          rec.setValue(xml);
          xmlRecords.add(rec);
          // Emptying xml ends the loop after the last, shorter chunk.
          xml = "";
        }
        j++;
      }
      return xmlRecords;
    }
    catch (Throwable e) {
      // Every failure, including runtime errors, is wrapped in an Exception and thrown unchecked
      // through sneakyThrow.
      throw sneakyThrow(new Exception(e.getMessage(), e));
    }

  }

  /**
   * Writes LinearValue2Points XML from a ProportionalValue struct, using the element names and
   * codes parseProportionalRule expects.
   */
  private static XmlNode buildProportionalRuleXml(IdMapper mapper, Struct struct)
      throws ValidationException
  {
    XmlNode result;
    result = new XmlNode();
    result.setName("RuleDefinition");
    addField(struct, result, "RuleCodeName", "LinearValue2Points");
    addField(struct, result, "RuleName", struct.getString("RuleName"));
    addField(struct, result, "RuleId", "" + mapper.toInt(struct.getId("RuleId")));
    addExclusivePriority(struct, result);
    addField(struct, result, "PlnForPoint", formatDecimalField(struct,"ValueForPoint"));
    addField(struct, result, "Points", formatDecimalField(struct, "Points"));
    // An absent optional value still gets its element, with flag 0 and a 0.00 placeholder that the
    // reader ignores.
    if (struct.has("MinimalValue")) {
      addField(struct, result, "IsMinValueDefined", "1");
      addField(struct, result, "MinReceiptValue", formatDecimalField(struct,"MinimalValue"));
    }
    else {
      addField(struct, result, "IsMinValueDefined", "0");
      addField(struct, result, "MinReceiptValue", "0.00");
    }
    if (struct.has("MaximalValue")) {
      addField(struct, result, "IsMaxValueDefined", "1");
      addField(struct, result, "MaxReceiptValue", formatDecimalField(struct,"MaximalValue"));
    }
    else {
      addField(struct, result, "IsMaxValueDefined", "0");
      addField(struct, result, "MaxReceiptValue", "0.00");
    }
    Integer roundingMode = struct.getInteger("RoundingMode");
    // Struct 0, 1, 2 and 3 become 3, 0, 1 and 2, the inverse of the parser's mapping. Any other
    // value writes no RoundupMethod, which parseProportionalRule requires, so such a rule would
    // not load back.
    if (roundingMode.intValue() == 0) {
      addField(struct, result, "RoundupMethod", "3");
    }
    else if (roundingMode.intValue() == 1) {
      addField(struct, result, "RoundupMethod", "0");
    }
    else if (roundingMode.intValue() == 2) {
      addField(struct, result, "RoundupMethod", "1");
    }
    else if (roundingMode.intValue() == 3) {
      addField(struct, result, "RoundupMethod", "2");
    }
    // IsMinPtsDefined and MinPts mirror PointsOffset, but parseProportionalRule does not read
    // them.
    if (struct.has("PointsOffset")) {
      addField(struct, result, "IsMinPtsDefined", "1");
      addField(struct, result, "MinPts", formatDecimalField(struct, "PointsOffset"));
    }
    else {
      addField(struct, result, "IsMinPtsDefined", "0");
      addField(struct, result, "MinPts", "0.00");
    }
    // The maximum points limit is always written as undefined.
    addField(struct, result, "IsMaxPtsDefined", "0");
    addField(struct, result, "MaxPts", "0");
    addField(struct, result, "IsPackageValueExcluded", "" + (struct.getBoolean("IsPackageValueExcluded").booleanValue() ? 1 : 0));
    // parseProportionalRule reads the offset back from ConstNumPts.
    addField(struct, result, "IsProgressiveCalculation", struct.has("PointsOffset") ? "1" : "0");
    addField(struct, result, "ConstNumPts", struct.has("PointsOffset") ? formatDecimalField(struct, "PointsOffset") : "0");
    addActiveFlag(struct, result);
    // IsPointsForMotherCard is always 0, and nothing in this class reads it back.
    addField(struct, result, "IsPointsForMotherCard", "0");
    StructList items = struct.getList("ExcludedAsort");
    String assorts = "";
    int id;
    // Example: entries whose Param1 ids are 7 and 12 give "7,12". An empty list gives an empty
    // element, which the reader skips.
    for (int i=0; i<items.size(); i++) {
      id = mapper.toInt(((Struct)items.get(i)).getId("Param1"));
      if (assorts.length() > 0) {
        assorts += ",";
      }
      assorts += Integer.toString(id);
    }
    addField(struct, result, "ExcludedAsort", assorts);
    return result;
  }

  /**
   * Converts IsActive column to string format.
   * @param rec rule record
   * @param rootNode xml node
   */
  private static void addActiveFlag(Struct rec, XmlNode rootNode) {
    //column IsActive
    addField(rec, rootNode, "Active", (rec.getInteger("IsActive").intValue() == 1) ? "true" : "false");
  }

  /**
   * Wraps each item as Item_i around an Item element, with i counting from 0. The parser loops
   * need this unbroken numbering because they stop at the first missing index.
   */
  private static void addItems(IdMapper mapper, StructList items, XmlNode toRootNode) throws ValidationException {
    for (int i=0; i<items.size(); i++) {
      XmlNode itemXml = buildItemXml(mapper, (Struct)items.get(i));
      XmlNode itemXmlTag = new XmlNode();
      itemXmlTag.setName("Item_" + i);
      itemXmlTag.addChild(itemXml);
      //added to parent node
      toRootNode.addChild(itemXmlTag);
    }

  }

  /**
   * Writes ProductMix2Points XML: the shared header, then the ProductMix items.
   */
  private static XmlNode buildProductMixRuleXml(IdMapper mapper, Struct struct)
      throws ValidationException
  {
    XmlNode result;
    result = new XmlNode();
    result.setName("RuleDefinition");
    addField(struct, result, "RuleCodeName", "ProductMix2Points");
    addCommonRuleFields(mapper, struct, result);
    StructList items = struct.getList("ProductMix");
    addItems(mapper, items, result);
    return result;
  }

  /**
   * Writes the header shared by ProductMix and ProductGroup XML. parseProductMixRule and
   * parseRuleHeader read back the same elements.
   */
  private static void addCommonRuleFields(IdMapper mapper, Struct struct,
                                          XmlNode to)
      throws ValidationException
  {
    addField(struct, to, "RuleName", struct.getString("RuleName"));
    addField(struct, to, "RuleId", "" + mapper.toInt(struct.getId("RuleId")));
    addExclusivePriority(struct, to);

    addField(struct, to, "PointsForMix", formatDecimalField(struct, "PointsNumber"));
    if (struct.has("StartDate")) {
      addField(struct, to, "IsStartDateDefined", "1");
      // Dates are written as dd.MM.yyyy, the dotted form that parseDate splits into day, month and
      // year.
      addField(struct, to, "StartDate", DateTimeFactory.from(struct.getDate("StartDate")).format("dd.MM.yyyy"));
    }
    else {
      // An absent date writes flag 0 and empty text. Readers parse the date only when the flag is
      // "1", so the empty text is never parsed.
      addField(struct, to, "IsStartDateDefined", "0");
      addField(struct, to, "StartDate", "");
    }
    if (struct.has("EndDate")) {
      addField(struct, to, "IsStopDateDefined", "1");
      addField(struct, to, "StopDate", DateTimeFactory.from(struct.getDate("EndDate")).format("dd.MM.yyyy"));
    }
    else {
      addField(struct, to, "IsStopDateDefined", "0");
      addField(struct, to, "StopDate", "");
    }
    addActiveFlag(struct, to);
    addField(struct, to, "IsPointsForMotherCard", "0");
  }

  /**
   * Exclusive and Priority are always written as 0, and no parser here reads them.
   */
  private static void addExclusivePriority(Struct struct, XmlNode rootNode) {
    //Exclusive & Priority
    addField(struct, rootNode, "Exclusive", "0");
    addField(struct, rootNode, "Priority", "0");
  }

  /**
   * Adds a new xml node to destination root node.
   * @param rec rule record
   * @param rootNode  root node
   * @param fieldName field name
   * @param value     field value
   */
  private static void addField(Struct rec, XmlNode rootNode, String fieldName, String value) {
    XmlNode node;
    // Each call creates a new element holding value as its text and adds it under rootNode.
    node = new XmlNode();
    node.setName(fieldName);
    node.setText(value);
    rootNode.addChild(node);
  }

  /**
   * Parses a date given as "dd.MM.yyyy" or "yyyyMMdd".
   * @param val date text
   * @return parsed date
   */
  private static DateTimeValue parseDate(String val) {
    String[] parts;
    // Exactly three dot-separated parts are read as day, month, year. Any other string is read as
    // fixed-width yyyyMMdd, so it needs at least 8 characters or substring throws.
    parts = val.split("[.]");
    if (parts.length == 3) {
      int day = Integer.parseInt(parts[0]);
      int month = Integer.parseInt(parts[1]);
      int year = Integer.parseInt(parts[2]);

      return DateTimeFactory.of(year, month, day);
    }
    parts = new String[3];
    parts[0] = val.substring(0, 4);
    parts[1] = val.substring(4, 6);
    parts[2] = val.substring(6, 8);
    return DateTimeFactory.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
  }

  public static Amount parseDecimal(String value) {
    // Returns the first non-empty segment that Amounts.parse accepts, or zero. For example,
    // ";12.5;3" skips the empty segment, returns 12.5 and ignores 3, and an empty string gives
    // zero. Only NumberFormatException is caught, so any other exception propagates.
    Amount result = Amounts.ZERO;
    String[] arr;

    arr = value.split("[;]");
    for (int i=0; i<arr.length; i++) {
      if (arr[i].length() > 0) {
        try {
          result = Amounts.parse(arr[i]);
          break;
        }
        catch (NumberFormatException e) {
          //ignore...
        }
      }
    }

    return result;
  }

  public static String fillDefaultPoints(String value, Amount data) {
    String[] arr;
    String result;
    boolean foundEmpty;

    foundEmpty = false;
    // split drops trailing empty segments, so "x;" behaves like "x". An empty value splits into
    // one empty element, which is replaced, so the result is just data formatted.
    arr = value.split("[;]");
    for (int i=0; i<arr.length; i++) {
      // The first segment that is empty or parsable is replaced and the rest are kept. For
      // example, "7;x" with data 9 becomes 9 in pattern 0.0000 followed by ";x".
      if (arr[i].length() == 0) {
        foundEmpty = true;
        arr[i] = data.format("0.0000");
        break;
      }
      else {
        try {
          Amounts.parse(arr[i]);
          arr[i] = data.format("0.0000");
          foundEmpty = true;
          break;
        }
        catch (NumberFormatException e) {
          //ignore...
        }
      }
    }
    // No segment was empty or parsable, so data is appended as a new last segment, e.g. "x"
    // becomes "x;" followed by the formatted data.
    if (!foundEmpty) {
      String[] arr2 = new String[arr.length + 1];
      for (int i=0; i<arr.length; i++) {
        arr2[i] = arr[i];
      }
      arr2[arr.length] = data.format("0.0000");
      arr = arr2;
    }
    // Rejoins the segments with semicolons and no trailing separator.
    result = "";
    for (int i=0; i<arr.length; i++) {
      if (i > 0) {
        result += ";";
      }
      result += arr[i];
    }

    return result;
  }

  /**
   * Throws the given exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at runtime, so the Throwable propagates unchanged. The
    // RuntimeException return type only lets callers write throw sneakyThrow(...) so their flow
    // visibly ends there.
    throw (T) thrown;
  }

}
