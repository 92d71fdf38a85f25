/* Stand-in for the host platform: ORM queries on the entities of the metadata, as plain rows. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.OrmQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        OrmQuery q = OrmQuery.run(entityName, selectFields, filters, orderBy, top);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object[] values : q.rows) {
            DynamicObject row = new DynamicObject();
            for (int i = 0; i < values.length; i++) {
                row.getValues().put(q.labels.get(i).toLowerCase(), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmQuery.run(entityName, "id", filters, null, 1).rows.isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        OrmQuery q = OrmQuery.run(entityName, selectFields, filters, orderBy, -1);
        Field[] fields = new Field[q.labels.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(q.labels.get(i), dataType(q.kinds.get(i)));
        }
        return new MemDataSet(new RowMeta(fields), q.rows);
    }

    /** The DataSet type of a field kind of the metadata. */
    private static DataType dataType(String kind) {
        switch (kind) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
                return DataType.TimestampType;
            case "bool":
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }
}
