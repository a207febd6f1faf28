/*
 * Matches the positions of a correction invoice to the positions of the original sale, product by
 * product. loadSaleItems turns sale records into DocPosition entries in saleItems, and setItems
 * and setReturnItems supply the correction and return positions. matchCorrections then walks the
 * correction positions and copies, for each, a sale position chosen by product id, counts and
 * quantity. The usedPositions set, keyed by sale sequence, persists across the walk, so a sale
 * position taken once no longer counts as unused. No method here clears it.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class InvoiceCorrectionBuilder {
  /**
   * Correction positions walked by matchCorrections. setItems replaces this list as a whole.
   */
  private List items = new ArrayList();
  private List saleItems = new ArrayList(); // List<ItemRecord>
  /**
   * Sequences of the sale positions already taken by a correction. countUnusedSales, isUsed and
   * findMatchingSale read it.
   */
  private Set usedPositions = new HashSet();
  /**
   * Return positions of the same product set. findMatchingSale pairs them with sales to compare
   * summed quantities.
   */
  private List returnItems = new ArrayList(); // List<ItemRecord>
  
  List getItems()
  {
    return items;
  }
  
  /**
   * Turns the sale records into positions in saleItems, in record order. Line number and position
   * and sequence are the 1-based record index.
   */
  void loadSaleItems(RecordList saleRecords,
                                      ProductCatalog catalog,
                                      Map correctedPrices,
                                      HashMap bonuses)
    throws DatabaseException, DataException
  {
      for (int i = 0; i < saleRecords.size(); ++i) {
          DataRecord saleitem = (DataRecord)saleRecords.get(i);
          // The external product id is resolved to the internal TowId, which all later matching
          // compares.
          int towId = catalog.getIndex().findTowId(saleitem.getString("ProductExtId"));
          int productType = new ProductType(saleitem.getInt("ProductType").intValue()).toCode();
          ItemRecord record = new ItemRecord();
          DocPosition docPosition = new DocPosition();
          docPosition.setLineNumber(i+1);
          docPosition.setPosition(i+1);
          docPosition.setSequence(i+1);		
          docPosition.setDocType(DocumentType.metJakFaktura.code());
          docPosition.setFlag(1);
          docPosition.setCorrectedQuantity(Amounts.ZERO);
          docPosition.setCorrectedReturnQuantity(Amounts.ZERO);
          docPosition.setProductId(towId);
          docPosition.setProductType(productType);
          Amount price = Amounts.of(saleitem.getDecimal("BasePrice"));
          Amount priceDec = Amounts.of(saleitem.getDecimal("Price"));
          boolean corrected = false;
          Amount invoicedBrutto;
          // The correctedPrices map is looked up by the boxed record index, so its keys must be
          // Integer indices. A value found there replaces both the base and the discounted price.
          if (correctedPrices!=null) invoicedBrutto = (Amount)correctedPrices.get(i);
          else invoicedBrutto=null;
          if (invoicedBrutto!=null)
          {
              price=Amounts.of(invoicedBrutto);
              priceDec=Amounts.of(invoicedBrutto);
              corrected=true;
              
          }
          Amount quantity = Amounts.of(saleitem.getDecimal("Quantity"));
          boolean isReturn=saleitem.getBool("isReturn");
          // A return record stores its quantity as the return quantity, a sale as the quantity.
          // The same value drives the totals below in both cases.
          if (isReturn) docPosition.setReturnQuantity(quantity);
          else docPosition.setQuantity(quantity);
          
          boolean taxFree=saleitem.getBool("VatRateTaxFree");
          BigDecimal vatRateValue=saleitem.getDecimal("VatRateValue");
          // The rate type, chosen from the tax-free flag and the rate, decides the VAT conversion
          // applied to every price below and the VAT code.
          VatRateType vatRateType=VatCalculator.rateTypeOf(taxFree, vatRateValue);
          
          
          docPosition.setNetPrice(Amounts.of(VatCalculator.apply(vatRateType, vatRateValue,price.toBigDecimal())));
          docPosition.setGrossPrice(Amounts.of(VatCalculator.apply(vatRateType, vatRateValue,priceDec.toBigDecimal())));
          int vatcode=0;
          // The two special rate types get fixed negative codes. Every other rate gets a code
          // derived from the rate value through scaleTo(2).
          switch (vatRateType)
          {
              case ssvZeroTechniczne:
                  vatcode=-3; break;
              case ssvTaxFree:
                  vatcode=-1; break;
              default:
                  vatcode=Amounts.of(vatRateValue).scaleTo(2).toInt();
          }
          docPosition.setVatCode(vatcode);
          
          
          Amount skladnik=Amounts.ZERO;

          
          // skladnik becomes a discount share. Type 1 reads DiscountValue as a percent, e.g. 15
          // gives 0.15. Type 2 gives DiscountValue over the pre-discount total, e.g. TotalBrutto
          // 90 and DiscountValue 10 give 10/100 = 0.1, and falls back to the percent reading when
          // TotalBrutto is zero. Any other type leaves 0.
          switch (saleitem.getInt("discounttype").intValue()){
              case 1: //stała wartość rabatu
                  skladnik=Amounts.of(saleitem.getDecimal("DiscountValue")).divide(Amounts.HUNDRED,4);
                  break;
              case 2: //wartość rabatu w stosunku kwotowym - do całej pozycji
                  Amount totalwynikowy = Amounts.of(saleitem.getDecimal("TotalBrutto")); 
                  Amount discountval = Amounts.of(saleitem.getDecimal("DiscountValue")); 
                  if (totalwynikowy.isZero())
                  {
                      skladnik=discountval.divide(Amounts.HUNDRED,4);
                      break;
                  } else
                  {
                      //zmienia wartość rabatu na stosunek przychodu z rabatu do obrotu, powstaje liczba z przedziału 0 do 1.
                      skladnik=discountval.divide(totalwynikowy.plus(discountval),4);
                      break;
                  }    
              default: //nic sie nie stalo. zostaje 0
              break;
          }
          
          
          Amount pozycjaNetto=Amounts.ZERO;
          Amount pozycjaBrutto=Amounts.ZERO;
          // With a corrected price, the unit value is the converted price less the discount share,
          // e.g. 100 with 0.1 gives 90, and the total is the unit value times quantity. Otherwise,
          // with a nonzero quantity, the converted TotalBrutto is the total and the total divided
          // by quantity is the unit value.
          if (corrected)
          {
              pozycjaNetto=Amounts.of(VatCalculator.apply(vatRateType, vatRateValue,priceDec.toBigDecimal()));
          pozycjaNetto = pozycjaNetto.minus(skladnik.times(pozycjaNetto)).roundTo(4);
              pozycjaBrutto = pozycjaNetto.times(quantity).roundTo(4);
          }
          else
          if (!quantity.isZero())
          {
              price = Amounts.of(VatCalculator.apply(vatRateType, vatRateValue, saleitem.getDecimal("TotalBrutto")));
              pozycjaNetto=price.divide(quantity,4);
              pozycjaBrutto=price;
          }
          // A zero unit value, such as one left by a zero quantity, falls back to BasePrice less
          // the discount, rounded to two places, then VAT-converted. For example, 50 with 0.2
          // gives 40. The total is left as computed.
          if (pozycjaNetto.isZero()) 
          {
              pozycjaNetto = Amounts.of(saleitem.getDecimal("BasePrice"));
              if (!skladnik.isZero()) pozycjaNetto=pozycjaNetto.times(Amounts.ONE.minus(skladnik)).roundTo(2);
              pozycjaNetto=Amounts.of(VatCalculator.apply(vatRateType,vatRateValue,pozycjaNetto.toBigDecimal()));
          }

          // Only a return of product type 1 has its total negated.
          if (isReturn && productType == 1)
                  pozycjaBrutto=pozycjaBrutto.negate();

          docPosition.setDiscount(skladnik);
          docPosition.setNet(pozycjaNetto);
          docPosition.setGross(pozycjaBrutto);
          
          docPosition.setBasePrice(Amounts.of(VatCalculator.apply(vatRateType, vatRateValue,saleitem.getDecimal("BasePrice"))));
          
          // When bonuses is given, it needs an entry for every TowId in the records, keyed by the
          // boxed int. The bonus times quantity, rounded to two places, is the corrected unit
          // value, and its VAT conversion is the corrected total.
          if (bonuses != null)
          {
              Amount bonusunit = ((Amount)bonuses.get(towId)).times(quantity).roundTo(2);
              Amount bonustotal = VatCalculator.apply(vatRateType, Amounts.of(vatRateValue), bonusunit);
              docPosition.setCorrectedUnit(bonusunit);
              docPosition.setCorrectedTotal(bonustotal);
          }
          
          if (saleitem.has("ReceiptItemRelatedInfo")) {
            DataRecord relatedInfo = saleitem.getRecord("ReceiptItemRelatedInfo");
            
            String receiptInfo = "";
            receiptInfo = receiptInfo + "D;"; //stala na razie
            receiptInfo = receiptInfo + relatedInfo.getString("ReceiptExternalId") + ";";
            receiptInfo = receiptInfo + relatedInfo.getString("ReceiptItemExternalId") + ";";
            receiptInfo = receiptInfo + relatedInfo.getString("ReceiptNr") + ";";
            receiptInfo = receiptInfo + relatedInfo.getString("ReceiptDateStr") + ";";
            receiptInfo = receiptInfo + relatedInfo.getInt("ReceiptSystemNumber") + ";";
            receiptInfo = receiptInfo + relatedInfo.getInt("ReceiptPrinterNumber");
            
            record.receiptInfo=receiptInfo;
            
          }
          
          String tabela=null;
          // Direct related info uses table prefix D, and the Ext variant carries its own prefix.
          // In both cases the reference is formatted from the same receipt fields.
          if (saleitem.has("ReceiptItemRelatedInfo") || saleitem.has("ReceiptItemRelatedInfoExt"))
          {
              DataRecord relatedInfo=null;
              if (saleitem.has("ReceiptItemRelatedInfo")) 
              {
                  relatedInfo = saleitem.getRecord("ReceiptItemRelatedInfo");
                  tabela="D";
              }
              else
              {
                  relatedInfo = saleitem.getRecord("ReceiptItemRelatedInfoExt");
                  tabela=relatedInfo.getString("ReceiptExternalTablePrefix");
              }

              
              record.receiptInfo=VatCalculator.format(tabela, relatedInfo.getString("ReceiptExternalId"), relatedInfo.getString("ReceiptItemExternalId"), relatedInfo.getString("ReceiptNr"), relatedInfo.getString("ReceiptDateStr"), relatedInfo.getInt("ReceiptSystemNumber"), relatedInfo.getInt("ReceiptPrinterNumber"));
          }
          record.item=docPosition;
          // Within one load the sequence is i+1, so it identifies each sale position uniquely in
          // usedPositions.
          saleItems.add(record);
      }
  }
  
  /**
   * Returns one record per correction position that finds a source, in correction order. Unmatched
   * positions are dropped. If the product has no unused sale, the correction position itself is
   * copied and nothing is marked used. If it has one unused sale and appears once among the
   * corrections, that sale is copied. In every other case findMatchingSale picks a sale by
   * quantity.
   */
  List matchCorrections() throws DataException
  {
      List corrections = new ArrayList(); // List<ItemRecord>
      
      for (int i = 0; i < items.size(); ++i) {
          boolean markSaleUsed = true;
          ItemRecord sale = new ItemRecord();
          DocPosition itemCor = null;
          DocPosition docPos = ((ItemRecord)items.get(i)).item;
          int towId = docPos.getProductId();
          int cnt = countUnusedSales(towId);
          if (cnt == 0) {
              itemCor = docPos.copy();
              if (((ItemRecord)items.get(i)).receiptInfo!=null) sale.receiptInfo=((ItemRecord)items.get(i)).receiptInfo;
              markSaleUsed = false;
          } else {
              if (cnt == 1) {
                  cnt = countCorrectionItems(towId);
                  if (cnt == 1) {
                      // The product has exactly one unused sale here, so this loop selects just
                      // that one.
                      for (Iterator iter = saleItems.iterator(); iter.hasNext();) {
                          ItemRecord saleItem = (ItemRecord) iter.next();
                          if (saleItem.item.getProductId() == towId && !isUsed(saleItem.item.getSequence())) {
                              itemCor = saleItem.item.copy();
                              if (saleItem.receiptInfo!=null) sale.receiptInfo=saleItem.receiptInfo;
                          }
                      }
                  } else {
                      ItemRecord saleItem = findMatchingSale(docPos);
                      if (saleItem != null) {
                          itemCor = saleItem.item.copy();
                          if (saleItem.receiptInfo!=null) sale.receiptInfo=saleItem.receiptInfo;
                      } else {
                          itemCor = null;
                      }
                  }
              } else {
                  ItemRecord saleItem = findMatchingSale(docPos);
                  if (saleItem != null) {
                      itemCor = saleItem.item.copy();
                      if (saleItem.receiptInfo!=null) sale.receiptInfo=saleItem.receiptInfo;
                  } else {
                      itemCor = null;
                  }
              }
          }
          if (itemCor != null) {
              // The sale's sequence must be marked used before setSequence overwrites the copy's
              // sequence with the correction's ordinal. Otherwise the wrong number would be
              // stored.
              if (markSaleUsed) markUsed(itemCor.getSequence());
              itemCor.setPosition(docPos.getPosition());
              itemCor.setFlag(docPos.getFlag());
              itemCor.setSequence(docPos.getOrdinal());
              // The copy keeps the sale's prices and quantities. Its gross is recomputed from its
              // total, scaled by the correction's flag and rounded to four places.
              itemCor.setGross(itemCor.getTotal().scaleTo(itemCor.getFlag()).roundTo(4));
              itemCor.setLineNumber(i + 1);
              itemCor.setPosition(i + 1);
              itemCor.setStatus(0);
              sale.item=itemCor;
              corrections.add(sale);
          }
      }
      return corrections;
  }
  
  void setItems(List items)
  {
      this.items = items;
  }
  
  void setReturnItems(List returnItems)
  {
      this.returnItems = returnItems;
  }
  
  /**
   * Counts the correction positions of the product, whether matched yet or not.
   */
  private int countCorrectionItems(int towId)
  {
      int count = 0;
  
      for (Iterator it = items.iterator(); it.hasNext();) {
          ItemRecord corrItem = (ItemRecord)it.next();
          if (corrItem.item.getProductId() == towId) count++;
      }
      return count;
  }
  
  /**
   * Counts the sale positions of the product whose sequence is not yet in usedPositions.
   */
  private int countUnusedSales(int towId)
  {
      int count = 0;
      for (Iterator it = saleItems.iterator(); it.hasNext();) {
          ItemRecord saleItem = (ItemRecord) it.next();
          if (saleItem.item.getProductId() == towId && !isUsed(saleItem.item.getSequence())) count++;
      }
      return count;
  }
  
  /**
   * The parameter shadows the field of the same name. The result is a new list in the original
   * order.
   */
  private List filterByProduct(int towId, List items) 
  {
      ArrayList invoice = new ArrayList();
      for (Iterator iter = items.iterator(); iter.hasNext();) {
          ItemRecord item = (ItemRecord)iter.next();
          if (item.item.getProductId() == towId) invoice.add(item);
      }
      return invoice;
  }
  
  private void markUsed(int sequence)
  {
    usedPositions.add(Integer.valueOf(sequence));
  }
   
  private boolean isUsed(int sequence)
  {
    return usedPositions.contains(Integer.valueOf(sequence));
  }
  
  /**
   * Throws when the product has no sale positions or no return positions. A single sale is
   * returned directly, even if it is already used. Otherwise each sale and return pair whose
   * quantities sum, at four places, to the correction's quantity is a match. For example,
   * quantities 5 and 1 match a correction quantity of 6.
   */
  private ItemRecord findMatchingSale(DocPosition correction) throws DataException 
  {
      List sales = filterByProduct(correction.getProductId(), saleItems);
      List returns = filterByProduct(correction.getProductId(), returnItems);
      if (sales.size()==0 || returns.size()==0) throw new DataException(String.format("Pozycje faktury korygującej. Ilość pozycji korekty i zwrotów dla towaru towid = %d jest równa 0.", correction.getProductId()));
      if (sales.size() == 1) {
          return (ItemRecord)sales.get(0);
      }
      // A sale is added once for each return it pairs with. These entries share the sale's
      // DocPosition.
      List matches = new ArrayList(); // List<ItemRecord>
      for (Iterator iter1 = sales.iterator(); iter1.hasNext();) {
         ItemRecord saleItem = (ItemRecord)iter1.next();
          for (Iterator iter2 = returns.iterator(); iter2.hasNext();) {
              ItemRecord returnItem = (ItemRecord)iter2.next();
                  Amount quantity = saleItem.item.getQuantity().plus(returnItem.item.getQuantity()).roundTo(4);
                  if (quantity.compareTo(correction.getQuantity().roundTo(4)) == 0) {
                      ItemRecord  rec  = new ItemRecord();
                      rec.item=saleItem.item;
                      rec.receiptInfo=saleItem.receiptInfo;
                      matches.add(rec);
                  }
          }
      }
      // With no pair, a message is printed and null is returned, so matchCorrections drops this
      // correction.
      if (matches.size() == 0) {
          System.out.println(String.format("Pozycje faktury korygującej. Brak powiązania po ilości. Towar towid = %d, kolejność = %d.", correction.getProductId(), correction.getSequence()));
          return null;
      }
      if (matches.size() == 1) return (ItemRecord)matches.get(0);
   // multiple matches -> pick first unused one
      for (Iterator it = matches.iterator(); it.hasNext();) {
          ItemRecord item = (ItemRecord)it.next();
          if (!usedPositions.contains(Integer.valueOf(item.item.getSequence()))) return item;
      }
      // Reached only when every matching sale is already in usedPositions.
      throw  new DataException(String.format("Pozycje faktury korygującej. Nie udało się powiązać po ilości. Towar towid = %d, kolejność = %d.", correction.getProductId(), correction.getSequence())); 
  }
   
  
  
  
}
