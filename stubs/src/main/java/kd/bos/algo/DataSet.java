/* Stand-in for the host platform: a table of rows read once, front to back. Iterating (for-each,
 * hasNext/next) consumes the rows; copy() gives an independent DataSet of the rows not yet read.
 * The other operations build a new DataSet from the unread rows and leave this one as it is.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** Returns this DataSet itself, so iterating it consumes it. */
    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    DataSet copy();

    /** An inner join. */
    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    GroupbyDataSet groupBy(String[] fields);

    /** Keeps the rows for which the expression is true. */
    DataSet filter(String expression);

    /** Same as filter. */
    DataSet where(String expression);

    /** Each entry is a field name, optionally followed by asc or desc. */
    DataSet orderBy(String[] fields);

    /** All rows of this DataSet, then those of the others, matched by column position. */
    DataSet union(DataSet... others);

    /** Appends a column computed by the expression for each row. */
    DataSet addField(String expression, String alias);

    /**
     * One DataSet per filter; each row goes to the first filter it satisfies. With includeOther a
     * last DataSet holds the rows that satisfy none.
     */
    DataSet[] splitByFilter(String[] filters, boolean includeOther);
}
