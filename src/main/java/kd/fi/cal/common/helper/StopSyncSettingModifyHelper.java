package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stops and restarts the sync of bills into cost accounting (settings of the entity cal_stopsyncsetting). */
public class StopSyncSettingModifyHelper {

    /**
     * Restarts the sync of the settings (isfinish) and returns, per stop type ("inv", "cal"), the ids of
     * the bills of their cal orgs whose logged costing work failed meanwhile.
     */
    public Map<String, Set<String>> startSyncServiceOp(Set<Object> settingIds) {
        Map<String, Set<String>> billIds = new HashMap<>(2);
        DynamicObject[] settings = BusinessDataServiceHelper.load(settingIds.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_stopsyncsetting"));
        for (DynamicObject setting : settings) {
            setting.set("isfinish", true);
            String stopType = setting.getString("stoptype");
            Set<String> ids = billIds.computeIfAbsent(stopType, k -> new HashSet<>());
            String[] logEntities = "inv".equals(stopType) ? new String[]{"cal_syncbizbillrecord", "cal_businesslog"}
                    : new String[]{"cal_businesslog"};
            for (String logEntity : logEntities) {
                QFilter failed = new QFilter("calorg", "=", setting.getLong("calorg.id")).and("success", "<>", "1");
                for (DynamicObject log : QueryServiceHelper.query(logEntity, "bizbillid", failed.toArray())) {
                    ids.add(log.getString("bizbillid"));
                }
            }
        }
        SaveServiceHelper.save(settings);
        return billIds;
    }

    /**
     * Stops (stop) or restarts the sync of the cal orgs' bills, for the materials or, when none are given,
     * for the whole org: opens a "cal" setting for each org and material that has none open, or finishes
     * the open ones. Every caller passes null for the storage orgs, owners and remark.
     */
    public void modifySetting(Set<Long> calOrgIds, Set<Long> storageOrgIds, Set<Long> ownerIds, String remark,
                              Set<Long> materialIds, boolean stop, Date time) {
        Set<Long> materials = materialIds == null || materialIds.isEmpty() ? Collections.singleton(0L) : materialIds;
        DynamicObject[] open = BusinessDataServiceHelper.load("cal_stopsyncsetting", "id", new QFilter("stoptype", "=", "cal")
                .and("calorg", "in", calOrgIds).and("material", "in", materials).and("isfinish", "=", false).toArray());
        List<DynamicObject> changed = new ArrayList<>();
        Set<String> stopped = new HashSet<>();
        for (DynamicObject setting : open) {
            stopped.add(setting.getLong("calorg.id") + "_" + setting.getLong("material.id"));
            if (!stop) {
                setting.set("isfinish", true);
                changed.add(setting);
            }
        }
        for (Long calOrgId : stop ? calOrgIds : Collections.<Long>emptySet()) {
            for (Long materialId : materials) {
                if (stopped.add(calOrgId + "_" + materialId)) {
                    DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cal_stopsyncsetting");
                    setting.set("stoptype", "cal");
                    setting.set("calorg", calOrgId);
                    setting.set("material", materialId);
                    changed.add(setting);
                }
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
