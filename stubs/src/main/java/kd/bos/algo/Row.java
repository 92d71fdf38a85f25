/* Stand-in for the host platform: one row read from a DataSet; fields are found by name ignoring case, or by position. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public final class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.requireIndex(name)];
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    /** A null value reads as false. */
    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
