package unnamed;

import java.math.BigDecimal;

/**
 * Odczyt pol nieobowiazkowych: brak pola albo null czyta sie jako "" lub zero.
 */
class FieldReader {

	private static boolean isAbsent(DataRecord record, String field) {
		return !record.has(field) || record.getObject(field) == null;
	}

	static String readString(DataRecord record, String field) {
		if (isAbsent(record, field)) {
			return "";
		}
		return record.getString(field);
	}

	static int readInt(DataRecord record, String field) {
		if (isAbsent(record, field)) {
			return 0;
		}
		return record.getInteger(field).intValue();
	}

	static BigDecimal readAmount(DataRecord record, String field) {
		if (isAbsent(record, field)) {
			return BigDecimal.ZERO;
		}
		return record.getDecimal(field);
	}

	/**
	 * Zwraca wartosc wpisu key=value z tekstu opisu (wpisy rozdzielone srednikami lub
	 * koncami linii), albo "" gdy go nie ma.
	 */
	static String extractValue(String text, String key) {
		for (String entry : text.split("[;\\r\\n]")) {
			int eq = entry.indexOf('=');
			if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(key)) {
				return entry.substring(eq + 1);
			}
		}
		return "";
	}
}
