/*
 * Adds to the delete-voucher checks a refusal of bills whose createtype is the BILL_SYNC value,
 * and replaces both inherited messages with texts for generating vouchers.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;

/** 集团差异确认单-生成凭证-校验: calorg and createtype set, no bill-sync bill, cost account initialized. */
public class GroupDiffBillGenerateVoucherValidator extends GroupDiffBillDeleteVoucherValidator {
    @Override
    protected void validateCreateType(ExtendedDataEntity dataEntity, String createtype) {
        // The refusal only adds a message, and the inherited validate still goes on to the period
        // check for this bill.
        if (CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue().equals(createtype)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("单据同步的差异单不允许生成凭证，统一用核算成本记录进行生成",
                    "GroupDiffBillGenerateVoucherValidator_1", "fi-cal-opplugin"));
        }
    }

    @Override
    protected String getEmptyMessage() {
        return ResManager.loadKDString("核算组织和创建类型不能为空，请检查！", "GroupDiffBillGenerateVoucherValidator_0", "fi-cal-opplugin");
    }

    @Override
    protected String getNotInitMessage() {
        return ResManager.loadKDString("成本账簿未结束初始化", "GroupDiffBillGenerateVoucherValidator_2", "fi-cal-opplugin");
    }
}
