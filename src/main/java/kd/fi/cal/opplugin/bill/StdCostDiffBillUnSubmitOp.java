/*
 * Unsubmit operation for standard cost difference bills that only resets the status of every entry
 * back to "A".
 */
package kd.fi.cal.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class StdCostDiffBillUnSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads entrystatus so the transaction step can overwrite it on each entry.
        e.getFieldKeys().add("entryentity.entrystatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Every entry of every bill in the batch is reset, with no balance or buffer pool
        // handling.
        DynamicObject[] costAdjustBill = e.getDataEntities();
        //将单据回退到未计算状态
        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            DynamicObjectCollection entrys = info
                    .getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entrys) {
                entryDyc.set("entrystatus", "A");
            }
        }
    }
}
