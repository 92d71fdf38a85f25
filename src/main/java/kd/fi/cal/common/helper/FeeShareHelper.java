package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/** Fee sharing onto cost records: the cost sub-element a shared fee goes to, and the cost-record detail it changed. */
public class FeeShareHelper {
    /** Sets the unit actual cost of an entry's cost-record detail rows to their actual cost by the entry's base qty; parameters {entry id}. */
    static final String DETAIL_UNIT_ACTUAL_COST_SQL = "update t_cal_costrecord_detail d set funitactualcost = coalesce(round("
            + "d.factualcost / nullif((select e.fbaseqty from t_cal_calcostrecordentry e where e.fentryid = d.fentryid), 0), 10), 0)"
            + " where d.fentryid = ?";

    /**
     * For the cost-record rows (costaccount.costtype.id, entry.subentryentity.expenseitem.id): "exitemElementMap",
     * "cost type id|expense item id" -> {sub-element id} as set in cal_expenseitemelement, and "defaultId", the
     * default material sub-element.
     */
    public static Map<String, Object> getBackFeeShareElementMap(DynamicObjectCollection costRecords) {
        Set<Long> costTypeIds = new HashSet<>(16);
        Set<Long> expenseItemIds = new HashSet<>(16);
        for (DynamicObject row : costRecords) {
            costTypeIds.add(row.getLong("costaccount.costtype.id"));
            expenseItemIds.add(row.getLong("entry.subentryentity.expenseitem.id"));
        }
        Map<String, Long[]> exitemElementMap = new HashMap<>(16);
        QFilter filter = new QFilter("costtype", "in", costTypeIds).and("expenseitem", "in", expenseItemIds);
        for (DynamicObject row : QueryServiceHelper.query("cal_expenseitemelement", "costtype,expenseitem,costsubelement",
                filter.toArray())) {
            exitemElementMap.put(row.getLong("costtype") + "|" + row.getLong("expenseitem"), new Long[]{row.getLong("costsubelement")});
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("exitemElementMap", exitemElementMap);
        result.put("defaultId", CostElementHelper.getDefaultMaterialElements()[0]);
        return result;
    }

    /** Takes an amount out of the actual cost of a cost-record detail row; parameters {amount, entry id, sub-element id}. */
    public static String getSubCostRecordDetailSql() {
        return "update t_cal_costrecord_detail set factualcost = factualcost - ? where fentryid = ? and fcostsubelementid = ?";
    }

    /** Sets the unit actual cost of the cost-record detail rows of the entries to their actual cost by the entry's base qty. */
    public static void caculateDetailUnitActual(Set<Long> entryIds) {
        List<Object[]> params = new ArrayList<>();
        for (Long entryId : entryIds) {
            params.add(new Object[]{entryId});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), DETAIL_UNIT_ACTUAL_COST_SQL, params);
    }

    /** Whether the cost record entry has been fee-shared (entry.isallocate). */
    public static boolean isEntryIdShare(long entryId) {
        return QueryServiceHelper.exists("cal_costrecord", new QFilter("entry.id", "=", entryId).and("entry.isallocate", "=", true).toArray());
    }

    /** Whether a fee of the expense item is estimated onto the cost record entry for the first time (no estimate row of it yet). */
    public static boolean isFirstCostEst(long entryId, Long expenseId) {
        return !QueryServiceHelper.exists("cal_costrecord", new QFilter("entry.id", "=", entryId)
                .and("entry.subentryentityest.sharedetailexitem", "=", expenseId).toArray());
    }
}
