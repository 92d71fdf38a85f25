/* Stand-in for the host platform: saves whole data entities to the database. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }
}
