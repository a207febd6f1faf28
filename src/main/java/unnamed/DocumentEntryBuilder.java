package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tworzy pozycje dziennika.
 * 
 * @see CashRegisterImport
 */
class DocumentEntryBuilder {
	
	/**
	 * Lista nie zapisanych w bazie danych dokumentow kasowych.
	 */
	private ArrayList pendingEntries;
	
	/**
	 * Tryb importu.
	 */
	ImportLevel mode;
	
	/**
	 * Nazwa stanowiska.
	 */
	private String posName;

	/**
	 * Id kasy.
	 */
	private int cashRegisterId;
	
	/**
	 * The owner supplies the error log and the useIndexedRules flag.
	 */
	final CashRegisterImport owner;
	
	/**
	 * Tworzy nowy obiekt.
	 * 
	 * @param posName
	 */	
	DocumentEntryBuilder(CashRegisterImport owner, ImportLevel mode, int cashRegisterId, String posName) {
		this.owner = owner;
		pendingEntries = new ArrayList();
		this.mode = mode;
		this.posName = posName; // Nazwa stanowiska
		this.cashRegisterId = cashRegisterId;
	}
	
	
	
	/**
	 * Zwraca infomacje o tym, czy paragon zostal juz wczesniej wprowadzony do bazy danych.
	 * 
	 * @param record
	 * @param session
	 * @return true - jest w bazie danych, false - w przeciwnym wypadku
	 */
	public boolean existsInDatabase(DataRecord record, Session session) {
		boolean result = false;
		
		DateTimeValue dateTime = DateTimeFactory.fromDate(record.getDate("DateTime"));
		
		String documentNumber = buildDocumentNumber(record);
		
		// A match needs the same register id, built document number and date-time.
		if (DocumentEntry.find(session, cashRegisterId, documentNumber, dateTime, false) != null) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Dodaje dokument.
	 * 
	 * @param record
	 * @param itemsBuffer
	 * @param session
	 * @throws DatabaseException
	 * @throws DataException
	 */
	public void addDocument(DataRecord record, ItemsBuffer itemsBuffer, Session session) throws DatabaseException, DataException {
		// None skips receipts, WithCustomer keeps only those with a customer, and any other mode
		// keeps all.
		if(mode == ImportLevel.None) {
			// Calkowite pominiecie paragonow
			return;
		}
		else if(mode == ImportLevel.WithCustomer) {
			// Dodaj tylko paragony z kontrahentem
			buildEntries(record, itemsBuffer, session, true);
		}
		else {
			buildEntries(record, itemsBuffer, session, false);
		}
	}
	
	/**
	 * Dodaje wpisy.
	 * 
	 * @param record
	 * @param itemsBuffer
	 * @param session
	 * @param withCustomer
	 * @throws DatabaseException
	 * @throws DataException
	 */
	private void buildEntries(DataRecord record, ItemsBuffer itemsBuffer, Session session, boolean withCustomer) throws DatabaseException, DataException {
		// An updated receipt gets no new entry. The existing one, if found, has every payment kind
		// zeroed, refilled from CurrencyInfo, then posted and updated.
		if ((record.has("IsDocUpdated") && (record.getInteger("IsDocUpdated").intValue() == 1))) {
			DateTimeValue dateTime = DateTimeFactory.fromDate(record.getDate("DateTime"));

			String documentNumber = buildDocumentNumber(record);

			DocumentEntry documentEntry = DocumentEntry.find(
			    session,
			    cashRegisterId,
			    documentNumber,
			    dateTime,
			    false
            );
			if (documentEntry != null) {
				documentEntry.setCash(Amounts.ZERO);
				documentEntry.setCard(Amounts.ZERO);
				documentEntry.setVoucher(Amounts.ZERO);
				documentEntry.setCredit(Amounts.ZERO);
				documentEntry.setTransfer(Amounts.ZERO);
				documentEntry.setCheque(Amounts.ZERO);
				documentEntry.setOther(Amounts.ZERO);
				ReceiptTableWriter.addPayments(record.getList("CurrencyInfo"), documentEntry);
				documentEntry.post(true, session, false);
				documentEntry.update(session, false);
			}
		} else {

			String customerKey = ReceiptTableWriter.getCustomerKey(record);
			
			// -1 means no external customer id, and any parse failure leaves it at -1.
			int customerExtId  = -1;
			
			try {
				customerExtId = Integer.parseInt(record.getString("CustomerExtId"));
			}
			catch (Throwable th) {
				// Pomijaj wykryte bledy
			}	
			// A receipt counts as having a customer if it has a non-empty key or a parsed external
			// id.
			if(withCustomer && customerKey.length() < 1 && customerExtId == -1)
			{
				// Brak kontrahenta
				return;
			}
			DocumentEntry de = new DocumentEntry(posName);
			
			// Dodaj platnosci
			ReceiptTableWriter.addPayments(record.getList("CurrencyInfo"), de);
			ReceiptTableWriter.addDocItems(record.getList("DocItems"), de, itemsBuffer);
			
			// Ustaw wszystko
			de.setType(withCustomer ? 1 : 0);
			de.setCashRegisterId(cashRegisterId);
			de.setDescription(customerKey);
			de.setDateTime(DateTimeFactory.fromDate(record.getDate("DateTime")));
			
			de.setCashier(buildCashierNumber(record, session));
			
			// Przeslac nr dokumentu z systemu
			de.setDocumentNumber(buildDocumentNumber(record));
			// Przeslac wartosc rabatu
			de.setDiscount(record.getDecimal("totalDiscount"));
			de.setTotalToPay(record.getDecimal("totalToPay"));
			de.setDepositSold(record.getDecimal("DepositSold"));
			de.setDepositReturned(record.getDecimal("DepositReturned"));
			de.setCustomerExtId(customerExtId);
			
			String documentDescription = FieldReader.readString(record, "DocumentDescription");
			// The NIP is read from the DocumentDescription field and trimmed.
			de.setCustomerNip(FieldReader.extractValue(documentDescription,"CustomerNip").trim());
			
			
			String rulesTablePath = "LoyaltyPointsTable";
			// Dodaj rabaty z linii paragonu
			if(record.has(rulesTablePath)) {
				
				
				// Czyta rekordy regul
				RecordList ruleRecords = record.getList(rulesTablePath);
				
				int rulesCounter = 0;
				// Dla kazdej reguly
				for(int i = 0; i < ruleRecords.size(); i++) {
					// Pobierz linie
					DataRecord ruleRecord = (DataRecord)ruleRecords.get(i);
					// Identyfikator rabatu
					int ruleId;
					
					try {
						String ruleExt = ruleRecord.getString("RuleExtId");
						
						// Rules prefixed P or L, non-numeric ids and a null RuleExtId are skipped,
						// and id -1 is ignored below.
						if(ruleExt.startsWith("P") || ruleExt.startsWith("L")) {
							// Pomijamy reguly z prefiksem P lub L
							continue;
						}
						
						// Id rabatu musi byc liczba calkowita
						ruleId = Integer.parseInt(ruleExt);
					}
					catch(RuntimeException ex) {
						continue;
					}
										
					if(ruleId != -1) {
						if (!owner.useIndexedRules) {
							de.addRule(ruleId, ruleRecord);						
						} else {
							// Numbering counts only the rules actually added, starting at 1.
							rulesCounter++;
							de.addRuleNumbered(ruleId, ruleRecord, rulesCounter);
						}
					}
				}
			}			
			
			// Dodaj dokument
			pendingEntries.add(de);
			
			RecordList deletedItems = record.getList("DeletedDocItems");
			// Deleted lines get a separate type 9 entry numbered from posid, but not in customer
			// mode.
			if(!withCustomer && deletedItems.size() > 0) {
				// Dodaj tez dokument anulowania
				DocumentEntry anDoc = new DocumentEntry(posName);
				ReceiptTableWriter.addDocItems(deletedItems, anDoc, new ItemsBuffer(record, false));

				// Ustaw wszystko
				anDoc.setType(9);
				anDoc.setCashRegisterId(cashRegisterId);
				anDoc.setDocumentNumber(buildPosNumber(record));
				anDoc.setDateTime(DateTimeFactory.fromDate(record.getDate("DateTime")));
				
				anDoc.setDateTime(de.getDateTime());			
				
				// Dodaj dokument
				pendingEntries.add(anDoc);
			}
			
			// Zesumuj i dodaj platnosci za rachunki
			addBillPayments(record, session);		
		}
		
	}
	
	/**
	 * Tworzy wpis dziennika. Anulowanie paragonu.
	 * 
	 * @param record
	 * @param session
	 */
	public void addCancelledEntry(DataRecord record, Session session) {
		// Cancellations (type 8), deposits (6) and withdrawals (7) are recorded only in modes
		// other than None and WithCustomer.
		if(mode == ImportLevel.None || mode == ImportLevel.WithCustomer) {
			return;
		}
		DocumentEntry dje = new DocumentEntry(posName);
		dje.setType(8);
		dje.setCashRegisterId(cashRegisterId);
		dje.setDateTime(DateTimeFactory.fromDate(record.getDate("DateTime")));
		dje.setCashier(buildCashierNumber(record, session));
		dje.setDocumentNumber(buildPosNumber(record));
		
		pendingEntries.add(dje);
	}
	
	/**
	 * Tworzy wpis dziennika. Wplata.
	 * 
	 * @param record
	 * @param session
	 * @throws DataException 
	 */
	public void addDepositEntry(DataRecord record, Session session) throws DataException {
		if(mode == ImportLevel.None || mode == ImportLevel.WithCustomer) {
			return;
		}
		DocumentEntry dje = new DocumentEntry(posName);
		dje.setType(6);
		dje.setCashRegisterId(cashRegisterId);
		dje.setDateTime(DateTimeFactory.fromDate(record.getDate("DateTime")));
		dje.setCashier(buildCashierNumber(record, session));
		dje.setDocumentNumber(buildDocumentNumber(record));
		dje.setBillAmount(ReceiptTableWriter.addPayments(record.getList("CurrencyInfo"), dje));
		
		pendingEntries.add(dje);
	}
	
	/**
	 * Dodaje rekord do dziennika. Wyplata.
	 * 
	 * @param record
	 * @param session
	 * @throws DataException
	 */
	public void addWithdrawalEntry(DataRecord record, Session session) throws DataException {
		if(mode == ImportLevel.None || mode == ImportLevel.WithCustomer) {
			return;
		}
		DocumentEntry dje = new DocumentEntry(posName);
		dje.setType(7);
		dje.setCashRegisterId(cashRegisterId);
		dje.setDateTime(DateTimeFactory.fromDate(record.getDate("DateTime")));
		dje.setCashier(buildCashierNumber(record, session));
		dje.setDocumentNumber(buildDocumentNumber(record));
		dje.setBillAmount(ReceiptTableWriter.addPayments(record.getList("CurrencyInfo"), dje));
		
		pendingEntries.add(dje);		
	}
	
	/**
	 * Dodaje platnosci za rachunki.
	 * 
	 * @param record
	 * @param session
	 */
	public void addBillPayments(DataRecord record, Session session) {
		
		if(mode == ImportLevel.None || mode == ImportLevel.WithCustomer) {
			return;
		}
		
		RecordList rl = record.getList("BillInfo");
		
		Amount amount = Amounts.ZERO;
		
		for(int i = 0; i < rl.size(); i++) {
			DataRecord r = (DataRecord)rl.get(i);
			// Each bill adds value, interest and fee, e.g. 100 + 2.50 + 1 = 103.50. A zero sum
			// adds no entry.
			amount = amount.add(Amounts.of(r.getDecimal("Value")));
			amount = amount.add(Amounts.of(r.getDecimal("Interest")));
			amount = amount.add(Amounts.of(r.getDecimal("Fee")));
		}
		if(amount.isNonZero()) {
			DocumentEntry dje = new DocumentEntry(posName);
			dje.setType(6);
			dje.setCashRegisterId(cashRegisterId);
			dje.setDateTime(DateTimeFactory.fromDate(record.getDate("DateTime")));
			dje.setCashier(buildCashierNumber(record, session));
			dje.setDocumentNumber(buildDocumentNumber(record));
			dje.setBillAmount(amount);
			dje.setBillTotal(amount);
			pendingEntries.add(dje);
		}
	}
	
	/**
	 * Buduje numer paragonu.
	 * 
	 * @param record
	 * @return documentNumber
	 */
	private String buildDocumentNumber(DataRecord record) {
		String documentNumber = "";
		
		try {
				// The Z number is the second element the calculator returns for the shift.
				int[] numbers = ZReportCalculator.getInstance().calculate(record.getValue("shiftid"));
				int zShift = numbers[1];
				// The format is "T:<9> Z:<9> P:<9>", e.g. system 1207, Z 45 and fiscal 88 give
				// "T:000001207 Z:000000045 P:000000088". On a data error the number is empty.
				documentNumber = "T:" + padLeft(record.getInteger("SystemNumber") + "", "0", 9) + " Z:" + 
								 padLeft(zShift + "", "0", 9) + " P:" + 
								 padLeft(record.getInteger("fiscalNumber") + "","0",9);
			} catch (DataException ex) {
				owner.logError("Nie mo\u017cna przypisa\u0107 numeru dokumentu importowanego z kasy", ex);
			}
		return documentNumber;
	}
	
	/**
	 * Tworzy numer wewnetrzny paragonu na podstawie tagu posid
	 * 
	 * @param record
	 * @return documentNumber
	 */
	private String buildPosNumber(DataRecord record) {
		String documentNumber = "";
		// The number is "Z:" plus posid padded to 12 digits, e.g. "Z:000000004711", and is empty
		// on a data error.
		try {
			// Anulowania dodaj ze swoim numerem
			documentNumber = "Z:" + padLeft("" + record.getInteger("posid"), "0", 12);
		}
		catch(DataException ex) {
			owner.logError("Nie mo\u017cna przypisa\u0107 numeru dokumentu importowanego z kasy", ex);
		}		
		return documentNumber;
	}
	
	/**
	 * Buduje numer kasjera.
	 * 
	 * @param record
	 * @param session
	 * @return cashier
	 */
	private String buildCashierNumber(DataRecord record, Session session) {
		String cashier = "";
		try {
			int cashierId  = Amounts.of(record.getString("OperatorExtId")).toInt();
			
			// Kasjer wyszukiwany na podstawie identyfikatora
			DataRecord cashierRecord = CashierRepository.find(cashierId, session, false);
			if(cashierRecord != null) {				
				// The format is "N:<3 digits> I:<9 digits>", e.g. "N:007 I:000000123". It is empty
				// when the cashier is not found or on error.
				cashier = "N:" + padLeft(cashierRecord.getInteger("NrKasjera") + "","0",3)+
				          " I:" + padLeft(cashierId + "","0",9);					
			}
			else {
				// Nieznaleziony kasjer
				String message = "Nie mo\u017cna przypisa\u0107 kasjera do dokumentu importowanego z kasy, brak kasjera o uzid = "+cashierId;	
				owner.logError(message, new Exception(message));
			}
		}
		catch(NumberFormatException ex) {
			owner.logError("Nie mo\u017cna przypisa\u0107 kasjera do dokumentu importowanego z kasy", ex);
		}
		catch(DatabaseException ex) {
			owner.logError("Nie mozna przypisa\u0107 kasjera do dokumentu importowanego z kasy", ex);
			
		}
		return cashier;
	}
	
	/**
	 * Wypelnia lancuch wiodacymi symbolami.
	 * 
	 * @param value
	 * @param sign
	 * @param length
	 * @return result
	 */
	private String padLeft(String value, String sign, int length) {
		// Dlugosc lancucha wejsciowego
		int valueLength    = 0;
		
		if(value != null) { // Sprawdz, czy nie jest null				
			valueLength  = value.length();
		}
		// Ustaw ilosc zer
		int padCount = length	- valueLength;
		
		String result = value;
		for(int i = 0; i < padCount; i++) {			
			result = sign + result;
		}
		
		return result;
	}
	
	/**
	 * Wpisuje do bazy danych niezapisane rekordy.
	 * 
	 * @param session
	 * @throws ImportException
	 */
	public void flushEntries(Session session) throws ImportException {
		try {
			// Entries stay in the list after saving, and only clear or reset empties it.
			Iterator it = pendingEntries.iterator();
			while(it.hasNext()) {
				DocumentEntry entry = (DocumentEntry)it.next();
				
				entry.save(session, false);
			}
		}
		catch(DatabaseException ex) {
			throw new ImportException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Usuwa niezapisane bufory.
	 */
	public void clear() {
		pendingEntries.clear();
	}
	
	/**
	 * Przywraca ostatnio zapisany stan.
	 */
	public void reset() {
		pendingEntries.clear();
	}
	
}
