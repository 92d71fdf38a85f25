/*
 * Stops unauditing difference bills when a group difference bill their entries point to already
 * has a voucher. It maps each referenced group bill id to the bills referencing it, queries those
 * with isvoucher true in one call, and adds an error to every referencing bill, once per such
 * group bill.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异单的集团差异单已生成凭证不允许反审核: a difference bill whose group difference bills
 * (entry groupdiffbillid) have a voucher is not unaudited.
 */
public class CalDiffBill4VoucherValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<Long, Set<ExtendedDataEntity>> groupBillOwners = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            for (DynamicObject entry : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                // Zero means the entry points to no group bill, so it is left out.
                if (entry.getLong("groupdiffbillid") != 0L) {
                    // The set holds each owner once even when several of its entries name the same
                    // group bill, so it gets one message per group bill.
                    groupBillOwners.computeIfAbsent(entry.getLong("groupdiffbillid"), k -> new LinkedHashSet<>()).add(extendedDataEntity);
                }
            }
        }
        // Returning early avoids querying with an empty in list.
        if (groupBillOwners.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", groupBillOwners.keySet());
        filter.and("isvoucher", "=", true);
        for (DynamicObject groupBill : QueryServiceHelper.query("cal_groupdiffbill", "id,billno", filter.toArray())) {
            for (ExtendedDataEntity owner : groupBillOwners.get(groupBill.getLong("id"))) {
                addErrorMessage(owner, String.format(ResManager.loadKDString(
                        "集团差异单【%1$s】已生成凭证，不允许反审核，请先删除其凭证！", "CalDiffBill4VoucherValidator_1",
                        "fi-cal-opplugin"), groupBill.getString("billno")));
            }
        }
    }
}
