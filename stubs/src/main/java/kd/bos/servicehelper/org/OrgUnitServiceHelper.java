/* Stand-in for the host platform: org facts, read from the org entity bos_org of the metadata. */
package kd.bos.servicehelper.org;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** Whether the org has the function (its orgfunctions field lists codes such as "05,10"). */
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        return QueryServiceHelper.exists("bos_org", new QFilter("id", "=", orgId)
                .and("orgfunctions", "like", "%" + orgFunction + "%").toArray());
    }
}
