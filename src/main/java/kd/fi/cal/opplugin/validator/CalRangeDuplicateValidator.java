/*
 * Finds ranges being enabled whose account, storage organization and warehouse rows clash with
 * other enabled ranges. It first loads the rows of every enabled range of the same accounts
 * outside this batch into a map keyed by account, org and warehouse, then checks the batch range
 * by range, adding each clean range's keys to the map so a later range of the batch that clashes
 * with it is caught too.
 */
package kd.fi.cal.opplugin.validator;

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

/**
 * Refuses to enable a calculation range that holds a storage organization and warehouse (or a whole
 * organization) another enabled range of its cost account, or another range enabled with it, already holds.
 */
public class CalRangeDuplicateValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> accountIds = new HashSet<>();
        Set<Long> rangeIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            accountIds.add(dataEntity.getDataEntity().getLong("costaccount.id"));
            rangeIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        Map<String, String> holders = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_calrange", "number,costaccount,"
                + "entryentity.storageorgunit as org,entryentity.warehouse as warehouse",
                new QFilter("costaccount", "in", accountIds).and("enable", "=", "1").and("id", "not in", rangeIds).toArray())) {
            // Keys compare exact ids, so a row naming a warehouse and a row naming none never
            // match each other; when several ranges hold one key, the last one read is named in
            // the message.
            holders.put(row.getLong("costaccount") + "#" + row.getLong("org") + "#" + row.getLong("warehouse"),
                    row.getString("number"));
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject range = dataEntity.getDataEntity();
            Set<String> held = new HashSet<>();
            for (DynamicObject row : range.getDynamicObjectCollection("entryentity")) {
                String key = range.getLong("costaccount.id") + "#" + row.getLong("storageorgunit.id") + "#"
                        + row.getLong("warehouse.id");
                String other = holders.get(key);
                if (other != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "核算范围%1$s的库存组织和仓库与已启用的核算范围%2$s重复。", "CalRangeDuplicateValidator_0",
                            "fi-cal-opplugin"), range.getString("number"), other));
                    // On the first clash the range gets one error and none of its keys are added,
                    // so it is never named as holder for later ranges of the batch.
                    held = null;
                    break;
                }
                // Keys are collected rather than put at once, so a range's rows are not compared
                // with one another.
                held.add(key);
            }
            for (String key : held == null ? new HashSet<String>() : held) {
                holders.put(key, range.getString("number"));
            }
        }
    }
}
