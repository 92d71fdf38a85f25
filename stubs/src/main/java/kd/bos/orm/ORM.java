/* Stand-in for the host platform: ORM utilities (DataSet rows as plain data entities). */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject();
            for (String name : names) {
                o.getValues().put(name.toLowerCase(), row.get(name));
            }
            rows.add(o);
        }
        return rows;
    }
}
