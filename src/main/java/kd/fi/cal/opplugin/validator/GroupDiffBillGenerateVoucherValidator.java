package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

/** 集团差异确认单-生成凭证-校验: calorg and createtype set, no bill-sync bill, cost account initialized. */
public class GroupDiffBillGenerateVoucherValidator extends AbstractValidator {
    private final Map<Long, DynamicObject> currentPeriods = new HashMap<>(16);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String createtype = bill.getString("createtype");
            if (bill.getDynamicObject("calorg") == null || createtype == null || createtype.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核算组织和创建类型不能为空，请检查！",
                        "GroupDiffBillGenerateVoucherValidator_0", "fi-cal-opplugin"));
                continue;
            }
            if (CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue().equals(createtype)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据同步的差异单不允许生成凭证，统一用核算成本记录进行生成",
                        "GroupDiffBillGenerateVoucherValidator_1", "fi-cal-opplugin"));
            }
            long costAccountId = bill.getLong("costaccount_id");
            if (currentPeriods.computeIfAbsent(costAccountId, PeriodHelper::getCurrentPeriod) == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化",
                        "GroupDiffBillGenerateVoucherValidator_2", "fi-cal-opplugin"));
            }
        }
    }
}
