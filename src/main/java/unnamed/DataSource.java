package unnamed;

/**
 * The data of a report: one record whose fields, named after the sections, hold each section's
 * rows as a list of records. An item reads the field of its own name in a row.
 */
public class DataSource {
    private final DataRecord data;

    public DataSource(DataRecord data) {
        this.data = data;
    }

    /**
     * A section with no rows, or none given, does not print.
     */
    public int getCount(String sectionName) {
        return getRowCount(sectionName);
    }

    public int getRowCount(String sectionName) {
        return data.has(sectionName) ? data.getList(sectionName).size() : 0;
    }

    public boolean hasData(String sectionName) {
        return getRowCount(sectionName) > 0;
    }

    /**
     * A table line reads its own row. Cells placed across a row read the rows that follow it, one
     * per cell index.
     */
    public String getText(String sectionName, int row, int index, String itemName) {
        String value = getRow(sectionName, row + index).getString(itemName);
        return value == null ? "" : value;
    }

    public String getText(String sectionName, String itemName) {
        return getText(sectionName, 0, 0, itemName);
    }

    /**
     * Image bytes come back as an ImageHolder, any other value as it is.
     */
    public Object getValue(String sectionName, String itemName) {
        Object value = getRow(sectionName, 0).getValue(itemName);
        return value instanceof byte[] ? new ImageHolder((byte[])value) : value;
    }

    private DataRecord getRow(String sectionName, int row) {
        return (DataRecord)data.getList(sectionName).get(row);
    }

}
