/*
 * Connects to an in-memory H2 database in SQL Server mode whose schema comes from schema.sql,
 * unless the first argument gives another JDBC URL. DB_CLOSE_DELAY=-1 keeps that database alive
 * while the example opens and closes several Session objects on it. Register and cashier rows are
 * inserted and committed first. Receipt and deposit records built here as RecordBuilder maps are
 * then fed to CashRegisterImport, and the Paragon journal is read back through a ResultCursor.
 */
package unnamed;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;

/**
 * Imports one day of a register: two receipts and a deposit, then prints the sales document's
 * totals and the register journal read back from the database.
 */
public class SalesImportExample {

  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0]
        : "jdbc:h2:mem:sales;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    Session session = new Session(DriverManager.getConnection(url));
    addRegisterAndCashier(session, 1, 2, 42, 7);
    // Commits, so the register and cashier rows are visible on the other connections opened below.
    session.endTransaction();

    Date day = new Date();
    // The import gets its own session, separate from the one the receipts are passed with.
    CashRegisterImport sales = new CashRegisterImport(ImportLevel.All, DateTimeFactory.fromDate(day), true, 1, false,
        new ImportLog("sales"), new Session(DriverManager.getConnection(url)), "Stanowisko 1");

    session = new Session(DriverManager.getConnection(url));
    // bread 2 x 3.00 and milk 1 x 2.50 with 8% VAT, paid in cash by a customer with a card
    RecordBuilder first = receipt(1, day, list(line(101, 2, "3.00", "6.00", 8), line(102, 1, "2.50", "2.50", 8)),
        list(payments(form(0, "10.00", "1.50"))));
    // Only the first receipt carries a customer number.
    first.put("cccustomernumber", "000123");
    // closeSession false keeps this session open for the next two calls. finishDocument passes
    // true and closes it at the end.
    sales.addProductsToDocument(first, session, false);
    // butter 1 x 7.99 with 23% VAT, 5.00 by card and the rest in cash
    sales.addProductsToDocument(receipt(2, day, list(line(103, 1, "7.99", "7.99", 23)),
        list(payments(form(1, "5.00", "0"), form(0, "2.99", "0")))), session, false);
    // A deposit of 100.00 in cash.
    sales.addDeposit(deposit(3, day, "100.00"), session, false);
    sales.finishDocument(session, true);

    System.out.println("Net total: " + sales.getTotalAmount() + ", to pay: " + sales.getPaymentAmount());
    // A new session is needed because finishDocument closed the previous one. Passing true to
    // query ties this session's closing to the cursor's close.
    session = new Session(DriverManager.getConnection(url));
    ResultCursor entries = QueryHelper.query(session,
        "select Typ, NrDok, KluczKlienta, Kasjer, Gotowka, Karta, Kwota from Paragon order by ParId",
        QueryHelper.newParams(), (RowHandler) null, true);
    while (entries.next()) {
      DataRecord e = entries.getRow();
      String customer = e.getString("KluczKlienta");
      // Kwota is set only on deposits, withdrawals and bill payments
      BigDecimal amount = e.getDecimal("Kwota");
      // The customer part is left out when KluczKlienta is null or empty, and the amount part when
      // Kwota is null.
      System.out.println("Entry type " + e.getInteger("Typ") + " " + e.getString("NrDok")
          + (customer == null || customer.isEmpty() ? "" : " customer " + customer)
          + " cashier " + e.getString("Kasjer") + " cash " + e.getDecimal("Gotowka") + " card " + e.getDecimal("Karta")
          + (amount == null ? "" : " amount " + amount));
    }
    // Closes the statement and, because query was given true, the session as well.
    entries.close();
  }

  /**
   * Named parameters may repeat, so KasaId and Numer both get registerId, and Stanowisko and Nazwa
   * both get "Kasa <id>". The example passes operatorId 42, the same value that record puts in
   * OperatorExtId.
   */
  static void addRegisterAndCashier(Session session, int registerId, int warehouseId, int operatorId, int cashierNo) {
    ArrayList params = QueryHelper.newParams("kasaId", registerId);
    params.add(QueryHelper.param("magId", Integer.valueOf(warehouseId)));
    params.add(QueryHelper.param("nazwa", "Kasa " + registerId));
    QueryHelper.execute(session, "insert into Kasa (KasaId, Numer, MagId, Stanowisko, Nazwa) "
        + "values (:kasaId, :kasaId, :magId, :nazwa, :nazwa)", params, "", false);
    params = QueryHelper.newParams("uzId", operatorId);
    params.add(QueryHelper.param("nrKasjera", Integer.valueOf(cashierNo)));
    QueryHelper.execute(session, "insert into Kasjer (UzId, NrKasjera) values (:uzId, :nrKasjera)", params, "", false);
  }

  /** A receipt of cashier 42 in shift "1/5", its totals computed from its lines. */
  static RecordBuilder receipt(int number, Date time, RecordList items, RecordList currencyInfo) {
    // Gross is the sum of TotalBrutto. Net is computed per line by VatCalculator, and VAT is gross
    // minus net, so TotalNetto plus TotalVat always equals TotalToPay.
    BigDecimal gross = BigDecimal.ZERO;
    BigDecimal net = BigDecimal.ZERO;
    for (int i = 0; i < items.size(); i++) {
      DataRecord item = (DataRecord) items.get(i);
      gross = gross.add(item.getDecimal("TotalBrutto"));
      net = net.add(VatCalculator.apply(VatRateType.ssvRate, item.getDecimal("VatRateValue"), item.getDecimal("TotalBrutto")));
    }
    // The remaining lists are empty and the other totals are zero.
    return record(number, time).put("DocItems", items).put("DeletedDocItems", new RecordList())
        .put("CurrencyInfo", currencyInfo).put("BillInfo", new RecordList())
        .put("TotalNetto", net).put("TotalVat", gross.subtract(net)).put("TotalToPay", gross).put("TotalBill", BigDecimal.ZERO)
        .put("totalDiscount", BigDecimal.ZERO).put("DepositSold", BigDecimal.ZERO).put("DepositReturned", BigDecimal.ZERO)
        .put("SprzedazOpakCenaMag", BigDecimal.ZERO).put("ZwrotOpakCenaMag", BigDecimal.ZERO);
  }

  static RecordBuilder deposit(int number, Date time, String cash) {
    // A deposit record has no lines, only CurrencyInfo holding one cash payment form for the
    // amount.
    return record(number, time).put("CurrencyInfo", list(payments(form(0, cash, "0"))));
  }

  private static RecordBuilder record(int number, Date time) {
    // SystemNumber, fiscalNumber, posid and systemnumber all take the receipt number, while
    // localposid is always 1.
    return new RecordBuilder().put("DateTime", time).put("OperatorExtId", "42").put("shiftid", "1/5")
        .put("SystemNumber", Integer.valueOf(number)).put("fiscalNumber", Integer.valueOf(number))
        .put("posid", Integer.valueOf(number)).put("localposid", Integer.valueOf(1)).put("systemnumber", Integer.valueOf(number));
  }

  static RecordBuilder line(int productId, int quantity, String basePrice, String totalBrutto, int vatRate) {
    // ProductExtId is the product id as text, for example "101". receiptitemid reuses the product
    // id, so lines within one receipt get distinct ids only because their products differ.
    return new RecordBuilder().put("ProductExtId", "" + productId).put("ProductType", Integer.valueOf(1))
        .put("Quantity", BigDecimal.valueOf(quantity)).put("BasePrice", new BigDecimal(basePrice))
        .put("TotalBrutto", new BigDecimal(totalBrutto)).put("TotalDiscount", BigDecimal.ZERO)
        .put("VatRateValue", BigDecimal.valueOf(vatRate)).put("VatRateTaxFree", Boolean.FALSE)
        .put("IsReturn", Boolean.FALSE).put("receiptitemid", Integer.valueOf(productId));
  }

  /** Payments in the register's own currency. */
  static RecordBuilder payments(RecordBuilder... forms) {
    // One currency, CurrencyExtId "1", flagged as the default.
    return new RecordBuilder().put("CurrencyExtId", "1").put("IsDefault", Boolean.TRUE).put("PaymentForms", list(forms));
  }

  /** A form of payment: 0 cash, 1 card, 3 voucher, 4 credit, 5 other, 6 bank. */
  static RecordBuilder form(int type, String value, String change) {
    return new RecordBuilder().put("paymentformtype", Integer.valueOf(type)).put("Value", new BigDecimal(value))
        .put("Change", new BigDecimal(change));
  }

  static RecordList list(DataRecord... records) {
    // Records are added in argument order.
    RecordList list = new RecordList();
    for (DataRecord record : records) {
      list.add(record);
    }
    return list;
  }
}
