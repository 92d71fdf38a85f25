/* Stand-in for the host platform: an Algo input that reads an entity through the ORM query service. */
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;

public record OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) implements Input {
}
