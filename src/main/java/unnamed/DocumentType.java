package unnamed;

/**
 * The code of a document type is its ordinal.
 */
public enum DocumentType {
	metJakFaktura;

	int code() {
		return ordinal();
	}
}
