package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;

/**
 * One node per recipe document: its single incoming position is kept in output, every other
 * position in inputs, and the linked sub-recipes in children.
 */
public class RecipeBatchNode
{
  //Dokument receptury
  public PosDocument document = new PosDocument();

  //pozycja przychodowa receptury wraz z jej partiami
  public BatchSlot output = null;

  //zbiór rozchodów receptury
  public ArrayList inputs = new ArrayList();

  //poddokumenty receptury, czyli dzieci tego węzła w drzewie
  public ArrayList children = new ArrayList();

  //poziom w drzewie, dla korzenia równy 1
  public int depth = -1;

  //Tworzy cały hierarchiczny ogląd partii (drzewo) dla danego pierwszego dokumentu receptury.
  //Konstruktor korzysta z faktu, że dokument jest hierarchią poddokumentów receptury
  public RecipeBatchNode(PosDocument document, Session session)
  {
    // Any Throwable, including the checked Exception thrown here or by validate, leaves unchanged
    // through sneakyThrow. A failure in any sub-recipe aborts building the whole tree.
    try
    {
      this.document = document;

      //dla dokumentu można wyciągnąć rozchód i przychód na partiach
      ArrayList positions = DocPosition.listForDocument(this.document.getDocId().intValue(), session, false);
      // A position goes to output only when its incoming quantity is positive. A zero or negative
      // incoming quantity makes it an input.
      for (int i = 0; i < positions.size(); i++)
      {
        DocPosition position = (DocPosition)positions.get(i);
        BatchSlot slot = new BatchSlot();
        slot.position = position;

        //zapamiętuje przychód w output, jeżeli go jeszcze nie zapamiętał.
        //Jeżeli ktoś próbowałby zapamiętać drugi to należy to potraktować jako błąd
        if (position.getIncomingQuantity().isPositive())
        {
          // A second positive incoming position is an error, so output is set at most once.
          if (output != null)
            throw new Exception("Błąd przeliczania partii pozycji dla receptury o dokId: " + document.getDocId() + ". Receptura ma kilka pozycji przychodowych.");
          output = slot;
        }
        else //w output ma być tylko przychód
        {
          inputs.add(slot);

        }

      }

      //sprawdzenie czy wszystko ok
      validate(this.document);

      //obsługa poddrzewa
      ArrayList links = DocLink.listForDocument(this.document.getDocId().intValue(), session, false);
      // Children are built recursively, in link order, after this node has passed validation.
      for (int i = 0; i < links.size(); i++)
      {
        DocLink link = (DocLink)links.get(i);
        // Every linked document is loaded before its type is checked.
        PosDocument subPosDocument = PosDocument.load(link.getLinkedDocId(), session, false);
        //jeżeli link nie jest do receptury to idziemy dalej
        if (subPosDocument.getDocType() != 25) continue;
        //ładowanie oglądu dla poddrzewa
        RecipeBatchNode subRecipe = new RecipeBatchNode(subPosDocument, session);
        //zapamiętaj
        children.add(subRecipe);
      }
    }
    catch (Throwable thrown)
    {
      // sneakyThrow never returns. The throw keyword is only there so the compiler sees the block
      // end.
      throw sneakyThrow(thrown);
    }

  }

  //Sprawdza czy receptura ma pozycję przychodową i co najmniej jedną pozycję rozchodową
  private void validate(PosDocument document)
    throws Throwable
  {
    // After construction, output is never null and inputs is never empty.
    if (output == null)
      throw new Exception("Błąd przeliczania partii pozycji dla receptury o dokId: " + document.getDocId() + ". Brak pozycji przychodowej receptury.");

    if (inputs.size() == 0)
      throw new Exception("Błąd przeliczania partii pozycji dla receptury o dokId: " + document.getDocId() + ". Brak pozycji rozchodowych receptury.");

  }

  //zbiera ten węzeł i całe jego poddrzewo do listy, nadając każdemu węzłowi głębokość
  public void collectTree(int depth, ArrayList result)
  {
    // Pre-order walk. The depth is overwritten on every call, so it always reflects the latest
    // walk.
    this.depth = depth;
    result.add(this);
    for (int i = 0; i < children.size(); i++)
    {
      RecipeBatchNode recipe = (RecipeBatchNode)children.get(i);
      recipe.collectTree(depth + 1, result);
    }
  }

  /**
   * Rozlicza partie dla receptury i jej poddokumentów, zaczynając od najgłębszych poddokumentów.
   *
   * Referencje do partii przychodu receptury są zapamiętywane w jej przychodzie, dzięki czemu
   * rodzic może pokryć swój rozchód partią produktu receptury dziecka, jeżeli jest to dokładnie jedna partia.
   * */
  public void settleBatches(Session session, Integer whId, ImportLog logger)
    throws DatabaseException
  {
    // Ordering by depth, deepest first, ensures a child's output batch is recorded in
    // output.batches before its parent's inputs look for it. For example, depths 3, 2 and 1 are
    // processed in that order. Collections.sort is stable, so nodes at equal depth keep their
    // pre-order.
    ArrayList nodes = new ArrayList();
    this.collectTree(1, nodes);
    Collections.sort(nodes, new DepthComparator(this));

    for (int i = 0; i < nodes.size(); i++)
    {
      // Ogarniam pojedynczą recepturę
      RecipeBatchNode recipe = (RecipeBatchNode)nodes.get(i);
      PosDocument doc = recipe.document;

      logger.log(Level.INFO, "Rozpoczęto rozliczanie partii dla dokumentu receptury: " + doc.getDocNumber() + ", dokId = " + doc.getDocId());

      //Pomocnicze stałe dla opisu w logu i pobierania partii
      String msgPrefix = "Dokument receptury: " + doc.getDocNumber() + ", dokId = " + doc.getDocId();
      int posSource = doc.getPosSource();
      String posSourceName = doc.getDocNumber();
      int textDocType = doc.getTextDocType();

      // suma wartości rozchodów receptury
      Amount inputsValue = Amounts.ZERO;

      // Each input is handled by exactly one strategy; every branch ends in continue.
      for (int j = 0; j < recipe.inputs.size(); j++)
      {
        //wziąłem pozycję, którą należałoby pokryć rozchodem
        BatchSlot inputItem = (BatchSlot)recipe.inputs.get(j);
        DocPosition position = inputItem.position;
        ArrayList inputBatches = inputItem.batches;

        //poddokument receptury, którego przychód pokrywa tę pozycję rozchodu
        RecipeBatchNode recipeOutputHolder = null;

        //Dla dokumentu receptury który jest dzieckiem, pozycję przychodową porównać z rozchodami rodzica
        /*===Szukam poddokumentu receptury, którego produkt == rozchód dokumentu receptury (doc) ===*/
        for (int k = 0; k < recipe.children.size(); k++)
        {
          RecipeBatchNode child = (RecipeBatchNode)recipe.children.get(k);
          // Only the first child whose output has the same towId is used.
          if (position.getTowId() == child.output.position.getTowId())
          {
            recipeOutputHolder = child;
            break;
          }
        }

        //====STRATEGIA 1 - Pokryj rozchód z partii produktu przychodu receptury dziecka => nie puszczaj do góry żadnej partii ====
        if (recipeOutputHolder != null)
        {
          // pozycja rozchodu przejmuje parametry przychodu receptury dziecka
          BatchSlot childOutput = recipeOutputHolder.output;
          // The input position takes the VAT rate, net and gross prices of the child's output.
          position.setVatRate(childOutput.position.getVatRate());
          position.setPrice(childOutput.position.getPrice());
          position.setGrossPrice(childOutput.position.getGrossPrice());

          childOutput.position.setPrice(position.getPrice());
          childOutput.position.setVatRate(position.getVatRate());
          childOutput.position.setGrossPrice(position.getGrossPrice());

          // A batch-tracked child gets exactly one batch from its own settlement. A service or
          // untracked child gets none and falls to the else branch.
          if (childOutput.batches.size() == 1) {
            //jest partia tego samego produktu => odbierz partię
            BatchRef outputBatch = (BatchRef)childOutput.batches.get(0);

            // The whole child batch is taken. For a batch quantity of 5, the entry records -5 and
            // updateRemaining receives 5.
            Amount takenQuantity = outputBatch.quantity.negate();

            BatchDoc entry = createBatchEntry(outputBatch.pmId.intValue(), position, 0, doc.getDocId().intValue(), takenQuantity);
            entry.save(false, session, false);

            IssueDoc.updateRemaining(session, outputBatch.pmId, position.getTowId(), takenQuantity.negate(), false);
            //rozchód pokryty partią przychodu receptury dziecka
            inputBatches.add(new BatchRef(outputBatch.pmId, takenQuantity, outputBatch.price));
            logger.log(Level.INFO, msgPrefix + " Rozchód: ilość: " + position.getOutgoingQuantity() + ", towId: " + position.getTowId() + ", partia.pmId: " + outputBatch.pmId
              + ". Partia podpięta pod produkt receptury dokumentu: " + recipeOutputHolder.document.getDocNumber() + ", dokId " + recipeOutputHolder.document.getDocId());

            //dodaj do wartości rozchodów receptury
            Amount outputQuantity = childOutput.position.getIncomingQuantity();

            // The value uses the child's whole incoming quantity, not this input's outgoing
            // quantity. For example, batch price 2.5 × quantity 4 adds 10.
            inputsValue = inputsValue.add(outputBatch.price.multiply(outputQuantity));
          } else {

            //przychód dziecka nie ma dokładnie jednej partii - doliczana jest tylko jego wartość
            Amount outputQuantity = childOutput.position.getIncomingQuantity();
            // This uses the price just copied onto the child's output, times its incoming
            // quantity.
            Amount sumValue = childOutput.position.getPrice().multiply(outputQuantity);
            inputsValue = inputsValue.add(sumValue);
          }

          continue;
        }

        //==== STRATEGIA 2 - nie daj rozchodu dla usługi/ paragon  prepaid ====
        if ((position.getItemKind() == 2 || position.getItemKind() == 3))
        {

          // pozycja usługowa lub prepaid >>> dodaj do wartości rozchodów
          inputsValue = inputsValue.add(position.getOutgoingQuantity().multiply(position.getCostPrice()).round(4));

          continue;
        }

        //===STRATEGIA 3 - pokryj rozchód ze zdefiniowanych partii magazynu ===
        if (StockChecker.isBatchTracked(Integer.valueOf(position.getTowId()), session, false)) {


          //pozycje zerowe nie odrywają żadnej partii
          if (position.getOutgoingQuantity().isZero())
          {
            // A zero outgoing quantity takes no batch and adds no value.
            logger.log(Level.INFO, msgPrefix + " Rozchód: ilość: " + position.getOutgoingQuantity() + ", towId: " + position.getTowId()
              + ", dla zerowej ilości partie nie są rozchodowywane ");
            continue;
          }

          //pobierz partie pokrywające rozchód
          ArrayList batches = BatchDoc.takeBatches(session, position, position.getOutgoingQuantity(), "", posSource, textDocType, false, posSourceName, whId, false);

          //log
          String batchesStr = "";

          Amount batchValue = Amounts.ZERO;
          // Each returned row is one batch portion taken for this input.
          for (int k = 0; k < batches.size(); k++)
          {
            DataRecord batch = (DataRecord)batches.get(k);
            Amount takenAmount = Amounts.of(batch.getDecimal("IloscRozPrt"));
            Amount takenPrice = Amounts.of(batch.getDecimal("Cena"));
            Integer pmId = batch.getInt("pmId");

            //ustal wartość pobrań dla partii
            batchValue = batchValue.add(takenPrice.multiply(takenAmount.negate()).round(4));

            // The taken amount is stored with the sign it was read with. Only the value
            // computation negates it: an amount of -3 at price 4 adds 12.
            inputBatches.add(new BatchRef(pmId, takenAmount, takenPrice));

            //opis pobranej partii do logu
            batchesStr = batchesStr + "[pmId = " + pmId + " ilość = " + takenAmount + "],";
          }
          //wytnij przecinek
          if (batchesStr.length() > 0) {
            // This drops the trailing comma. An empty list stays empty.
            batchesStr = batchesStr.substring(0, batchesStr.length() - 1);
          }
          inputsValue = inputsValue.add(batchValue);

          logger.log(Level.INFO, msgPrefix + " Rozchód: ilość: " + position.getOutgoingQuantity() + ", towId: " + position.getTowId() + ", partie: " + batchesStr);

          continue;
        }
        // profil zamknięty - doliczana jest wartość pozycji
        else
        {
          // For untracked goods, the value is outgoing quantity × cost price, rounded to 4 places.
          inputsValue = inputsValue.add(position.getOutgoingQuantity().multiply(position.getCostPrice()).round(4));
          continue;
        }
      }

      //wyznacz cenę jednostkową przychodu = inputsValue/position.ilosc
      DocPosition position = recipe.output.position;

      //przychód jest usługą
      if ((position.getItemKind() == 2 || position.getItemKind() == 3))
      {
        // No batch is created here, so a parent consuming this product gets only its value, not a
        // batch.
        logger.log(Level.INFO, msgPrefix + " Przychód jest usługą / prepaidem - ilość: " + position.getIncomingQuantity() + " towId: " + position.getTowId());
      }
      //przychód można obsłużyć
      else if (StockChecker.isBatchTracked(Integer.valueOf(position.getTowId()), session, false)) {


        //przychód produktu
        Amount incomingQuantity = position.getIncomingQuantity();
        // Unit price of the product is the value of all inputs divided by the incoming quantity,
        // to 4 places. For example, 10 / 4 = 2.5000. The quantity is positive, because only such a
        // position becomes output.
        Amount unitPrice = inputsValue.divide(incomingQuantity, 4);

        // The issue document must be saved before the batch entries that reference its pmId.
        IssueDoc issueDoc = RecipeBatchNode.createIssueDoc(session, position, unitPrice, doc);

        //zapisz nową partię przychodu
        issueDoc.save(false, session, false);

        BatchDoc entry = createBatchEntry(issueDoc.getPmId().intValue(), position, 0, doc.getDocId().intValue(), incomingQuantity);
        entry.save(false, session, false);

        // A second entry for the same pmId with type 1 and no quantity.
        BatchDoc entryDiscard = createBatchEntry(issueDoc.getPmId().intValue(), position, 1, doc.getDocId().intValue(), null);
        entryDiscard.save(false, session, false);

        //zapamiętaj odniesienie do otrzymanej partii dla dalszego przeliczenia
        recipe.output.batches.add(new BatchRef(issueDoc.getPmId(), incomingQuantity, unitPrice));

        logger.log(Level.INFO, msgPrefix + " Przychód: ilość: " + position.getIncomingQuantity() + " towId: " + position.getTowId() + " pmId = " + issueDoc.getPmId());

      }
      else
      {
        // No batch is recorded, so the parent's strategy 1 only adds this product's value.
        logger.log(Level.INFO, msgPrefix + " Przychód w profilu zamkniętym - ilość: " + position.getIncomingQuantity() + " towId: " + position.getTowId());
      }

      logger.log(Level.INFO, "Zakończono rozliczanie partii dla dokumentu receptury: " + doc.getDocNumber() + ", dokId = " + doc.getDocId());

    }

  }

  private static IssueDoc createIssueDoc(Session session, DocPosition position, Amount unitPrice, PosDocument doc)
    throws DatabaseException
  {
    IssueDoc issueDoc = new IssueDoc();


    // The next pmId is the current maximum for this product plus one, read at this moment. The
    // caller saves the document.
    issueDoc.setPmId(Integer.valueOf(IssueDoc.maxPmId(session, position.getTowId(), false) + 1));
    issueDoc.setTowId(Integer.valueOf(position.getTowId()));
    issueDoc.setSourceId(Integer.valueOf(doc.getPosSource()));
    issueDoc.setValueType(Integer.valueOf(1));
    issueDoc.setDocDate(doc.getDocDate());
    issueDoc.setTextDocType(Integer.valueOf(doc.getTextDocType()));
    issueDoc.setDocNumber(doc.getDocNumber());
    issueDoc.setSource(BatchDoc.lookupSource(doc.getDocDate(), doc.getPosSource(), null, session));
    issueDoc.setValidUntil(null);
    issueDoc.setPrice(unitPrice);
    issueDoc.setUnit(position.getUnit());
    issueDoc.setInitialQuantity(position.getIncomingQuantity());
    // Initial and remaining quantities both start at the full incoming quantity.
    issueDoc.setRemainingQuantity(position.getIncomingQuantity());
    issueDoc.setComment(null);
    issueDoc.setPositionId(Integer.valueOf(position.getPositionId()));

    return issueDoc;
  }

  /**
   * Builds the entry only; the caller saves it. The amount may be null and the entry date is
   * always null.
   */
  public static BatchDoc createBatchEntry(int pmId, DocPosition position, int docType, int fromDocId, Amount amount)
  {
    BatchDoc entry = new BatchDoc();
    entry.setPmId(Integer.valueOf(pmId));
    entry.setEntryType(Integer.valueOf(docType));
    entry.setTowId(Integer.valueOf(position.getTowId()));
    entry.setDocId(Integer.valueOf(fromDocId));
    entry.setPositionId(Integer.valueOf(position.getPositionId()));
    entry.setQuantity(amount);
    entry.setEntryDate(null);

    return entry;
  }

  //rzuca wyjątek bez deklarowania go w sygnaturze
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // The cast to T is erased and does nothing at run time, so a checked exception escapes
    // undeclared.
    throw (T) thrown;
  }
}
