/*
 * Pairs one document position with its optional receipt reference.
 */
package unnamed;

class ItemRecord {
    DocPosition item = null;
    String receiptInfo = null;
    
    public ItemRecord() {
        
    }
    
    public ItemRecord(DocPosition item)
    {
        this.item = item;
    }
}
