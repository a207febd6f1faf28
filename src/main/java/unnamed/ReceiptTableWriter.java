package unnamed;

import java.math.BigInteger;

public class ReceiptTableWriter
{
  /**
   * Returns -1 when no customer key can be derived. Any failure, DatabaseException included, is
   * rethrown wrapped.
   */
  public static int saveReceiptDocument(DataRecord doc, int posId, int documentNo, int receiptNumber, Session session, String customerKey)
    throws DatabaseException
  {
    try {
      int id = -1;
      DocumentEntry entry = buildReceiptDocument(doc, posId, documentNo, session, customerKey);
      if (entry == null) {
        return id;
      }
      entry.setReceiptNumber(formatReceiptNumber(doc, receiptNumber));
      entry.save(session, false);
      id = entry.getId();
      return id;
    }
    catch (Exception ex) {
       throw new DatabaseException("Zapis dokumentu do tablicy paragon", ex);
    }
  }
  
  public static DocumentEntry buildReceiptDocument(DataRecord doc, int posId, int documentNo, Session session, String customerKey)
    throws DatabaseException
  {
    try {
        String CKEY = getCustomerKey(doc);
        
        
      // Receipts without a customer key are not built at all.
      if (CKEY.length() == 0) return null;
      
      
      ItemsBuffer itemsBuffer = new ItemsBuffer(doc, true);      
      DocumentEntry entry = new DocumentEntry(customerKey);
      addPayments(doc.getList("CurrencyInfo"), entry);
      
      addDocItems(doc.getList("DocItems"), entry, itemsBuffer);
      
      entry.setPosId(posId);
      entry.setSystemNumber(documentNo);
      entry.setCustomerKey(CKEY);
      
      entry.setDate(DateTimeFactory.parse(doc.getDate("DateTime")));
      entry.setOperator(getCashierLabel(doc.getString("OperatorExtId"), session));
      entry.setTotalDiscount(doc.getDecimal("totalDiscount"));
      entry.setTotalToPay(doc.getDecimal("totalToPay"));
      entry.setDepositSold(doc.getDecimal("DepositSold"));
      entry.setDepositReturned(doc.getDecimal("DepositReturned"));
      // GTU codes are set only when the field is present, non-null and non-empty.
      if (doc.has("GrupyGTU") && doc.getObject("GrupyGTU")!=null)
          if (doc.getString("GrupyGTU").length()>0)
                entry.setGtuCodes(doc.getString("GrupyGTU")); 

      return entry;
    }
    catch (DataException ve) {
        throw new DatabaseException("Zapis dokumentu do tablicy paragon", ve);
    }
  }
  
  public static void addDocItems(RecordList tabela, DocumentEntry entry, ItemsBuffer itemsBuffer)
    throws DataException
  {
      for (int i = 0; i < tabela.size(); ++i) {       
          DataRecord r = (DataRecord)tabela.get(i);
          
          // Must be selected before the adjust calls so the buffer refers to row i.
          itemsBuffer.select(i);
          
          int towId = Amounts.of(r.getString("ProductExtId")).toInt();
          int productType = new ProductType(r.getInt("ProductType").intValue()).toCode();
          Amount quantity = Amounts.of(r.getDecimal("Quantity"));
          int vatCode;
          // The code is the rate times 100 as an int. A tax-free flag overrides it with -1.
          vatCode = Amounts.of(r.getDecimal("VatRateValue")).times(Amounts.HUNDRED).toInt();
          if (r.getBool("VatRateTaxFree")) vatCode = -1;
          boolean isReturn=r.getBool("IsReturn");
          
          Amount net=itemsBuffer.adjustNet(quantity, Amounts.of(r.getDecimal("BasePrice")));
          Amount gross=itemsBuffer.adjustGross(quantity);     
          
          // A zero net falls back to TotalDiscount, and a zero gross falls back to TotalBrutto.
          if (net.isZero()) net= Amounts.of(r.getDecimal("TotalDiscount"));
          if (gross.isZero()) gross= Amounts.of(r.getDecimal("TotalBrutto"));
          
          // Product type 2 maps to kind 3. Type 1 maps to 1 for sales and to 2 for returns, and
          // returns also negate quantity and gross. Any other type stays 0.
          int kind=0;
          if (productType==2) kind=3;
          else
          if (productType==1 && isReturn) 
          { kind=2;
          quantity=quantity.negate(); gross=gross.negate();}
          else 
          if (productType==1 && !isReturn) kind=1;
          ReceiptItem r2 = new ReceiptItem();
          r2.setKind(kind);
          r2.setProductId(towId);
          r2.setVatCode(vatCode);
          r2.setQuantity(quantity);
          r2.setNetValue(net);
          r2.setGrossValue(gross);
          r2.setReceiptItemId(r.getInt("receiptitemid"));
          //dodawanie PcLoyaltyInfo
          String pclin="PcLoyaltyInfo";
          if (r.has(pclin) && r.getList(pclin).size()>0) 
          {
              RecordList pclinfo = r.getList(pclin);
              for(int m=0;m<pclinfo.size();m++)
              {
                DataRecord pli = (DataRecord)pclinfo.get(m);
                String exttableid = FieldReader.readString(pli, "ExternalRuleId");
                // Rules with ids starting with "P" are skipped. Other ids must parse as int.
                if (!exttableid.startsWith("P"))
                {
                    LoyaltyRuleInfo loyaltyInfo = new LoyaltyRuleInfo();
                    loyaltyInfo.setRuleId(Integer.valueOf(Integer.parseInt(exttableid)));
                    loyaltyInfo.setLabel(FieldReader.readString(pli, "Str1"));
                    loyaltyInfo.setType(FieldReader.readInt(pli, "Type"));
                    loyaltyInfo.setNumber(Amounts.of(FieldReader.readAmount(pli, "Number1")));
                    r2.addLoyaltyInfo(loyaltyInfo);
                }
              }
              
              
          }
          
          entry.addItem(r2);

      }
  }

  /**
   * Every amount is taken net of change. Returns the sum of all recorded payments.
   */
  public static Amount addPayments(RecordList payments, DocumentEntry entry) throws DataException 
  {
      Amount totalPayed = Amounts.ZERO; 
      for (int i = 0; i < payments.size(); ++i ) {
          DataRecord o = (DataRecord)payments.get(i);
          String ExtId = ((String)o.getString("CurrencyExtId"));
          // Foreign currency is recorded with its rate in both currency and base value, and it
          // also counts toward the total paid.
          if (!o.getBool("IsDefault")) {
              int waluta=Amounts.of(ExtId).toInt();
              Amount kurs=Amounts.of(o.getDecimal("CurrencyRate"));
              Amount total=Amounts.of(o.getDecimal("Total")).minus(Amounts.of(o.getDecimal("Change")));
              Amount total2=Amounts.of(o.getDecimal("TotalInCurrency")).minus(Amounts.of(o.getDecimal("ChangeInCurrency")));
              entry.addCurrencyPayment(waluta, kurs, total2, total);
              entry.addTotalPaid(total);
              totalPayed = totalPayed.plus(total);
          } else {
              RecordList formsOfPayment = o.getList("PaymentForms");
              for (int j = 0; j < formsOfPayment.size(); ++j) {
                  DataRecord formOfPayment = (DataRecord)formsOfPayment.get(j);
                  int paymentType = formOfPayment.getInt("paymentformtype");
                  Amount valueightnamm = Amounts.of(formOfPayment.getDecimal("Value")).minus(Amounts.of(formOfPayment.getDecimal("Change")));
                  if (paymentType == 0) { 
                    entry.addCash(valueightnamm);
                    totalPayed = totalPayed.plus(valueightnamm);
                  }
                  else if (paymentType == 1 || paymentType == 2) {
                     entry.addCard(valueightnamm);
                     totalPayed = totalPayed.plus(valueightnamm);
                  }
                  else if (paymentType == 3) { 
                    entry.addVoucher(valueightnamm);
                    totalPayed = totalPayed.plus(valueightnamm);
                  }
                  else if (paymentType == 4) {
                      entry.addCredit(valueightnamm); 
                      totalPayed = totalPayed.plus(valueightnamm);
                  }
                  else if (paymentType == 5) {
                    entry.addOther(valueightnamm);
                    totalPayed = totalPayed.plus(valueightnamm);
                  }
                  else if (paymentType == 6) {
                    entry.addBank(valueightnamm);
                    totalPayed = totalPayed.plus(valueightnamm);
                  }
              }
          }
      }
    return totalPayed;
  }
  
  /**
   * Returns "" when no cashier is found. Cashier 7 with id 42 gives "N:007 I:000000042".
   */
  public static String getCashierLabel(String operatorExtId, Session session) 
    throws DatabaseException
  {
        String result = "";
        try
        {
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
    int posId = doc.getInt("posid").intValue();
    int systemNumber = doc.getInt("SystemNumber").intValue();
    return formatDocumentNumber(posId, systemNumber, documentNo);
  }
  /**
   * posId 3, system 15, document 7 gives "Z:0003 P:000000000015 P2:000000000007".
   */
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
      String cid = "";
      if (rec.has("CustomerExtId")) cid= nullToEmpty(rec.getString("CustomerExtId"));
      
      String ccc = "";
      if (rec.has("customercardcode")) ccc= nullToEmpty(rec.getString("customercardcode"));
      
      String ccnn = "";
      if (rec.has("cccustomernumber")) 
      {
          ccnn= nullToEmpty(rec.getString("cccustomernumber"));
          if (ccnn!=null && ccnn.startsWith("0")) try
               {
                   ccnn = new BigInteger(ccnn).toString();
               } catch (Throwable e) {} ;
      }
      
      
      String result="";
      if (ccnn.length()>0) result = ccnn;
      else
      if (cid.length()>0) result = cid;
      
      
      return result;
  }
  
  private static String nullToEmpty(String s)
  {
    if (s != null) return s;
    else return "";
  }
  
  /**
   * Prepends the pad until desiredLength is reached. Longer values are left unchanged.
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
