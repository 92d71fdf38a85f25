package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {
    /** Whether the warehouse is one of the given warehouses. */
    public static boolean checkWarehs(Long[] warehouseIds, long warehouseId) {
        if (warehouseIds != null) {
            for (Long id : warehouseIds) {
                if (id != null && id == warehouseId) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The storage orgs (org function "05") whose cal org is the given one. */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("calorg", "=", calOrgId)
                .and("orgfunctions", "like", "%05%").toArray(), "id")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
