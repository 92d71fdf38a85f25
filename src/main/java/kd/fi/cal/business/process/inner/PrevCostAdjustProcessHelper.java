package kd.fi.cal.business.process.inner;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;

/**
 * The cost adjustment bills made for issues costed before an adjustment (createtype CAL_OUT_BEFORE_PERIOD), whose
 * entries name the adjustment bill they follow as srcbillid.
 */
public class PrevCostAdjustProcessHelper {
    private static final String BILL = "cal_costadjust_subentity";

    /** Unaudits and deletes the bills that follow the given adjustment bills. */
    public void unAduitAndDelAdjustBill(Set<Long> adjustBillIds) {
        Set<Long> ids = getFollowingBillIds(adjustBillIds, false);
        if (ids.isEmpty()) {
            return;
        }
        OperationResult result = execute("unaudit", ids);
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                message.append(info.getMessage()).append("\r\n");
            }
            throw new KDBizException(message.toString());
        }
        DeleteServiceHelper.delete(BILL, new QFilter("id", "in", ids).toArray());
    }

    /** Audits the bills not yet audited that follow the given adjustment bills. */
    public void dealOutAdjustSet(Set<Long> adjustBillIds) {
        Set<Long> ids = getFollowingBillIds(adjustBillIds, true);
        if (!ids.isEmpty()) {
            OperationResult result = execute("audit", ids);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getAllErrorOrValidateInfo().get(0).getMessage());
            }
        }
    }

    /** The ids of the bills that follow the adjustment bills (only those not yet audited when notAudited is set). */
    private static Set<Long> getFollowingBillIds(Set<Long> adjustBillIds, boolean notAudited) {
        QFilter filter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue());
        filter.and("entryentity.srcbillid", "in", adjustBillIds);
        if (notAudited) {
            filter.and("billstatus", "<>", "C");
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(BILL, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static OperationResult execute(String operationKey, Set<Long> ids) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        return OperationServiceHelper.executeOperate(operationKey, BILL, ids.toArray(), option);
    }
}
