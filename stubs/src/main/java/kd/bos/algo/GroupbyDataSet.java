/* Stand-in for the host platform: a grouping being described. finish() gives one row per distinct
 * combination of the group fields, in order of first appearance, followed by one column per
 * aggregate. Without aggregates it lists the distinct combinations.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> maxPs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields.clone();
    }

    /**
     * For each group, the value of valueField in the row where maxField is largest (the first
     * such row on ties; rows with a null maxField are skipped), in a column named valueField.
     */
    public GroupbyDataSet maxP(String maxField, String valueField) {
        maxPs.add(new String[]{maxField, valueField});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int width = groupFields.length + maxPs.size();
        Field[] fields = new Field[width];
        int[] groupIdx = new int[groupFields.length];
        for (int i = 0; i < groupIdx.length; i++) {
            groupIdx[i] = meta.requireIndex(groupFields[i]);
            fields[i] = new Field(groupFields[i], meta.getField(groupIdx[i]).getDataType());
        }
        int[] maxIdx = new int[maxPs.size()];
        int[] valueIdx = new int[maxPs.size()];
        for (int i = 0; i < maxIdx.length; i++) {
            maxIdx[i] = meta.requireIndex(maxPs.get(i)[0]);
            valueIdx[i] = meta.requireIndex(maxPs.get(i)[1]);
            fields[groupIdx.length + i] = new Field(maxPs.get(i)[1], meta.getField(valueIdx[i]).getDataType());
        }

        Map<List<Object>, Object[][]> groups = new LinkedHashMap<>();
        for (Object[] row : MemDataSet.rowsOf(source)) {
            List<Object> key = new ArrayList<>(groupIdx.length);
            for (int i : groupIdx) {
                key.add(Values.key(row[i]));
            }
            // [0] is the output row, [1] the largest maxField value seen per aggregate
            Object[][] group = groups.get(key);
            if (group == null) {
                group = new Object[][]{new Object[width], new Object[maxIdx.length]};
                for (int i = 0; i < groupIdx.length; i++) {
                    group[0][i] = row[groupIdx[i]];
                }
                groups.put(key, group);
            }
            for (int i = 0; i < maxIdx.length; i++) {
                Object candidate = row[maxIdx[i]];
                Object best = group[1][i];
                if (candidate != null && (best == null || Values.compare(candidate, best) > 0)) {
                    group[1][i] = candidate;
                    group[0][groupIdx.length + i] = row[valueIdx[i]];
                }
            }
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (Object[][] group : groups.values()) {
            out.add(group[0]);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }
}
