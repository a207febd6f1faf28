package unnamed;

/**
 * Kasjerzy (tabela Kasjer), wyszukiwani po identyfikatorze operatora.
 */
class CashierRepository {

	/**
	 * Zwraca wiersz kasjera albo null, gdy go nie ma.
	 */
	static DataRecord find(int cashierId, Session session, boolean closeSession) throws DatabaseException {
		try {
			return QueryHelper.readRow(session,
				"select UzId, NrKasjera from Kasjer where UzId = :uzId",
				QueryHelper.newParams("uzId", cashierId), null, closeSession);
		} catch (DataException e) {
			throw new DatabaseException("Odczyt kasjera " + cashierId, e);
		}
	}
}
