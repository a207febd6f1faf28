package unnamed;

/**
 * Rodzaj towaru z kasy: 1 towar, 2 usluga; kazdy inny ma kod 0.
 */
class ProductType {

	private static final int GOODS = 1;
	private static final int SERVICE = 2;

	private final int productType;

	ProductType(int productType) {
		this.productType = productType;
	}

	int toCode() {
		return productType == GOODS || productType == SERVICE ? productType : 0;
	}
}
