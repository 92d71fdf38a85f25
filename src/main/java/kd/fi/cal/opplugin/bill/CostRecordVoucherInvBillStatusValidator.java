/*
 * Blocks voucher generation for cost records whose source inventory bill is missing or not in
 * status C. It groups bill ids by source entity number, runs one query per entity for the bills in
 * status C, then flags each record whose entity-and-id key is absent from that set.
 */
package kd.fi.cal.opplugin.bill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 库存单据状态校验: a cost record gets a voucher only while its inventory bill exists and is audited. */
public class CostRecordVoucherInvBillStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<String, Set<Long>> billIdsByEntity = new HashMap<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject costRecord = dataEntity.getDataEntity();
            DynamicObject entityObject = costRecord.getDynamicObject("bizentityobject");
            // A record with no source entity is skipped here and again in the last loop, so it
            // never gets an error.
            if (entityObject != null) {
                billIdsByEntity.computeIfAbsent(entityObject.getString("number"), k -> new HashSet<>())
                        .add(costRecord.getLong("bizbillid"));
            }
        }
        Set<String> audited = new HashSet<>();
        for (Map.Entry<String, Set<Long>> entry : billIdsByEntity.entrySet()) {
            // A deleted bill is not returned by the query, so it fails the check just like an
            // unaudited one.
            QFilter q = new QFilter("id", "in", entry.getValue()).and("billstatus", "=", "C");
            for (DynamicObject bill : QueryServiceHelper.query(entry.getKey(), "id", q.toArray())) {
                // The entity number is part of the key so that equal ids of different entities are
                // kept apart.
                audited.add(entry.getKey() + "|" + bill.getLong("id"));
            }
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject costRecord = dataEntity.getDataEntity();
            DynamicObject entityObject = costRecord.getDynamicObject("bizentityobject");
            if (entityObject != null
                    && !audited.contains(entityObject.getString("number") + "|" + costRecord.getLong("bizbillid"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%1$s对应的库存单据未审核或已删除，不允许生成凭证",
                        "CostRecordVoucherInvBillStatusValidator_0", "fi-cal-opplugin"), costRecord.getString("billno")));
            }
        }
    }
}
