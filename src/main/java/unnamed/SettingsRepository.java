/*
 * Reads single Konfig values by group and name. A DataException from the query is wrapped in a
 * DatabaseException that names the setting.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Ustawienia (tabela Konfig).
 */
class SettingsRepository {

	/**
	 * Zwraca wartosc ustawienia albo null, gdy go nie ma.
	 */
	static String getString(String group, String name, Session session, boolean closeSession) throws DatabaseException {
		try {
			ArrayList params = QueryHelper.newParams();
			params.add(QueryHelper.param("grupa", group));
			params.add(QueryHelper.param("nazwa", name));
			DataRecord row = QueryHelper.readRow(session,
				"select ParWartosc from Konfig where ParGrupa = :grupa and ParNazwa = :nazwa",
				params, null, closeSession);
			// null when no row matches. When several rows match, readRow gives the first one.
			return row == null ? null : row.getString("ParWartosc");
		} catch (DataException e) {
			throw new DatabaseException("Odczyt ustawienia " + group + "/" + name, e);
		}
	}
}
