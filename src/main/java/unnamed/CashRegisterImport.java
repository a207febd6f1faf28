package unnamed;

import java.util.logging.Level;

/**
 * Import dokumentow sprzedazy z kasy PC Pos 7 Premium.
 * 
 * @see SalesImportHandler
 */
class CashRegisterImport implements SalesImportHandler {
	
	boolean enabled;
	
	/**
	 * Wartosc ustawienia ZaokraglacCenyMagPrzySumowaniu (domyslnie {@code 1}).
	 */
	int priceRounding = 1;
	
	/**
	 * Nazwa stanowiska przekazywana do dokumentow.
	 */
	private String posName;
	
	/**
	 * Informacje o kasie.
	 */
	CashRegisterInfo cashRegister;
	
	/**
	 * Poziom importu.
	 * 
	 * @see #CashRegisterImport
	 */
	private ImportLevel mode;
	
	/**
	 * Pozycje towarowe importu.
	 */
	private GoodsItems goodsItems;
	
	/**
	 * Tworzenie wpisow dzienniczka.
	 */
	private DocumentEntryBuilder documentBuilder;
	
	/**
	 * Rejestruje bledy i informacje.
	 */
	ImportLog importLog = null;
	
	/**
	 * Data importu.
	 */
	private DateTimeValue dateTime;
	
	/**
	 * Importowany dokument.
	 */
	PosDocument document;
	
	/**
	 * Ostatnio zapisany stan.
	 */
	private PosDocument savedDocument;
	
	/**
	 * Czy po zakonczeniu dokumentu zapisywac jego stan.
	 */
	private boolean autoCommit = true;
	
	/**
	 * Czy reguly maja byc numerowane.
	 */
	boolean useIndexedRules = false;			
	
	/**
	 * Tworzy nowy dokument do importu.
	 * Obiekt Session jest zamykany po utworzeniu.
	 * 
	 * @param mode
	 * @param dateTime
	 * @param enabled
	 * @param cashRegisterId
	 * @param useIndexedRules
	 * @param importLog
	 * @param session
	 * @param posName
	 * @throws ImportException
	 */
	CashRegisterImport(ImportLevel mode, DateTimeValue dateTime,
					   boolean enabled, int cashRegisterId,
					   boolean useIndexedRules,
					   ImportLog importLog, Session session,
					   String posName)
			throws ImportException  {
		// The order matters: the register is loaded first and the date is normalized before
		// initDocument, which reads both.
		try {
			this.mode = mode;
			this.posName = posName;
			this.enabled = enabled;
			loadCashRegister(cashRegisterId, session);
			this.importLog = importLog;
			priceRounding = loadRoundingMode(session);
			this.dateTime = normalizeDateTime(dateTime);
			this.useIndexedRules = useIndexedRules;
			// This runs last because it needs cashRegister and dateTime set, and it builds the
			// goods items and entry builder from them.
			initDocument(session, importLog);
		} finally {
			// The session is closed whether construction succeeds or throws, so callers must not
			// use it afterwards.
			session.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DateTimeValue getDateTime() {
		return DateTimeFactory.fromDate(CashRegisterLookup.toDate(dateTime));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCashRegisterId() {
		return cashRegister.getCashRegisterId();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Amount getTotalAmount() {
		// Returns zero rather than null when no document is held.
		if(document == null) {
			return Amounts.ZERO;
		} else {
			return document.getTotal();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Amount getPaymentAmount() {
		if(document == null) {
			return Amounts.ZERO;
		} else {
			return document.getPayment();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getWarehouseId() {
		return cashRegister.getWarehouseId();
	}
	
	/**
	 * Tworzy dokument na podstawie informacji o kasie.
	 * Obiekt Session nie bedzie zamykany.
	 * 
	 * @param session
	 * @param importLog
	 * @throws ImportException
	 */
	private void initDocument(Session session, ImportLog importLog) throws ImportException  {
		try {
			DataRecord dataRecord = DocumentFactory.create(cashRegister.getCashRegisterId(),
									dateTime,
									session,
									getPosName(),
									false,
									importLog);
			document = new PosDocument(dataRecord);
			// This first clone is the state that restoreSnapshot returns to until saveSnapshot is
			// called.
			savedDocument = (PosDocument) document.clone();
			// The goods items come from the "towary" list of the same record that the document
			// wraps.
			goodsItems = new GoodsItems(this, dataRecord.getList("towary"));
			documentBuilder = new DocumentEntryBuilder(this, mode, cashRegister.getCashRegisterId(), posName);			
		}
		catch (DataException ex) {
			throw new ImportException(ex.getMessage(), ex);
		}
	}

	/**
	 * Normalizuje date, odrzucajac czas.
	 *
	 * @param value
	 * @return Data bez czasu
	 */
	private DateTimeValue normalizeDateTime(DateTimeValue value) throws ImportException {
		// A null date selects today, and the time of day is always dropped, so 14:35 on a given
		// day becomes that day with no time part.
		if (value == null) {
			// Gdy wybrana data pusta
			value = DateTimeFactory.now();
		}
		try {
			return DateTimeFactory.of(value.getYear(), value.getMonth(), value.getDay());
		} catch (DateTimeException ex) {
			throw new ImportException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Laduje informacje o kasie.
	 * Obiekt Session nie bedzie zamykany.
	 * 
	 * @param cashRegisterId
	 * @param session
	 * @throws ImportException
	 */
	private void loadCashRegister(int cashRegisterId, Session session) throws ImportException {
		try {
			DataRecord record = CashRegisterRepository.find(cashRegisterId, session, false);
			
			if (record == null) {
				throw new ImportException(
					"W bazie pc marketa brak kasy typu PC Pos 7 Premium " +
					" o numerze " + cashRegisterId
				);
			}
			cashRegister = new CashRegisterInfo(this, record);
		} catch (DatabaseException ex) {
			throw new ImportException(ex.getMessage(), ex);
		} catch (DataException ex) {
			throw new ImportException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Laduje wartosc zaokraglenia.
	 * 
	 * @param session
	 * @throws ImportException
	 */
	private int loadRoundingMode(Session session) throws ImportException {
		try {
			String value = SettingsRepository.getString(
			    "Inne",
			    "ZaokraglacCenyMagPrzySumowaniu",
                session,
                false
            );
			// A missing setting defaults to 1 and spaces are trimmed. A non-numeric value fails
			// the whole import.
			return Integer.parseInt(value != null ? value.trim() : "1");
		} catch (DatabaseException ex) {
			throw new ImportException(ex.getMessage(), ex);
		} catch (DataException ex) {
			throw new ImportException(ex.getMessage(), ex);
		} catch (NumberFormatException e) {
			throw new ImportException(e.getMessage(), e);
		}
	}
	
	/**
	 * Zapisuje bledy do dziennika importu.
	 * 
	 * @param message
	 * @param e
	 */
	void logError(String message, Throwable e) {
		// Errors are silently not recorded when no import log was given.
		if (importLog != null) {
			importLog.log(Level.SEVERE, message, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	
	/**
	 * Sprawdza rekord, czy ma byc pominiety ze wzgledu na flage IsDocUpdated.
	 * 
	 * @param record
	 * @param session
	 * @param closeSession
	 * @throws ImportException
	 */
	@Override
	public boolean checkIsDocUpdated(
		DataRecord record,
		Session session,
		boolean closeSession
	) throws ImportException {
		try {
			boolean checkThisDoc = false;
			boolean skipThisDoc  = false;
			
			if (record.has("IsDocUpdated") && (record.getInteger("IsDocUpdated").intValue() == 1)) {
				skipThisDoc = true;
			}
			// Sprawdzanie flagi skipThisDoc jest mozliwe jedynie dla paragonow dzisiejszych    
			if(DateTimeFactory.fromDate(record.getDate("DateTime")).getDate().
				compareTo(DateTimeFactory.now().getDate()) == 0) {
				checkThisDoc = true;
			}
			// The database check runs only for today's receipts in mode All. Otherwise the flag
			// alone decides, so an older receipt with IsDocUpdated = 1 is always skipped.
			if (skipThisDoc && checkThisDoc && documentBuilder.mode == ImportLevel.All) {
				// The result becomes whether an entry with the same document number and date
				// already exists.
				skipThisDoc = documentBuilder.existsInDatabase(record, session);
				String number = "";
				// The number has the form "localposid:systemnumber", e.g. "3:1207", and is empty
				// when either field is absent.
				if (record.has("localposid") && record.has("systemnumber")) {
					number = record.getInteger("localposid") + ":" + record.getInteger("systemnumber");
				}
				String message  = "Paragon "+number+" zostal zweryfikowany z uwagi na flage IsDocUpdated, flaga zostala ustawiona na " + (skipThisDoc?"true":"false");
				if(importLog != null) {
					importLog.log(Level.INFO, message);
				}
			}
			
			return skipThisDoc;
		} catch (Exception e) {
			logError("[TPcmSalesImport.checkIsDocUpdated] "+e.getMessage(), e);
			throw new ImportException(e.getMessage(), e);
		} finally {
			// The session is closed here only on request, also after a failure.
			if (closeSession) {
				session.close();
			}
		}
		
	}
	
	@Override
	public void addProductsToDocument(
		DataRecord record,
		Session session,
		boolean closeSession
	) throws ImportException {
		try {
			boolean skipDocProcessing = false;
			// Updated receipts still go to the builder, which refreshes the payments of their
			// existing entry, but their goods and totals are not added again.
			if (record.has("IsDocUpdated") && (record.getInteger("IsDocUpdated").intValue() == 1)) {
				skipDocProcessing = true;
			}

			ItemsBuffer itemsBuffer = new ItemsBuffer(record,true);

			documentBuilder.addDocument(record, itemsBuffer, session);
			
			if(!skipDocProcessing) {
				// Items are added before the totals. The net total is TotalNetto minus
				// DepositReturned plus DepositSold, e.g. 100 - 5 + 2 = 97.
				RecordList items = record.getList("DocItems");
				goodsItems.addItems(items,itemsBuffer,session);
				// Ustaw sume
				// Ustaw podatek
				// Ustaw przeplyw
				// Ustaw bilans sprzedazy
				
				document.setNetTotal(record.getDecimal("TotalNetto").subtract(record.getDecimal("DepositReturned")).add(record.getDecimal("DepositSold")));
				document.setVat(record.getDecimal("TotalVat"));
				document.setToPay(record.getDecimal("TotalToPay"));
				document.setFlow(record.getDecimal("TotalBill").negate());

                // The balance is packaging sold minus packaging returned at warehouse price, e.g.
                // 12.00 - 4.50 = 7.50.
                Amount balance = Amounts.of(record.getDecimal("SprzedazOpakCenaMag")).subtract(Amounts.of(record.getDecimal("ZwrotOpakCenaMag")));

			    document.setSalesBalance(balance.toBigDecimal());

			    DateTimeValue time = DateTimeFactory.fromDate(record.getDate("DateTime"));
			    // The time is stored as seconds since midnight, e.g. 14:35:20 gives 52520.
			    document.setTimeSeconds(time.getHour() * 3600 + time.getMinute() * 60 + time.getSecond());
			}
			else {
				String number = "";
				if (record.has("localposid") && record.has("systemnumber")) {
					number = record.getInteger("localposid") + ":" + record.getInteger("systemnumber");
				}
				String message  = "Paragon "+number+" zostal pominiety z uwagi na flage IsDocUpdated";
				if(importLog != null) {
					importLog.log(Level.INFO, message);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			logError("Dodanie produkt\u00f3w do dokumentu importu sprzeda\u017cy", ex);
			// Any failure is logged and rethrown as ImportException.
			throw new ImportException(ex.getMessage(), ex);
		}
		finally {
			if(closeSession) {
				session.close();
			}
		}
	}
	
	/**
	 * Dodaje platnosci za rachunki do listy dokumentow importowanych z kasy.
	 * 
	 * @param record
	 * @param session
	 * @param closeSession
	 */
	@Override
	public void addBillPayments(DataRecord record, Session session, boolean closeSession) {
		try {
			// Errors are logged but not rethrown, so the import goes on with the next record.
			documentBuilder.addBillPayments(record, session);
		}
		catch(DataException ex) {
			ex.printStackTrace();
			logError("Dodanie p\u0142atno\u015bci za rachunki do listy dokument\u00f3w importowanych z kasy", ex);
		}
		finally {
			if(closeSession) {
				session.close();
			}
		}		
	}
	
	/**
	 * Dodaje do dziennika wpis o anulowaniu paragonu.
	 * 
	 * @param record
	 * @param session
	 * @param closeSession
	 */
	@Override
	public void addCancelledReceipt(DataRecord record, Session session, boolean closeSession) {
		try {
			documentBuilder.addCancelledEntry(record, session);
		}
		catch(DataException ex) {
			ex.printStackTrace();
			logError("Dodanie anulowanego paragonu do listy dokument\u00f3w importowanych z kasy", ex);
		}
		finally {
			if(closeSession) {
				session.close();
			}
		}
	}
	
	/**
	 * Dodaje wplate do dziennika.
	 * 
	 * @param record
	 * @param session
	 * @param closeSession
	 */
	@Override
	public void addDeposit(DataRecord record, Session session, boolean closeSession) {
		try {
			documentBuilder.addDepositEntry(record, session);
			DateTimeValue time = DateTimeFactory.fromDate(record.getDate("DateTime"));
			// The document's time follows the last deposit or withdrawal added.
			document.setTimeSeconds(time.getHour() * 3600 + time.getMinute() * 60 + time.getSecond());
		}
		catch(DataException ex) {
			ex.printStackTrace();
			logError("Dodanie wp\u0142aty do listy dokument\u00f3w importowanych z kasy", ex);
		}
		finally {
			if(closeSession) {
				session.close();
			}
		}		
	}
	
	/**
	 * Dodaje wyplate do dziennika.
	 * 
	 * @param record
	 * @param session
	 * @param closeSession
	 */
	@Override
	public void addWithdrawal(DataRecord record, Session session, boolean closeSession) {
		try {
			documentBuilder.addWithdrawalEntry(record, session);
			DateTimeValue time = DateTimeFactory.fromDate(record.getDate("DateTime"));
			document.setTimeSeconds(time.getHour() * 3600 + time.getMinute() * 60 + time.getSecond());
		}
		catch(DataException ex) {
			ex.printStackTrace();
			logError("Dodanie wyp\u0142aty do dokumentu importu sprzeda\u017cy", ex);
		}
		finally {
			if(closeSession) {
				session.close();
			}
		}		
	}
	
	/**
	 * Zakoncz i zapisz dokument.
	 * 
	 * @param session
	 * @param closeSession
	 * @throws ImportException
	 */
	@Override
	public void finishDocument(Session session, boolean closeSession) throws ImportException {
		try {
			
			// Goods and journal entries are written before the document itself.
			goodsItems.flush(session);					

			documentBuilder.flushEntries(session);
			
			document.save(session, false, importLog);
			// With autoCommit off, pending entries stay listed and the restore point is unchanged
			// until saveSnapshot is called.
			if(autoCommit) {
				saveSnapshot();
			}
		}
		catch(DatabaseException ex) {
			throw new ImportException(ex.getMessage(), ex);
		}
		catch(DataException ex) {
			throw new ImportException(ex.getMessage(), ex);
		}
		finally {
			if(closeSession) {
				session.close();
			}
		}		
	}

	/**
	 * Zapisuje aktualny stan importu.
	 */
	@Override
	public void saveSnapshot() {
		// This makes the current state the restore point: pending entries are dropped and the
		// document is cloned.
		goodsItems.saveSnapshot();	
		documentBuilder.clear();
        savedDocument = (PosDocument) document.clone();
	}
	
	/**
	 * Odtwarza ostatnio zapisany stan importu.
	 */
	@Override
	public void restoreSnapshot() {
		goodsItems.restoreSnapshot();
		documentBuilder.reset();
		// The saved state is cloned again, so later changes leave it intact for another restore.
		document = (PosDocument) savedDocument.clone();		
	}

	/**
	 * Zwraca nazwe stanowiska.
	 * 
	 * @return posName
	 */
	private String getPosName() {
		return posName;
	}

	/**
	 * Parsuje wartosc liczbowa.
	 *
	 * @param value
	 * @return Wartosc liczbowa.
	 * @throws ImportException gdy lancuch nie jest liczba
	 */
	static int parseIntOrThrow(String value) throws ImportException {
		try {
			// Null or non-numeric input raises ImportException.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ImportException(e.getMessage(), e);
		}
	}


}
