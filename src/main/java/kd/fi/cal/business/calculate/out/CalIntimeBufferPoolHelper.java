package kd.fi.cal.business.calculate.out;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

/** The in-time calculation buffer pool (cal_intimebufferpool). */
public class CalIntimeBufferPoolHelper {
    /**
     * Takes the unaudit rows of bills about to be deleted out of the pool (a deleted bill is not re-priced) and
     * returns the bills to delete.
     */
    public static Set<Long> removeBufferPoolRevBill(String entityName, Set<Long> billIds) {
        QFilter filter = new QFilter("billentity", "=", entityName).and("billid", "in", billIds);
        DeleteServiceHelper.delete("cal_intimebufferpool", filter.and("action", "=", ActionEnum.UN_AUDIT.getValue()).toArray());
        return billIds;
    }
}
