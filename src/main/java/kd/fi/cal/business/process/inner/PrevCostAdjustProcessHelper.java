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
    /** Unaudits and deletes the bills that follow the given adjustment bills. */
    public void unAduitAndDelAdjustBill(Set<Long> adjustBillIds) {
        QFilter filter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue());
        filter.and("entryentity.srcbillid", "in", adjustBillIds);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costadjust_subentity", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        if (ids.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", ids.toArray(), option);
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                message.append(info.getMessage()).append("\r\n");
            }
            throw new KDBizException(message.toString());
        }
        DeleteServiceHelper.delete("cal_costadjust_subentity", new QFilter("id", "in", ids).toArray());
    }

    /** Audits the bills not yet audited that follow the given adjustment bills. */
    public void dealOutAdjustSet(Set<Long> adjustBillIds) {
        QFilter filter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue());
        filter.and("entryentity.srcbillid", "in", adjustBillIds).and("billstatus", "<>", "C");
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costadjust_subentity", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        if (!ids.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", ids.toArray(), option);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getAllErrorOrValidateInfo().get(0).getMessage());
            }
        }
    }
}
