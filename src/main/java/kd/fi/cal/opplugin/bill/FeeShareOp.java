/*
 * Runs the forward fee share for the selected share records inside the operation transaction. It
 * loads only id and the write-off type, then rejects a selection that spans more than one
 * write-off type. Otherwise all record ids go in one call to the CalNewFeeShareService execute4Ids
 * business service.
 */
package kd.fi.cal.opplugin.bill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class FeeShareOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FeeShareOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields must be loaded here, otherwise the getLong reads in
        // beginOperationTransaction find no value.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("writeofftypeid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] feeShareRecordArray = e.getDataEntities();
        Set<Long> ids = new HashSet<>(16);

        Set<Long> writeOffTypeIds = new HashSet<>(16);
        for (DynamicObject info : feeShareRecordArray) {
            ids.add(info.getLong("id"));
            writeOffTypeIds.add(info.getLong("writeofftypeid.id"));
        }
        // An empty selection yields zero types and passes this check, so the service is still
        // called, with an empty id set.
        if (writeOffTypeIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请只选择一种分摊类别的费用分摊勾稽记录", "FeeShareOp_0", "fi-cal-opplugin"));
        }

        logger.info("ids调用分摊正向操作开始");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalNewFeeShareService", "execute4Ids", new Object[]{ids});
        logger.info("ids调用分摊正向操作结束");
    }
}
