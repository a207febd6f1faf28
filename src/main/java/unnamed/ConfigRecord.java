package unnamed;

/**
 * Every field is public and mutable, so any holder can reassign it after construction.
 */
public class ConfigRecord {

    public String title = "";
    public int majorVersion = 0;
    public int minorVersion = 0;
    public byte[] payload;
    public String label = "";
    public byte[] signature;
    public String source = "";

    /**
     * payload and signature start as zero-length arrays, not null.
     */
    public ConfigRecord() {
        this.payload = new byte[0];
        this.signature = new byte[0];
    }
}
