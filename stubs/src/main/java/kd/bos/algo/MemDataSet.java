/* Stand-in for the host platform: the DataSet implementation, rows held in memory. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

public class MemDataSet implements DataSet {
    /** The DataSets created by each thread and not yet closed, for Algo.closeAllDataSet(). */
    private static final ThreadLocal<Set<MemDataSet>> OPEN =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new WeakHashMap<>()));

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;
    private boolean closed;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        int width = meta.getFieldCount();
        for (Object[] row : rows) {
            if (row.length != width) {
                throw new IllegalArgumentException("row of " + row.length + " values for " + width + " fields " + meta);
            }
        }
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
        OPEN.get().add(this);
    }

    static void closeAll() {
        for (MemDataSet ds : new ArrayList<>(OPEN.get())) {
            ds.close();
        }
        OPEN.get().clear();
    }

    /** The unread rows of a DataSet (all are MemDataSets), without consuming it. */
    static List<Object[]> rowsOf(DataSet ds) {
        return ((MemDataSet) ds).unread();
    }

    private List<Object[]> unread() {
        checkOpen();
        return rows.subList(cursor, rows.size());
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        checkOpen();
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        closed = true;
        rows.clear();
        OPEN.get().remove(this);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, unread());
    }

    @Override
    public JoinDataSet join(DataSet right) {
        checkOpen();
        return new JoinDataSet(this, right);
    }

    /** INNER is the only type. */
    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        // The type argument is ignored in this stub, so every join here is an inner join, unlike
        // the platform, where a type such as LEFT gives an outer join.
        return join(right);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        checkOpen();
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public DataSet filter(String expression) {
        Expr.Node test = Expr.parse(expression, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : unread()) {
            if (Expr.test(test, row)) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = null;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            if (parts.length > 2 || parts.length == 2 && !parts[1].matches("(?i)asc|desc")) {
                throw new IllegalArgumentException("bad order: " + spec);
            }
            int index = meta.requireIndex(parts[0]);
            Comparator<Object[]> one = (a, b) -> Values.compare(a[index], b[index]);
            if (parts.length == 2 && parts[1].toLowerCase(Locale.ROOT).equals("desc")) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        List<Object[]> out = new ArrayList<>(unread());
        if (order != null) {
            out.sort(order);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(unread());
        for (DataSet other : others) {
            if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of " + meta + " with " + other.getRowMeta());
            }
            out.addAll(rowsOf(other));
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Expr.Node node = Expr.parse(expression, meta);
        Field[] fields = java.util.Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(alias, node.type());
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : unread()) {
            Object[] wider = java.util.Arrays.copyOf(row, fields.length);
            wider[fields.length - 1] = node.eval(row);
            out.add(wider);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        Expr.Node[] tests = new Expr.Node[filters.length];
        List<List<Object[]>> parts = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            tests[i] = Expr.parse(filters[i], meta);
            parts.add(new ArrayList<>());
        }
        List<Object[]> other = new ArrayList<>();
        for (Object[] row : unread()) {
            List<Object[]> target = other;
            for (int i = 0; i < tests.length; i++) {
                if (Expr.test(tests[i], row)) {
                    target = parts.get(i);
                    break;
                }
            }
            target.add(row);
        }
        if (includeOther) {
            parts.add(other);
        }
        DataSet[] out = new DataSet[parts.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new MemDataSet(meta, parts.get(i));
        }
        return out;
    }

    @Override
    public String toString() {
        return "DataSet" + meta + " " + (closed ? "closed" : (rows.size() - cursor) + " unread rows");
    }
}
