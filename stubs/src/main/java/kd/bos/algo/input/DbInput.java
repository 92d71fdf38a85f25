/* Stand-in for the host platform: an Algo input that runs SQL on a database route. When a RowMeta
 * is given, the result's columns take its names and types, by position.
 */
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public final class DbInput implements Input {
    private final String algoKey;
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
