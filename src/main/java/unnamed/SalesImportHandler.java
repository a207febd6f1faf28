/*
 * Declares the steps of importing one register's day. Per-record calls add receipts, cancelled
 * receipts, bill payments, deposits and withdrawals. finishDocument ends the document, and
 * getTotalAmount and getPaymentAmount then report its totals, which is the order
 * SalesImportExample follows.
 */
package unnamed;

/**
 * Import sprzedazy jednej kasy z jednego dnia do dokumentu sprzedazy i dziennika kasy.
 */
interface SalesImportHandler {

	DateTimeValue getDateTime();

	int getCashRegisterId();

	Amount getTotalAmount();

	Amount getPaymentAmount();

	int getWarehouseId();

	void setAutoCommit(boolean autoCommit);

	boolean checkIsDocUpdated(DataRecord record, Session session, boolean closeSession) throws ImportException;

	void addProductsToDocument(DataRecord record, Session session, boolean closeSession) throws ImportException;

	void addBillPayments(DataRecord record, Session session, boolean closeSession);

	void addCancelledReceipt(DataRecord record, Session session, boolean closeSession);

	void addDeposit(DataRecord record, Session session, boolean closeSession);

	void addWithdrawal(DataRecord record, Session session, boolean closeSession);

	void finishDocument(Session session, boolean closeSession) throws ImportException;

	void saveSnapshot();

	void restoreSnapshot();
}
