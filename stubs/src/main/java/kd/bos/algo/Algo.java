/* Stand-in for the host platform: the entry point that makes DataSets from inputs or from rows. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    /** Closes every DataSet the current thread has made and not closed yet. */
    public static void closeAllDataSet() {
        MemDataSet.closeAll();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        return new MemDataSet(rowMeta, rows);
    }

    /** Reads every input and returns all their rows, one input after the other. */
    public DataSet createDataSet(Input[] inputs) {
        if (inputs.length == 0) {
            return new MemDataSet(new RowMeta(new Field[0]), new ArrayList<>());
        }
        DataSet[] parts = new DataSet[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            parts[i] = read(inputs[i]);
        }
        if (parts.length == 1) {
            return parts[0];
        }
        DataSet all = parts[0].union(java.util.Arrays.copyOfRange(parts, 1, parts.length));
        for (DataSet part : parts) {
            part.close();
        }
        return all;
    }

    private DataSet read(Input input) {
        if (input instanceof OrmInput) {
            OrmInput in = (OrmInput) input;
            return QueryServiceHelper.queryDataSet(key(in.algoKey()), in.entityName(), in.selectFields(), in.filters(), null);
        }
        if (input instanceof DbInput) {
            DbInput in = (DbInput) input;
            DataSet ds = DB.queryDataSet(key(in.algoKey()), new DBRoute(in.routeKey()), in.sql(), in.params());
            RowMeta meta = in.rowMeta();
            if (meta.getFieldCount() != ds.getRowMeta().getFieldCount()) {
                throw new IllegalArgumentException("sql returns " + ds.getRowMeta() + " but the input declares " + meta);
            }
            List<Object[]> rows = new ArrayList<>();
            for (Object[] row : MemDataSet.rowsOf(ds)) {
                Object[] typed = new Object[row.length];
                for (int i = 0; i < row.length; i++) {
                    typed[i] = Values.convert(row[i], meta.getField(i).getDataType());
                }
                rows.add(typed);
            }
            ds.close();
            return new MemDataSet(meta, rows);
        }
        throw new IllegalArgumentException("unknown input " + input);
    }

    private String key(String inputKey) {
        return inputKey != null ? inputKey : algoKey;
    }
}
