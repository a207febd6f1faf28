package unnamed;

import java.util.ArrayList;

/**
 * Linia paragonu (tabela ParagonPoz) z informacjami programu lojalnosciowego.
 */
class ReceiptItem {

	int kind;               // Rodzaj: 1 sprzedaz, 2 zwrot, 3 usluga, 0 inny
	int productId;          // TowId
	int vatCode;            // StawkaVat: stawka x 100, -1 zwolniona
	Amount quantity;        // Ilosc
	Amount netValue;        // Netto
	Amount grossValue;      // Brutto
	Integer receiptItemId;  // PozParagonuId
	ArrayList loyaltyInfo = new ArrayList();

	void setKind(int kind) {
		this.kind = kind;
	}

	void setProductId(int productId) {
		this.productId = productId;
	}

	void setVatCode(int vatCode) {
		this.vatCode = vatCode;
	}

	void setQuantity(Amount quantity) {
		this.quantity = quantity;
	}

	void setNetValue(Amount netValue) {
		this.netValue = netValue;
	}

	void setGrossValue(Amount grossValue) {
		this.grossValue = grossValue;
	}

	void setReceiptItemId(Integer receiptItemId) {
		this.receiptItemId = receiptItemId;
	}

	void addLoyaltyInfo(LoyaltyRuleInfo info) {
		loyaltyInfo.add(info);
	}
}
