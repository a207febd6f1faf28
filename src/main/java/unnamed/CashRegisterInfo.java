package unnamed;

/**
 * Informacje o kasie.
 */
class CashRegisterInfo {
	
	/**
	 * Id kasy.
	 */
	private int cashRegisterId;
	
	/**
	 * Magazyn, w ktorym zarejestrowana jest kasa.
	 */
	private int warehouseId;
	
	/**
	 * Numer kasy.
	 */
	private int registerNumber;
	
	/**
	 * Nazwa kasy.
	 */
	private String registerName;
	
	/**
	 * Stanowisko.
	 */
	private String workstation;
	
	final CashRegisterImport owner;
	
	/**
	 * Tworzy obiekt.
	 * 
	 * @param record
	 */
	CashRegisterInfo(CashRegisterImport owner, DataRecord record) {
		this.owner = owner;
		// The fields are read from the columns numer, kasaid, magid, stanowisko and Nazwa of the
		// register record.
		registerNumber = record.getInteger("numer");
		cashRegisterId = record.getInteger("kasaid");
		warehouseId    = record.getInteger("magid");
		workstation    = record.getString("stanowisko");
		registerName   = record.getString("Nazwa");
	}
	
	/**
	 * Zwraca id kasy.
	 * 
	 * @return cashRegisterId
	 */
	int getCashRegisterId() {
		return cashRegisterId;
	}
	
	/**
	 * Zwraca id magazynu.
	 * 
	 * @return warehouseId
	 */
	int getWarehouseId() {
		return warehouseId;
	}

}
