package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/** Cost types of bill entries, from the cost type - organization relations (cal_bd_costtypeorg). */
public class CostTypeHelper {
    /**
     * Entry id -> cost type of the relation of the bill's cost account and the entry's storage org in
     * force on the bill's date. fields: date, cost account, cal org (header), storage org, pricing
     * method (entry). A standard-cost entry without a relation puts an error under the bill's bizbillid.
     */
    public static Map<Long, Long> getCostTypeByOrg(DynamicObject[] bills, String[] fields,
                                                   Map<Long, SynBillErrInfo> errMap) {
        Map<Long, Long> entryCostType = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            DynamicObject costAccount = bill.getDynamicObject(fields[1]);
            if (costAccount == null) {
                continue;
            }
            QFilter filter = relationFilter(bill, fields, costAccount.getLong("id"));
            Map<Long, Long> orgCostType = new HashMap<>(8);
            DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costtypeorg",
                    "storageorgunit,costtype", filter.toArray());
            for (DynamicObject row : rows) {
                orgCostType.put(row.getLong("storageorgunit"), row.getLong("costtype"));
            }
            boolean enableStd = costAccount.getBoolean("enablestandardcost");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject storageOrg = entry.getDynamicObject(fields[3]);
                Long costType = storageOrg == null ? null : orgCostType.get(storageOrg.getLong("id"));
                if (costType != null) {
                    entryCostType.put(entry.getLong("id"), costType);
                } else if (storageOrg != null && InitCalBillHelper.isStd(enableStd, entry.getString(fields[4]))) {
                    errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo(String.format(ResManager.loadKDString(
                            "库存组织【%1$s】在成本账簿【%2$s】下没有生效的成本类型与组织对应关系。",
                            "CostTypeHelper_0", "fi-cal-common"), storageOrg.getString("name"),
                            costAccount.getString("name"))));
                }
            }
        }
        return entryCostType;
    }

    /**
     * Bill id -> cost type of the relation of the bill's cost account and cal org, for the storage org of its first
     * entry (else the org-level relation, storage org 0), in force on the bill's date. fields: date, cost account,
     * cal org (header), storage org (entry).
     */
    public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills, String[] fields) {
        Map<Long, Long> billCostType = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            long storageOrgId = entries.isEmpty() ? 0L : entries.get(0).getLong(fields[3] + "_id");
            QFilter filter = relationFilter(bill, fields, bill.getLong(fields[1] + "_id"));
            filter.and("storageorgunit", "in", new Long[]{0L, storageOrgId});
            for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "costtype,storageorgunit",
                    filter.toArray(), "storageorgunit desc", 1)) {
                billCostType.put(bill.getLong("id"), row.getLong("costtype"));
            }
        }
        return billCostType;
    }

    /** The enabled relations of the cost account and the bill's cal org in force on the bill's date (now when it has none). */
    private static QFilter relationFilter(DynamicObject bill, String[] fields, long costAccountId) {
        Date date = bill.getDate(fields[0]) == null ? TimeServiceHelper.now() : bill.getDate(fields[0]);
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("calorg", "=", bill.getLong(fields[2] + "_id")).and("bizstatus", "=", "1");
        filter.and("effectdate", "<=", date).and("invaliddate", ">", date);
        return filter;
    }
}
