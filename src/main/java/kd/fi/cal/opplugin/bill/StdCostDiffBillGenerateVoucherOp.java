/*
 * Hooks the generate-voucher operation of the standard cost difference bill: it loads the fields
 * StdCostDiffBillGenerateVoucherValidator reads and registers that validator, so bills that fail
 * its rules get error messages before vouchers are generated.
 */
package kd.fi.cal.opplugin.bill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class StdCostDiffBillGenerateVoucherOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("calorg");
        keys.add("createtype");
        keys.add("bizdate");
        keys.add("bookdate");
        keys.add("costaccount");
        keys.add("entryentity.srcbillnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new StdCostDiffBillGenerateVoucherValidator());
    }
}
