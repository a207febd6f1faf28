/*
 * Holds one cash-journal entry in memory and writes it to the Paragon table. It also writes the
 * entry's lines (ParagonPoz, each with its ParagonLojal rows), its rules (ParagonRegula) and its
 * currency payments (ParagonWaluta). Callers fill the entry through the setters and add methods,
 * then call save. save inserts the head row, takes the generated ParId and uses it as the key for
 * each child insert before passing control to post. find instead loads only the id and position
 * name of an existing row, which is what update and post need to rewrite the payments. save, post
 * and update close the session only when closeSession is true.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Wpis dziennika kasy (tabela Paragon) z liniami, regulami i platnosciami w walutach.
 * Typ: 0/1 paragon bez/z kontrahentem, 6 wplata, 7 wyplata, 8 anulowanie, 9 usuniete linie.
 */
class DocumentEntry {

	/**
	 * Null until save or find assigns it; getId, saveItem and post unbox it, so they need one of
	 * those two calls first.
	 */
	private Integer id;                 // ParId, nadawany przy zapisie
	private int type;                   // Typ
	private int cashRegisterId;         // KasaId
	private String posName;             // Stanowisko
	private String customerKey;         // KluczKlienta
	private DateTimeValue dateTime;     // Data
	private String cashier;             // Kasjer
	private String documentNumber;      // NrDok
	private Integer systemNumber;       // NrSystemowy
	private BigDecimal discount;        // Rabat
	private BigDecimal totalToPay;      // DoZaplaty
	private BigDecimal depositSold;     // KaucjaSprzedana
	private BigDecimal depositReturned; // KaucjaZwrocona
	private Integer customerExtId;      // KontrExtId
	private String customerNip;         // NIP
	private String gtuCodes;            // GrupyGTU
	private Amount billAmount;          // Kwota
	private Amount billTotal;           // SumaRachunkow

	// Platnosci, kolumny Gotowka, Karta, Bon, Kredyt, Przelew, Czek, Inne.
	private static final String[] PAYMENT_COLUMNS = {"Gotowka", "Karta", "Bon", "Kredyt", "Przelew", "Czek", "Inne"};
	/**
	 * Indices into payments; they follow the order of PAYMENT_COLUMNS, which paymentParams relies
	 * on to pair each amount with its column name.
	 */
	private static final int CASH = 0, CARD = 1, VOUCHER = 2, CREDIT = 3, TRANSFER = 4, CHEQUE = 5, OTHER = 6;
	/**
	 * Every slot starts at zero, so the add methods can sum onto it without a null check, and
	 * payment kinds never touched are written as zero rather than null.
	 */
	private final Amount[] payments = {Amounts.ZERO, Amounts.ZERO, Amounts.ZERO, Amounts.ZERO,
	                                   Amounts.ZERO, Amounts.ZERO, Amounts.ZERO};
	private Amount totalPaid = Amounts.ZERO; // Zaplacono
	/**
	 * Each element is an Object[] of currency id, rate, amount in currency and amount, in the
	 * order post reads them by index.
	 */
	private final ArrayList currencyPayments = new ArrayList(); // ParagonWaluta

	private final ArrayList items = new ArrayList();
	/**
	 * Each element is an Integer[] of rule id and number; the number is null for rules added
	 * through addRule.
	 */
	private final ArrayList rules = new ArrayList();

	/**
	 * @param posName nazwa stanowiska
	 */
	DocumentEntry(String posName) {
		this.posName = posName;
	}

	/**
	 * Szuka wpisu kasy o danym numerze i czasie. Platnosci nie sa czytane: znaleziony wpis
	 * dostaje nowe (update, post).
	 *
	 * @return wpis albo null
	 */
	static DocumentEntry find(Session session, int cashRegisterId, String documentNumber, DateTimeValue dateTime, boolean closeSession) {
		// The row is looked up by register, document number and timestamp together; all three must
		// match.
		ArrayList params = QueryHelper.newParams("kasaId", cashRegisterId);
		params.add(QueryHelper.param("nrDok", documentNumber));
		params.add(QueryHelper.param("data", dateTime));
		DataRecord row = QueryHelper.readRow(session,
			"select ParId, Stanowisko from Paragon where KasaId = :kasaId and NrDok = :nrDok and Data = :data",
			params, null, closeSession);
		// No matching row gives null, not an exception.
		if (row == null) {
			return null;
		}
		// Only ParId and Stanowisko come from the row; the other key values are copied from the
		// arguments, while type, amounts, lines and payments stay at their defaults.
		DocumentEntry entry = new DocumentEntry(row.getString("Stanowisko"));
		entry.id = row.getInteger("ParId");
		entry.cashRegisterId = cashRegisterId;
		entry.documentNumber = documentNumber;
		entry.dateTime = dateTime;
		return entry;
	}

	/**
	 * Throws NullPointerException from unboxing if neither find nor save has set the id.
	 */
	int getId() {
		return id.intValue();
	}

	DateTimeValue getDateTime() {
		return dateTime;
	}

	void setType(int type) {
		this.type = type;
	}

	void setCashRegisterId(int cashRegisterId) {
		this.cashRegisterId = cashRegisterId;
	}

	/**
	 * Alias: a POS id is stored as the cash register id (KasaId), not in posName.
	 */
	void setPosId(int posId) {
		setCashRegisterId(posId);
	}

	void setCustomerKey(String customerKey) {
		this.customerKey = customerKey;
	}

	/**
	 * Alias: the description text is stored as the customer key (KluczKlienta).
	 */
	void setDescription(String customerKey) {
		setCustomerKey(customerKey);
	}

	void setDateTime(DateTimeValue dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * Alias of setDateTime; the value keeps its time part.
	 */
	void setDate(DateTimeValue date) {
		setDateTime(date);
	}

	void setCashier(String cashierLabel) {
		this.cashier = cashierLabel;
	}

	/**
	 * Alias: the operator label is stored as the cashier (Kasjer).
	 */
	void setOperator(String cashierLabel) {
		setCashier(cashierLabel);
	}

	void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}

	/**
	 * Alias: the receipt number is stored as the document number (NrDok).
	 */
	void setReceiptNumber(String receiptNumber) {
		setDocumentNumber(receiptNumber);
	}

	/**
	 * Boxed so that an entry whose number was never set writes null to NrSystemowy.
	 */
	void setSystemNumber(int systemNumber) {
		this.systemNumber = Integer.valueOf(systemNumber);
	}

	void setDiscount(BigDecimal totalDiscount) {
		this.discount = totalDiscount;
	}

	/**
	 * Alias of setDiscount.
	 */
	void setTotalDiscount(BigDecimal totalDiscount) {
		setDiscount(totalDiscount);
	}

	void setTotalToPay(BigDecimal totalToPay) {
		this.totalToPay = totalToPay;
	}

	void setDepositSold(BigDecimal value) {
		this.depositSold = value;
	}

	void setDepositReturned(BigDecimal value) {
		this.depositReturned = value;
	}

	/**
	 * Boxed so that an entry with no external customer writes null to KontrExtId.
	 */
	void setCustomerExtId(int customerExtId) {
		this.customerExtId = Integer.valueOf(customerExtId);
	}

	void setCustomerNip(String nip) {
		this.customerNip = nip;
	}

	void setGtuCodes(String gtu) {
		this.gtuCodes = gtu;
	}

	void setBillAmount(Amount amount) {
		this.billAmount = amount;
	}

	void setBillTotal(Amount amount) {
		this.billTotal = amount;
	}

	/**
	 * The set methods replace a payment kind's amount, while the add methods below sum onto it.
	 * For example, addCash(10) then addCash(5) leaves 15, and a following setCash(3) leaves 3.
	 */
	void setCash(Amount amount) {
		payments[CASH] = amount;
	}

	void setCard(Amount amount) {
		payments[CARD] = amount;
	}

	void setVoucher(Amount amount) {
		payments[VOUCHER] = amount;
	}

	void setCredit(Amount amount) {
		payments[CREDIT] = amount;
	}

	void setTransfer(Amount amount) {
		payments[TRANSFER] = amount;
	}

	void setCheque(Amount amount) {
		payments[CHEQUE] = amount;
	}

	void setOther(Amount amount) {
		payments[OTHER] = amount;
	}

	void addCash(Amount amount) {
		payments[CASH] = payments[CASH].plus(amount);
	}

	void addCard(Amount amount) {
		payments[CARD] = payments[CARD].plus(amount);
	}

	void addVoucher(Amount amount) {
		payments[VOUCHER] = payments[VOUCHER].plus(amount);
	}

	void addCredit(Amount amount) {
		payments[CREDIT] = payments[CREDIT].plus(amount);
	}

	// Platnosc bankowa to przelew.
	void addBank(Amount amount) {
		payments[TRANSFER] = payments[TRANSFER].plus(amount);
	}

	void addOther(Amount amount) {
		payments[OTHER] = payments[OTHER].plus(amount);
	}

	/**
	 * Zaplacono is accumulated separately from the per-kind payments; nothing here ties it to
	 * their sum.
	 */
	void addTotalPaid(Amount amount) {
		totalPaid = totalPaid.plus(amount);
	}

	/**
	 * Appends rather than replaces, so two calls for the same currency produce two ParagonWaluta
	 * rows.
	 */
	void addCurrencyPayment(int currencyId, Amount rate, Amount totalInCurrency, Amount total) {
		currencyPayments.add(new Object[] {Integer.valueOf(currencyId), rate, totalInCurrency, total});
	}

	void addItem(ReceiptItem item) {
		items.add(item);
	}

	/**
	 * Stores the rule with a null Numer.
	 */
	void addRule(int ruleId, DataRecord ruleRecord) {
		rules.add(new Integer[] {Integer.valueOf(ruleId), null});
	}

	/**
	 * The number is written to the Numer column of ParagonRegula.
	 */
	void addRuleNumbered(int ruleId, DataRecord ruleRecord, int number) {
		rules.add(new Integer[] {Integer.valueOf(ruleId), Integer.valueOf(number)});
	}

	/**
	 * Wstawia wpis z liniami, regulami i platnosciami; nadaje mu id.
	 */
	void save(Session session, boolean closeSession) throws DatabaseException {
		try {
			// Starts from the payment and Zaplacono parameters and appends the head fields to the
			// same list.
			ArrayList params = paymentParams();
			params.add(QueryHelper.param("typ", Integer.valueOf(type)));
			params.add(QueryHelper.param("kasaId", Integer.valueOf(cashRegisterId)));
			params.add(QueryHelper.param("stanowisko", posName));
			params.add(QueryHelper.param("kluczKlienta", customerKey));
			params.add(QueryHelper.param("data", dateTime));
			params.add(QueryHelper.param("kasjer", cashier));
			params.add(QueryHelper.param("nrDok", documentNumber));
			params.add(QueryHelper.param("nrSystemowy", systemNumber));
			params.add(QueryHelper.param("rabat", discount));
			params.add(QueryHelper.param("doZaplaty", totalToPay));
			params.add(QueryHelper.param("kaucjaSprzedana", depositSold));
			params.add(QueryHelper.param("kaucjaZwrocona", depositReturned));
			params.add(QueryHelper.param("kontrExtId", customerExtId));
			params.add(QueryHelper.param("nip", customerNip));
			params.add(QueryHelper.param("grupyGtu", gtuCodes));
			params.add(QueryHelper.param("kwota", billAmount));
			params.add(QueryHelper.param("sumaRachunkow", billTotal));
			// Running the insert inside "select ... from final table" returns the generated ParId
			// in the same statement. The session is kept open (false) because the child inserts
			// below need it and need this id.
			id = QueryHelper.readRow(session,
				"select ParId from final table (insert into Paragon (Typ, KasaId, Stanowisko, KluczKlienta, Data, Kasjer, NrDok, " +
				"NrSystemowy, Rabat, DoZaplaty, KaucjaSprzedana, KaucjaZwrocona, KontrExtId, NIP, GrupyGTU, Kwota, SumaRachunkow, " +
				"Gotowka, Karta, Bon, Kredyt, Przelew, Czek, Inne, Zaplacono) values (:typ, :kasaId, :stanowisko, :kluczKlienta, " +
				":data, :kasjer, :nrDok, :nrSystemowy, :rabat, :doZaplaty, :kaucjaSprzedana, :kaucjaZwrocona, :kontrExtId, :nip, " +
				":grupyGtu, :kwota, :sumaRachunkow, :gotowka, :karta, :bon, :kredyt, :przelew, :czek, :inne, :zaplacono))",
				params, null, false).getInteger("ParId");
			// Lines are inserted only after the head, because each one references the new ParId.
			for (Iterator it = items.iterator(); it.hasNext();) {
				saveItem((ReceiptItem) it.next(), session);
			}
			// One ParagonRegula row per added rule, in the order they were added.
			for (Iterator it = rules.iterator(); it.hasNext();) {
				Integer[] rule = (Integer[]) it.next();
				ArrayList ruleParams = QueryHelper.newParams("parId", id.intValue());
				ruleParams.add(QueryHelper.param("regulaId", rule[0]));
				ruleParams.add(QueryHelper.param("numer", rule[1]));
				QueryHelper.execute(session,
					"insert into ParagonRegula (ParId, RegulaId, Numer) values (:parId, :regulaId, :numer)",
					ruleParams, "", false);
			}
			// Currency payments are inserted without deleting first, since a newly inserted entry
			// has none yet. post gets false so that only the finally below decides whether to
			// close the session.
			post(false, session, false);
		} catch (DataException e) {
			// Any DataException from these statements is rethrown as DatabaseException naming the
			// document number; statements already executed are not undone here.
			throw new DatabaseException("Zapis wpisu dziennika " + documentNumber, e);
		} finally {
			// Runs on success and on failure alike.
			if (closeSession) {
				session.close();
			}
		}
	}

	/**
	 * Inserts one line under the entry's ParId and takes its generated ParPozId, which keys the
	 * line's loyalty rows; it needs id, so save calls it only after the head insert.
	 */
	private void saveItem(ReceiptItem item, Session session) {
		ArrayList params = QueryHelper.newParams("parId", id.intValue());
		params.add(QueryHelper.param("rodzaj", Integer.valueOf(item.kind)));
		params.add(QueryHelper.param("towId", Integer.valueOf(item.productId)));
		params.add(QueryHelper.param("stawkaVat", Integer.valueOf(item.vatCode)));
		params.add(QueryHelper.param("ilosc", item.quantity));
		params.add(QueryHelper.param("netto", item.netValue));
		params.add(QueryHelper.param("brutto", item.grossValue));
		params.add(QueryHelper.param("pozParagonuId", item.receiptItemId));
		Integer itemId = QueryHelper.readRow(session,
			"select ParPozId from final table (insert into ParagonPoz (ParId, Rodzaj, TowId, StawkaVat, Ilosc, Netto, Brutto, " +
			"PozParagonuId) values (:parId, :rodzaj, :towId, :stawkaVat, :ilosc, :netto, :brutto, :pozParagonuId))",
			params, null, false).getInteger("ParPozId");
		// One ParagonLojal row per LoyaltyRuleInfo of the line; a line with an empty loyaltyInfo
		// list gets none.
		for (Iterator it = item.loyaltyInfo.iterator(); it.hasNext();) {
			LoyaltyRuleInfo info = (LoyaltyRuleInfo) it.next();
			ArrayList infoParams = QueryHelper.newParams("parPozId", itemId.intValue());
			infoParams.add(QueryHelper.param("regulaId", info.ruleId));
			infoParams.add(QueryHelper.param("etykieta", info.label));
			infoParams.add(QueryHelper.param("typ", Integer.valueOf(info.type)));
			infoParams.add(QueryHelper.param("liczba", info.number));
			QueryHelper.execute(session,
				"insert into ParagonLojal (ParPozId, RegulaId, Etykieta, Typ, Liczba) values (:parPozId, :regulaId, :etykieta, :typ, :liczba)",
				infoParams, "", false);
		}
	}

	/**
	 * Zapisuje platnosci w walutach wpisu; z replace usuwa najpierw zapisane.
	 */
	void post(boolean replace, Session session, boolean closeSession) throws DatabaseException {
		try {
			// With replace, every ParagonWaluta row of the entry is removed first, so rewriting
			// the payments of a found entry does not add them twice; without replace, rows are
			// only added.
			if (replace) {
				QueryHelper.execute(session, "delete from ParagonWaluta where ParId = :parId",
					QueryHelper.newParams("parId", id.intValue()), "", false);
			}
			// Index 0 to 3 of each stored array map to WalutaId, Kurs, KwotaWal and Kwota,
			// matching addCurrencyPayment.
			for (Iterator it = currencyPayments.iterator(); it.hasNext();) {
				Object[] payment = (Object[]) it.next();
				ArrayList params = QueryHelper.newParams("parId", id.intValue());
				params.add(QueryHelper.param("walutaId", payment[0]));
				params.add(QueryHelper.param("kurs", payment[1]));
				params.add(QueryHelper.param("kwotaWal", payment[2]));
				params.add(QueryHelper.param("kwota", payment[3]));
				QueryHelper.execute(session,
					"insert into ParagonWaluta (ParId, WalutaId, Kurs, KwotaWal, Kwota) values (:parId, :walutaId, :kurs, :kwotaWal, :kwota)",
					params, "", false);
			}
		} catch (DataException e) {
			throw new DatabaseException("Zapis platnosci wpisu dziennika " + documentNumber, e);
		} finally {
			if (closeSession) {
				session.close();
			}
		}
	}

	/**
	 * Zapisuje platnosci wpisu w jego wierszu.
	 */
	void update(Session session, boolean closeSession) throws DatabaseException {
		try {
			// Rewrites only the payment columns and Zaplacono of the row with this ParId; head
			// fields and child rows stay as stored.
			ArrayList params = paymentParams();
			params.add(QueryHelper.param("parId", id));
			QueryHelper.execute(session,
				"update Paragon set Gotowka = :gotowka, Karta = :karta, Bon = :bon, Kredyt = :kredyt, Przelew = :przelew, " +
				"Czek = :czek, Inne = :inne, Zaplacono = :zaplacono where ParId = :parId",
				params, "", false);
		} catch (DataException e) {
			throw new DatabaseException("Zapis wpisu dziennika " + documentNumber, e);
		} finally {
			if (closeSession) {
				session.close();
			}
		}
	}

	/**
	 * Builds one parameter per payment kind, named from PAYMENT_COLUMNS and taking the payments
	 * value at the same index, then Zaplacono; save and update share it.
	 */
	private ArrayList paymentParams() {
		ArrayList params = QueryHelper.newParams();
		for (int i = 0; i < PAYMENT_COLUMNS.length; i++) {
			params.add(QueryHelper.param(PAYMENT_COLUMNS[i], payments[i]));
		}
		params.add(QueryHelper.param("zaplacono", totalPaid));
		return params;
	}
}
