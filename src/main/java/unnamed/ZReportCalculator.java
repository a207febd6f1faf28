/*
 * Pulls every run of digits out of the text of a shift id, in order, and returns them as ints.
 * Fewer than two numbers raise a DataException. The single shared instance keeps no state.
 */
package unnamed;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Numery zapisane w identyfikatorze zmiany kasy, np. "3/45" daje {3, 45}; drugi to numer
 * raportu Z.
 */
class ZReportCalculator {

	private static final ZReportCalculator INSTANCE = new ZReportCalculator();

	private static final Pattern NUMBER = Pattern.compile("\\d+");

	static ZReportCalculator getInstance() {
		return INSTANCE;
	}

	int[] calculate(Object shiftId) {
		ArrayList numbers = new ArrayList();
		Matcher m = NUMBER.matcher(String.valueOf(shiftId));
		while (m.find()) {
			// A run of digits too large for an int makes Integer.valueOf throw
			// NumberFormatException.
			numbers.add(Integer.valueOf(m.group()));
		}
		if (numbers.size() < 2) {
			throw new DataException("Brak numeru raportu Z w identyfikatorze zmiany: " + shiftId);
		}
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) numbers.get(i)).intValue();
		}
		return result;
	}
}
