/* Stand-in for the host platform: an Algo input that runs SQL (with its parameters, or null) on a
 * database route. The result's columns take the names and types of the given RowMeta, by position.
 */
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public record DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) implements Input {
}
