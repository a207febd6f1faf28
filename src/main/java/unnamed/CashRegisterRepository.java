package unnamed;

/**
 * Kasy (tabela Kasa).
 */
class CashRegisterRepository {

	/**
	 * Zwraca wiersz kasy albo null, gdy jej nie ma.
	 */
	static DataRecord find(int cashRegisterId, Session session, boolean closeSession) throws DatabaseException {
		try {
			return QueryHelper.readRow(session,
				"select Numer, KasaId, MagId, Stanowisko, Nazwa from Kasa where KasaId = :kasaId",
				QueryHelper.newParams("kasaId", cashRegisterId), null, closeSession);
		} catch (DataException e) {
			throw new DatabaseException("Odczyt kasy " + cashRegisterId, e);
		}
	}
}
