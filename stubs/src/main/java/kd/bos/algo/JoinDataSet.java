/* Stand-in for the host platform: a join being described. on() adds a pair of equal fields (all
 * pairs must match; null never matches), select() names the output columns taken from each side
 * ("field" or "expression as alias"), finish() builds the joined DataSet. Without select() every
 * column of both sides is kept. Outer joins fill the missing side with nulls.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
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
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        if (type == JoinType.CROSS ? !keys.isEmpty() : keys.isEmpty()) {
            throw new IllegalStateException(type == JoinType.CROSS ? "a cross join takes no on()" : "join without on()");
        }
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

        List<Object[]> leftRows = MemDataSet.rowsOf(left);
        List<Object[]> rightRows = MemDataSet.rowsOf(right);
        Map<List<Object>, List<Integer>> rightByKey = new HashMap<>();
        for (int r = 0; r < rightRows.size(); r++) {
            List<Object> key = key(rightRows.get(r), rk);
            if (key != null) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        boolean keepLeft = type == JoinType.LEFT || type == JoinType.FULL;
        boolean keepRight = type == JoinType.RIGHT || type == JoinType.FULL;
        boolean[] rightUsed = new boolean[rightRows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : leftRows) {
            List<Integer> matches;
            if (type == JoinType.CROSS) {
                matches = new ArrayList<>();
                for (int r = 0; r < rightRows.size(); r++) {
                    matches.add(r);
                }
            } else {
                List<Object> key = key(l, lk);
                matches = key == null ? null : rightByKey.get(key);
            }
            if (matches == null || matches.isEmpty()) {
                if (keepLeft) {
                    out.add(combine(li, l, ri, null));
                }
                continue;
            }
            for (int r : matches) {
                rightUsed[r] = true;
                out.add(combine(li, l, ri, rightRows.get(r)));
            }
        }
        if (keepRight) {
            for (int r = 0; r < rightRows.size(); r++) {
                if (!rightUsed[r]) {
                    out.add(combine(li, null, ri, rightRows.get(r)));
                }
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static List<Expr.Item> items(String[] select, RowMeta meta) {
        List<Expr.Item> items = new ArrayList<>();
        String[] names = select != null ? select : meta.getFieldNames();
        for (String name : names) {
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
            out[i] = l == null ? null : li.get(i).node().eval(l);
        }
        for (int i = 0; i < ri.size(); i++) {
            out[li.size() + i] = r == null ? null : ri.get(i).node().eval(r);
        }
        return out;
    }
}
