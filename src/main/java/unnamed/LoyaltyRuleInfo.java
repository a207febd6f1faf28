package unnamed;

/**
 * Informacja programu lojalnosciowego linii paragonu (tabela ParagonLojal).
 */
class LoyaltyRuleInfo {

	Integer ruleId;  // RegulaId
	String label;    // Etykieta
	int type;        // Typ
	Amount number;   // Liczba

	void setRuleId(Integer ruleId) {
		this.ruleId = ruleId;
	}

	void setLabel(String label) {
		this.label = label;
	}

	void setType(int type) {
		this.type = type;
	}

	void setNumber(Amount number) {
		this.number = number;
	}
}
