/*
 * Holds one Dok row in memory. A document is built from a DataRecord, either directly or through
 * load. The set methods for amounts add to the running totals instead of replacing them, and save
 * writes the totals and time back to the row that already exists. recalc is separate: one update
 * rewrites Netto for every Dok row from its PozDok lines. The constructor reads DataRecord fields
 * named like the Dok columns.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Dokument (wiersz tabeli Dok).
 */
class PosDocument implements Cloneable {

	/**
	 * Kept boxed here, but save unboxes it with intValue, so a document must have a non-null id
	 * before save is called.
	 */
	Integer docId;          // DokId
	int docType;            // TypDok
	String docNumber;       // NrDok
	Date docDate;           // Data
	int posSource;          // Zrodlo
	int textDocType;        // TypTekstu
	/**
	 * Every amount starts at zero, so a document made with the no-argument constructor can take
	 * its first add straight away.
	 */
	BigDecimal netTotal = BigDecimal.ZERO;     // Netto
	BigDecimal vat = BigDecimal.ZERO;          // Podatek
	BigDecimal toPay = BigDecimal.ZERO;        // DoZaplaty
	BigDecimal salesBalance = BigDecimal.ZERO; // Saldo
	BigDecimal flow = BigDecimal.ZERO;         // Przeplyw
	int timeSeconds;        // CzasSek

	PosDocument() {
	}

	/**
	 * Tworzy dokument z rekordu wiersza Dok.
	 *
	 * @param record
	 */
	PosDocument(DataRecord record) {
		// DokId stays an Integer, while the other int fields are unboxed with intValue, so those
		// columns must come back non-null from getInteger.
		docId          = record.getInteger("DokId");
		docType        = record.getInteger("TypDok").intValue();
		docNumber      = record.getString("NrDok");
		docDate        = record.getDate("Data");
		posSource      = record.getInteger("Zrodlo").intValue();
		textDocType    = record.getInteger("TypTekstu").intValue();
		netTotal       = record.getDecimal("Netto");
		vat            = record.getDecimal("Podatek");
		toPay          = record.getDecimal("DoZaplaty");
		salesBalance   = record.getDecimal("Saldo");
		flow           = record.getDecimal("Przeplyw");
		timeSeconds    = record.getInteger("CzasSek").intValue();
	}

	/**
	 * The copy is shallow and shares the BigDecimal and Date references. The totals still grow
	 * apart, because each set method stores a new BigDecimal instead of changing the shared one.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone does not throw here and this branch
			// is not reached.
			throw new AssertionError(e);
		}
	}

	// One document holds a whole day: each receipt adds its values to the running totals.

	void setNetTotal(BigDecimal netTotal) {
		// For example, netTotal 6.00 followed by setNetTotal(7.99) leaves 13.99. A null argument
		// makes BigDecimal.add throw NullPointerException.
		this.netTotal = this.netTotal.add(netTotal);
	}

	void setVat(BigDecimal vat) {
		this.vat = this.vat.add(vat);
	}

	void setToPay(BigDecimal toPay) {
		this.toPay = this.toPay.add(toPay);
	}

	void setFlow(BigDecimal flow) {
		this.flow = this.flow.add(flow);
	}

	void setSalesBalance(BigDecimal balance) {
		this.salesBalance = this.salesBalance.add(balance);
	}

	void setTimeSeconds(int secondsSinceMidnight) {
		// Unlike the amounts, the time is replaced, so the last call wins.
		this.timeSeconds = secondsSinceMidnight;
	}

	Amount getTotal() {
		// Both getTotal and getPayment wrap the running totals as they stand, so they include
		// every add made so far.
		return Amounts.of(netTotal);
	}

	Amount getPayment() {
		return Amounts.of(toPay);
	}

	Integer getDocId() {
		return docId;
	}

	int getDocType() {
		return docType;
	}

	String getDocNumber() {
		return docNumber;
	}

	int getPosSource() {
		return posSource;
	}

	int getTextDocType() {
		return textDocType;
	}

	Date getDocDate() {
		return docDate;
	}

	/**
	 * Wczytuje dokument o podanym DokId.
	 */
	static PosDocument load(int docId, Session session, boolean closeSession) {
		// When no row has the id, readRow gives null, and the constructor then fails on it with a
		// NullPointerException.
		return new PosDocument(QueryHelper.readRow(session, "select * from Dok where DokId = :dDokId",
			QueryHelper.newParams("dDokId", docId), null, closeSession));
	}

	/**
	 * Przelicza sumy dokumentów z ich pozycji: Netto to suma wartości pozycji.
	 */
	static void recalc(Session session, boolean closeSession) {
		// The update has no where clause, so it rewrites Netto for every document. coalesce gives
		// 0 to documents that have no PozDok lines, and any Netto written by save is overwritten.
		QueryHelper.execute(session, "update Dok set Netto = (select coalesce(sum(p.Wartosc), 0) from PozDok p where p.DokId = Dok.DokId)",
			QueryHelper.newParams(), "", closeSession);
	}

	/**
	 * Zapisuje sumy i czas dokumentu w jego wierszu Dok (wstawionym przez DocumentFactory.create).
	 *
	 * @param session
	 * @param closeSession
	 * @param importLog
	 * @throws DatabaseException
	 */
	void save(Session session, boolean closeSession, ImportLog importLog) throws DatabaseException {
		try {
			// The update runs with closeSession false, so the session is closed only in the
			// finally below. That happens once, after a DataException has been wrapped.
			ArrayList params = QueryHelper.newParams("dokId", docId.intValue());
			params.add(QueryHelper.param("netto", netTotal));
			params.add(QueryHelper.param("podatek", vat));
			params.add(QueryHelper.param("doZaplaty", toPay));
			params.add(QueryHelper.param("saldo", salesBalance));
			params.add(QueryHelper.param("przeplyw", flow));
			params.add(QueryHelper.param("czasSek", Integer.valueOf(timeSeconds)));
			QueryHelper.execute(session,
				"update Dok set Netto = :netto, Podatek = :podatek, DoZaplaty = :doZaplaty, Saldo = :saldo, " +
				"Przeplyw = :przeplyw, CzasSek = :czasSek where DokId = :dokId",
				params, "", false);
		} catch (DataException e) {
			throw new DatabaseException("Zapis dokumentu " + docId, e);
		} finally {
			// The session is closed on failure too, and Session.close commits before closing.
			if (closeSession) {
				session.close();
			}
		}
	}
}
