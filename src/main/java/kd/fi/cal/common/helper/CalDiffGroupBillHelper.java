package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** The group difference bills (cal_groupdiffbill) made from standard cost difference bills. */
public class CalDiffGroupBillHelper {
    /** Deletes the group difference bills of these ids that belong to these cost accounts. */
    public static void deleteGroupDiffBill(Set<Long> groupDiffBillIds, Set<Long> costAccountIds) {
        if (groupDiffBillIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", groupDiffBillIds);
        filter.and("costaccount", "in", costAccountIds);
        DeleteServiceHelper.delete("cal_groupdiffbill", filter.toArray());
    }
}
