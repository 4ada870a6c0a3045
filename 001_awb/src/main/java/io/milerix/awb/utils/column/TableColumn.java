package io.milerix.awb.utils.column;

/**
 * Name and data type of one column of a table schema.
 */
public class TableColumn {

    private final String name;

    private final String type;

    /**
     * Both values are stored as given, and neither is checked or normalized.
     */
    public TableColumn(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
