/* Stand-in for the host platform: an inner join being described. on() adds a pair of equal fields
 * (all pairs must match; null never matches), select() names the output columns taken from each side
 * ("field" or "expression as alias"), finish() builds the joined DataSet.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        if (keys.isEmpty() || leftSelect == null) {
            throw new IllegalStateException("join without on() or select()");
        }
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Expr.Item> li = items(leftSelect, lm);
        List<Expr.Item> ri = items(rightSelect, rm);
        Field[] fields = new Field[li.size() + ri.size()];
        for (int i = 0; i < fields.length; i++) {
            Expr.Item item = i < li.size() ? li.get(i) : ri.get(i - li.size());
            fields[i] = new Field(item.alias(), item.node().type());
        }
        int[] lk = new int[keys.size()];
        int[] rk = new int[keys.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.requireIndex(keys.get(i)[0]);
            rk[i] = rm.requireIndex(keys.get(i)[1]);
        }

        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] r : MemDataSet.rowsOf(right)) {
            List<Object> key = key(r, rk);
            if (key != null) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : MemDataSet.rowsOf(left)) {
            // a null key (a null field) is never in the map
            for (Object[] r : rightByKey.getOrDefault(key(l, lk), List.of())) {
                out.add(combine(li, l, ri, r));
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static List<Expr.Item> items(String[] select, RowMeta meta) {
        List<Expr.Item> items = new ArrayList<>();
        for (String name : select) {
            items.add(Expr.parseItem(name, meta));
        }
        return items;
    }

    private static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int i : indexes) {
            if (row[i] == null) {
                return null;
            }
            key.add(Values.key(row[i]));
        }
        return key;
    }

    private static Object[] combine(List<Expr.Item> li, Object[] l, List<Expr.Item> ri, Object[] r) {
        Object[] out = new Object[li.size() + ri.size()];
        for (int i = 0; i < li.size(); i++) {
            out[i] = li.get(i).node().eval(l);
        }
        for (int i = 0; i < ri.size(); i++) {
            out[li.size() + i] = ri.get(i).node().eval(r);
        }
        return out;
    }
}
