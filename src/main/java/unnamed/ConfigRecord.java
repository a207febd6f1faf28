/*
 * Holds two unrelated sets of data: public fields that default to empty strings, zero versions and
 * empty byte arrays, and a private group, name and value reached only through getters and setters.
 * The row constructor fills only name and value.
 */
package unnamed;

public class ConfigRecord {

    public String title = "";
    public int majorVersion = 0;
    public int minorVersion = 0;
    public byte[] payload;
    public String label = "";
    public byte[] signature;
    public String source = "";

    // A Konfig row: ParGrupa, ParNazwa, ParWartosc.
    private String group;
    private String name;
    private String value;

    public ConfigRecord() {
        this.payload = new byte[0];
        this.signature = new byte[0];
    }

    /**
     * A Konfig row as read by a query of ParNazwa and ParWartosc.
     */
    public ConfigRecord(Struct row) {
        // Runs the no-argument constructor first so payload and signature start as empty arrays;
        // group stays null.
        this();
        name = row.getString("ParNazwa");
        value = row.getString("ParWartosc");
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
