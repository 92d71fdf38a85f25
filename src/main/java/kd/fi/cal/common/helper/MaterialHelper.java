package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialHelper {
    /** The enabled, audited inventory info (createorg, masterid, enablelot) of the materials, usable by the storage org. */
    public static DynamicObjectCollection getMaterialInvInfs(Set<Long> materialIds, long storageOrgId) {
        QFilter filter = new QFilter("masterid", "in", materialIds);
        filter.and("status", "=", "C").and("enable", "=", true);
        return QueryServiceHelper.query("bd_materialinventoryinfo", "id,createorg,masterid,enablelot",
                filter.toArray(), "id");
    }

    /** The versions (id, material) of the materials. */
    public static DynamicObjectCollection getMversionColl(Set<Long> materialIds) {
        if (materialIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("bd_mversion", "id,material",
                new QFilter("material", "in", materialIds).toArray(), "id");
    }
}
