/*
 * Converts a receipt record into a DocumentEntry for the receipt table and saves it.
 * saveReceiptDocument calls buildReceiptDocument, which fills payments, item lines, header fields,
 * the cashier label and the customer key. saveReceiptDocument then sets the formatted receipt
 * number and saves through the session. A receipt without a customer key produces no entry:
 * building returns null and saving returns -1 without writing. The number formatters pad with
 * zeros to fixed widths.
 */
package unnamed;

import java.math.BigInteger;

public class ReceiptTableWriter
{
  /**
   * Returns the saved entry's id, or -1 when there is no customer key. Any exception from
   * building, formatting or saving is wrapped in a DatabaseException.
   */
  public static int saveReceiptDocument(DataRecord doc, int posId, int documentNo, int receiptNumber, Session session, String posName)
    throws DatabaseException
  {
    try {
      DocumentEntry entry = buildReceiptDocument(doc, posId, documentNo, session, posName);
      if (entry == null) {
        return -1;
      }
      // receiptNumber is passed as formatReceiptNumber's documentNo, so it ends up in the P2 part.
      entry.setReceiptNumber(formatReceiptNumber(doc, receiptNumber));
      entry.save(session, false);
      return entry.getId();
    }
    catch (Exception ex) {
       throw new DatabaseException("Zapis dokumentu do tablicy paragon", ex);
    }
  }
  
  public static DocumentEntry buildReceiptDocument(DataRecord doc, int posId, int documentNo, Session session, String posName)
    throws DatabaseException
  {
    try {
        String customerKey = getCustomerKey(doc);
        
        
      // This check runs before any other work, so a receipt with neither a card customer number
      // nor a customer id never reaches payments or items.
      if (customerKey.length() == 0) return null;
      
      
      ItemsBuffer itemsBuffer = new ItemsBuffer(doc, true);      
      DocumentEntry entry = new DocumentEntry(posName);
      addPayments(doc.getList("CurrencyInfo"), entry);
      
      addDocItems(doc.getList("DocItems"), entry, itemsBuffer);
      
      entry.setPosId(posId);
      entry.setSystemNumber(documentNo);
      entry.setCustomerKey(customerKey);
      
      entry.setDate(DateTimeFactory.parse(doc.getDate("DateTime")));
      entry.setOperator(getCashierLabel(doc.getString("OperatorExtId"), session));
      entry.setTotalDiscount(doc.getDecimal("totalDiscount"));
      entry.setTotalToPay(doc.getDecimal("totalToPay"));
      entry.setDepositSold(doc.getDecimal("DepositSold"));
      entry.setDepositReturned(doc.getDecimal("DepositReturned"));
      // GTU codes are set only when the field exists, is not null and is not empty.
      if (doc.has("GrupyGTU") && doc.getObject("GrupyGTU")!=null)
          if (doc.getString("GrupyGTU").length()>0)
                entry.setGtuCodes(doc.getString("GrupyGTU")); 

      return entry;
    }
    catch (DataException ex) {
        throw new DatabaseException("Zapis dokumentu do tablicy paragon", ex);
    }
  }
  
  /**
   * Records are handled in list order. The buffer is selected at the same index before its
   * adjusted net and gross are read, so both must line up by index.
   */
  public static void addDocItems(RecordList tabela, DocumentEntry entry, ItemsBuffer itemsBuffer)
    throws DataException
  {
      for (int i = 0; i < tabela.size(); ++i) {       
          DataRecord r = (DataRecord)tabela.get(i);
          
          itemsBuffer.select(i);
          
          int towId = Amounts.of(r.getString("ProductExtId")).toInt();
          int productType = new ProductType(r.getInt("ProductType").intValue()).toCode();
          Amount quantity = Amounts.of(r.getDecimal("Quantity"));
          // The code is the rate times 100 as an int. The tax-free flag overrides it with -1.
          int vatCode = Amounts.of(r.getDecimal("VatRateValue")).times(Amounts.HUNDRED).toInt();
          if (r.getBool("VatRateTaxFree")) vatCode = -1;
          boolean isReturn=r.getBool("IsReturn");
          
          Amount net=itemsBuffer.adjustNet(quantity, Amounts.of(r.getDecimal("BasePrice")));
          Amount gross=itemsBuffer.adjustGross(quantity);     
          
          // A zero adjusted value falls back to the record's TotalDiscount for net and TotalBrutto
          // for gross.
          if (net.isZero()) net= Amounts.of(r.getDecimal("TotalDiscount"));
          if (gross.isZero()) gross= Amounts.of(r.getDecimal("TotalBrutto"));
          
          // Product type 2 gives kind 3. Type 1 gives kind 2 for a return, with quantity and gross
          // negated, and kind 1 otherwise. Any other type keeps 0.
          int kind=0;
          if (productType==2) kind=3;
          else
          if (productType==1 && isReturn) 
          { kind=2;
          quantity=quantity.negate(); gross=gross.negate();}
          else 
          if (productType==1 && !isReturn) kind=1;
          ReceiptItem item = new ReceiptItem();
          item.setKind(kind);
          item.setProductId(towId);
          item.setVatCode(vatCode);
          item.setQuantity(quantity);
          item.setNetValue(net);
          item.setGrossValue(gross);
          item.setReceiptItemId(r.getInt("receiptitemid"));
          //dodawanie PcLoyaltyInfo
          if (r.has("PcLoyaltyInfo") && r.getList("PcLoyaltyInfo").size()>0) 
          {
              RecordList loyaltyRecords = r.getList("PcLoyaltyInfo");
              for(int m=0;m<loyaltyRecords.size();m++)
              {
                DataRecord loyaltyRecord = (DataRecord)loyaltyRecords.get(m);
                String externalRuleId = FieldReader.readString(loyaltyRecord, "ExternalRuleId");
                // Rules whose external id starts with P are skipped. The rest must parse as an
                // int. Otherwise NumberFormatException passes through buildReceiptDocument, which
                // catches only DataException, and saveReceiptDocument wraps it.
                if (!externalRuleId.startsWith("P"))
                {
                    LoyaltyRuleInfo loyaltyInfo = new LoyaltyRuleInfo();
                    loyaltyInfo.setRuleId(Integer.valueOf(Integer.parseInt(externalRuleId)));
                    loyaltyInfo.setLabel(FieldReader.readString(loyaltyRecord, "Str1"));
                    loyaltyInfo.setType(FieldReader.readInt(loyaltyRecord, "Type"));
                    loyaltyInfo.setNumber(Amounts.of(FieldReader.readAmount(loyaltyRecord, "Number1")));
                    item.addLoyaltyInfo(loyaltyInfo);
                }
              }
              
              
          }
          
          entry.addItem(item);

      }
  }

  /**
   * Returns the sum of all recorded payments, each net of change, e.g. Value 100 and Change 20 add
   * 80. Non-default currencies become currency payments with their rate and both amounts.
   * Default-currency forms are routed by type: 0 to cash, 1 or 2 to card, 3 to voucher, 4 to
   * credit, 5 to other and 6 to bank. Any other type is neither recorded nor summed.
   */
  public static Amount addPayments(RecordList payments, DocumentEntry entry) throws DataException 
  {
      Amount totalPaid = Amounts.ZERO; 
      for (int i = 0; i < payments.size(); ++i ) {
          DataRecord payment = (DataRecord)payments.get(i);
          String currencyExtId = payment.getString("CurrencyExtId");
          if (!payment.getBool("IsDefault")) {
              int waluta=Amounts.of(currencyExtId).toInt();
              Amount kurs=Amounts.of(payment.getDecimal("CurrencyRate"));
              Amount total=Amounts.of(payment.getDecimal("Total")).minus(Amounts.of(payment.getDecimal("Change")));
              Amount totalInCurrency=Amounts.of(payment.getDecimal("TotalInCurrency")).minus(Amounts.of(payment.getDecimal("ChangeInCurrency")));
              entry.addCurrencyPayment(waluta, kurs, totalInCurrency, total);
              entry.addTotalPaid(total);
              totalPaid = totalPaid.plus(total);
          } else {
              RecordList formsOfPayment = payment.getList("PaymentForms");
              for (int j = 0; j < formsOfPayment.size(); ++j) {
                  DataRecord formOfPayment = (DataRecord)formsOfPayment.get(j);
                  int paymentType = formOfPayment.getInt("paymentformtype");
                  Amount value = Amounts.of(formOfPayment.getDecimal("Value")).minus(Amounts.of(formOfPayment.getDecimal("Change")));
                  if (paymentType == 0) { 
                    entry.addCash(value);
                    totalPaid = totalPaid.plus(value);
                  }
                  else if (paymentType == 1 || paymentType == 2) {
                     entry.addCard(value);
                     totalPaid = totalPaid.plus(value);
                  }
                  else if (paymentType == 3) { 
                    entry.addVoucher(value);
                    totalPaid = totalPaid.plus(value);
                  }
                  else if (paymentType == 4) {
                      entry.addCredit(value); 
                      totalPaid = totalPaid.plus(value);
                  }
                  else if (paymentType == 5) {
                    entry.addOther(value);
                    totalPaid = totalPaid.plus(value);
                  }
                  else if (paymentType == 6) {
                    entry.addBank(value);
                    totalPaid = totalPaid.plus(value);
                  }
              }
          }
      }
    return totalPaid;
  }
  
  public static String getCashierLabel(String operatorExtId, Session session) 
    throws DatabaseException
  {
        String result = "";
        try
        {
          // Returns "" when no cashier record exists. For example, cashier number 7 and operator
          // id 42 give "N:007 I:000000042".
          int id = Amounts.of(operatorExtId).toInt();
          DataRecord cashierRec = CashierRepository.find(id, session, false);
          if (cashierRec != null) {
            String nrKasjera = padLeft("" + cashierRec.getInt("NrKasjera"), "0", 3);
            String operator = padLeft("" + id, "0", 9);
            result = "N:" + nrKasjera + " I:" + operator;
          }
        } catch (NumberFormatException e) {
            throw new DatabaseException(e.getMessage(),e);
        } catch (DatabaseException e) {
            throw e;
        } catch (DataException e) {
            throw new DatabaseException(e.getMessage(),e);
        }
        return result;
  }
  
  public static String formatReceiptNumber(DataRecord doc, int documentNo)
  {
    // For example, posid 3, SystemNumber 15 and documentNo 200 give "Z:0003 P:000000000015
    // P2:000000000200".
    int posId = doc.getInt("posid").intValue();
    int systemNumber = doc.getInt("SystemNumber").intValue();
    return formatDocumentNumber(posId, systemNumber, documentNo);
  }
  public static String formatDocumentNumber(int posId, int systemNumber, int documentNo)
  {
    return 
    "Z:" + padLeft("" + posId, "0", 4) + 
    " P:" + padLeft("" + systemNumber, "0", 12) +
    " P2:" + padLeft("" + documentNo, "0", 12);    
  }
  
  /**
   * The card customer number wins, with leading zeros stripped, e.g. "00123" becomes "123".
   * Non-numeric values are kept as they are. Without it the customer id is the key.
   */
  public static String getCustomerKey(DataRecord rec)
  {
      String customerId = "";
      if (rec.has("CustomerExtId")) customerId= nullToEmpty(rec.getString("CustomerExtId"));
      
      String cardCode = "";
      if (rec.has("customercardcode")) cardCode= nullToEmpty(rec.getString("customercardcode"));
      
      String cardCustomerNumber = "";
      if (rec.has("cccustomernumber")) 
      {
          cardCustomerNumber= nullToEmpty(rec.getString("cccustomernumber"));
          // BigInteger parsing drops the leading zeros. If parsing fails, the value is kept
          // unchanged.
          if (cardCustomerNumber!=null && cardCustomerNumber.startsWith("0")) try
               {
                   cardCustomerNumber = new BigInteger(cardCustomerNumber).toString();
               } catch (Throwable e) {} ;
      }
      
      
      String result="";
      if (cardCustomerNumber.length()>0) result = cardCustomerNumber;
      else
      if (customerId.length()>0) result = customerId;
      
      
      return result;
  }
  
  private static String nullToEmpty(String s)
  {
    if (s != null) return s;
    else return "";
  }
  
  /**
   * Prepends padCharacter until the length reaches desiredLength. Longer values are not cut, e.g.
   * "12345" at width 4 stays "12345".
   */
  private static String padLeft(String param, String padCharacter, int desiredLength)
  {
      int paramLen = 0;
      String current = param;
      if (param != null) paramLen = param.length();
      for (int i = 0; i < desiredLength - paramLen; ++i)
        current = padCharacter + current;
      return current;
  }

  

  
}
