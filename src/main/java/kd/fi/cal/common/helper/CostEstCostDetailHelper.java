package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The cost-element detail of cost records (cal_costrecord_detail) that fee estimates change: each estimated fee goes
 * to the sub-element of its expense item (by cost element) or to the default material sub-element.
 */
public class CostEstCostDetailHelper {
    /** Cost record entry id -> whether its cost account's policy calculates by cost element. */
    public static Map<Long, Boolean> getCostElementByCostAccounts(DynamicObject[] costRecords) {
        Map<Long, Boolean> map = new HashMap<>(16);
        Map<Long, Boolean> byAccount = new HashMap<>(4);
        for (DynamicObject record : costRecords) {
            boolean byElement = byAccount.computeIfAbsent(record.getLong("costaccount_id"), ParamsHelper::getCostElementByCostAccount);
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                map.put(entry.getLong("id"), byElement);
            }
        }
        return map;
    }

    /**
     * {expense item ids of the entries' estimates, material ids, entry ids, entry id -> cost type id of its cost
     * account}.
     */
    public static List<Object> getExitemMaterialIdEntryId(DynamicObject[] costRecords) {
        Set<Long> exitems = new HashSet<>(16);
        Set<Long> materials = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Map<Long, Long> entryCostType = new HashMap<>(16);
        for (DynamicObject record : costRecords) {
            long costTypeId = record.getLong("costaccount.costtype.id");
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                materials.add(entry.getLong("material_id"));
                entryIds.add(entry.getLong("id"));
                entryCostType.put(entry.getLong("id"), costTypeId);
                for (DynamicObject est : entry.getDynamicObjectCollection("subentryentityest")) {
                    exitems.add(est.getLong("sharedetailexitem_id"));
                }
            }
        }
        List<Object> list = new ArrayList<>(4);
        list.add(exitems);
        list.add(materials);
        list.add(entryIds);
        list.add(entryCostType);
        return list;
    }

    /** Adds the expense items of the estimate results to the list's expense items. */
    @SuppressWarnings("unchecked")
    public static void getExitem(DynamicObjectCollection results, List<Object> list) {
        Set<Long> exitems = (Set<Long>) list.get(0);
        for (DynamicObject result : results) {
            for (DynamicObject sub : result.getDynamicObjectCollection("subresultentity")) {
                exitems.add(sub.getLong("sharedetailexitem_id"));
            }
        }
    }

    /** "exitemElementMap" ("cost type id|expense item id" -> {sub-element id}) and "defaultId" of the list's items. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getElementMap(List<Object> list) {
        DynamicObjectCollection pairs = new DynamicObjectCollection();
        for (Long costType : new HashSet<>(((Map<Long, Long>) list.get(3)).values())) {
            for (Long exitem : (Set<Long>) list.get(0)) {
                DynamicObject pair = new DynamicObject();
                pair.set("costaccount.costtype.id", costType);
                pair.set("entry.subentryentity.expenseitem.id", exitem);
                pairs.add(pair);
            }
        }
        return FeeShareHelper.getBackFeeShareElementMap(pairs);
    }

    /** Detail rows {amount, entry id, sub-element id} of the results' fees, each to its expense item's sub-element. */
    public static void buildCostRecordDetailExitem(long costTypeId, long entryId, DynamicObjectCollection subResults,
            Map<String, Long[]> exitemElementMap, List<Object[]> detailList, List<Object[]> unitCostList, boolean add,
            long defaultId, Set<Long> adjustedExitems, boolean hasTax) {
        build(entryId, subResults, detailList, unitCostList, add, adjustedExitems, hasTax, exitem -> {
            Long[] ids = exitemElementMap.get(costTypeId + "|" + exitem);
            return ids == null ? defaultId : ids[0];
        });
    }

    /** Detail rows {amount, entry id, sub-element id} of the results' fees, all to the material sub-element. */
    public static void buildCostRecordDetailMaterial(long entryId, DynamicObjectCollection subResults,
            List<Object[]> detailList, List<Object[]> unitCostList, boolean add, long materialSubElementId,
            Set<Long> adjustedExitems, boolean hasTax) {
        build(entryId, subResults, detailList, unitCostList, add, adjustedExitems, hasTax, exitem -> materialSubElementId);
    }

    /** Fees of expense items put into adjustment bills are left out: the bill's audit carries them. */
    private static void build(long entryId, DynamicObjectCollection subResults, List<Object[]> detailList,
            List<Object[]> unitCostList, boolean add, Set<Long> adjustedExitems, boolean hasTax,
            java.util.function.LongFunction<Long> subElement) {
        for (DynamicObject sub : subResults) {
            long exitem = sub.getLong("sharedetailexitem_id");
            if (adjustedExitems.contains(exitem)) {
                continue;
            }
            BigDecimal amount = sub.getBigDecimal(hasTax ? "sharedetailtaxamt" : "sharedetailamt");
            detailList.add(new Object[]{add ? amount : amount.negate(), entryId, subElement.apply(exitem)});
            unitCostList.add(new Object[]{entryId});
        }
    }

    /** Adds an amount to the actual cost of a detail row; parameters {amount, entry id, sub-element id}. */
    public static String getUpdateCostRecordDetailActualCostSql() {
        return "update t_cal_costrecord_detail set factualcost = factualcost + ? where fentryid = ? and fcostsubelementid = ?";
    }

    /** Sets the unit actual cost of an entry's detail rows; parameters {entry id}. */
    public static String getUpdateCostRecordDetailUnitActualCostSql() {
        return FeeShareHelper.DETAIL_UNIT_ACTUAL_COST_SQL;
    }

    public static String getSubCostRecordDetailSql() {
        return FeeShareHelper.getSubCostRecordDetailSql();
    }

    public static void caculateDetailUnitActual(Set<Long> entryIds) {
        FeeShareHelper.caculateDetailUnitActual(entryIds);
    }
}
