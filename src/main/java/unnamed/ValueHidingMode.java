/*
 * Three constants, each with a fixed int code from 0 to 2 that matches its ordinal.
 */
package unnamed;

public enum ValueHidingMode {
	Nie(0),
	BezKwotDokTowarowKontrahentow(1),
	BezKwotDokTowarow(2);

	private int code;

	private ValueHidingMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
