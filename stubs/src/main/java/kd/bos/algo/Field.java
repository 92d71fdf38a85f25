/* Stand-in for the host platform: one column of a DataSet, a name and a type. */
package kd.bos.algo;

public final class Field {
    private final String alias;
    private final DataType dataType;

    public Field(String alias, DataType dataType) {
        if (alias == null || alias.isEmpty()) {
            throw new IllegalArgumentException("field name is empty");
        }
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return alias + " " + dataType;
    }
}
