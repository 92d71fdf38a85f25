/*
 * Registers the validator that checks group difference confirmation bills before their vouchers
 * are deleted, and loads calorg, createtype and costaccount onto the bills it receives.
 */
package kd.fi.cal.opplugin.bill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cal.opplugin.validator.GroupDiffBillDeleteVoucherValidator;

/**
 * 集团差异确认单删除凭证操作
 */
public class GroupDiffBillDeleteVoucherOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("calorg");
        keys.add("createtype");
        keys.add("costaccount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new GroupDiffBillDeleteVoucherValidator());
    }
}
