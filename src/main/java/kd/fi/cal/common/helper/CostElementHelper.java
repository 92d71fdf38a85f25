package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;

/** Cost elements (cal_bd_costelement) and sub-elements (cal_bd_costsubelement), and the cost-element detail of bills. */
public class CostElementHelper {
    /** Every cost sub-element with its element: {sub-element id, element id}. */
    public static List<Long[]> getAllCostEle4InitBill() {
        List<Long[]> elements = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costsubelement", "id,costelement",
                new QFilter("costelement", "<>", 0L).toArray(), "id")) {
            elements.add(new Long[]{row.getLong("id"), row.getLong("costelement")});
        }
        return elements;
    }

    /** Replaces the cost-element detail (subentryentity) of the difference bill entries by the given one, and saves the bills. */
    public static void insertDiffbillCostElements(DynamicObject[] bills, Map<Long, Set<CostAdjustDetailParams>> entryParams) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Set<CostAdjustDetailParams> params = entryParams.get(entry.getLong("id"));
                if (params == null) {
                    continue;
                }
                DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
                details.clear();
                for (CostAdjustDetailParams p : params) {
                    DynamicObject row = details.addNew();
                    row.set("costelement_id", p.getCostElementId());
                    row.set("costsubelement_id", p.getCostSubElementId());
                    row.set("sub_adjustamt", p.getAdjustAmt());
                    row.set("ddiff_g", p.getDdiff_g());
                    row.set("ddiff_h", p.getDdiff_h());
                    row.set("ddiff_k", p.getDdiff_k());
                    row.set("ddiff_p", p.getDdiff_p());
                    row.set("ddiff_q", p.getDdiff_q());
                    row.set("ddiff_r", p.getDdiff_r());
                    row.set("ddiff_m", p.getDdiff_m());
                    row.set("ddiff_s", p.getDdiff_s());
                    row.set("ddiff_t", p.getDdiff_t());
                    row.set("ddiff_c", p.getDdiff_c());
                    row.set("ddiff_x", p.getDdiff_x());
                    row.set("ddiff_w", p.getDdiff_w());
                    row.set("ddiff_y", p.getDdiff_y());
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    /** Every "element id|sub-element id" pair. */
    public static Set<String> getAllCostEleStr() {
        Set<String> pairs = new HashSet<>(16);
        for (Long[] element : getAllCostEle4InitBill()) {
            pairs.add(element[1] + "|" + element[0]);
        }
        return pairs;
    }

    /** The default material element: {sub-element id, element id} ({0, 0} when none is marked). */
    public static Long[] getDefaultMaterialElements() {
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costsubelement", "id,costelement",
                new QFilter("isdefaultmaterial", "=", true).toArray(), "id", 1)) {
            return new Long[]{row.getLong("id"), row.getLong("costelement")};
        }
        return new Long[]{0L, 0L};
    }

    /**
     * "cost type id|material id" -> {sub-element id, element id} of the first row of the material's cost
     * info (cad_matcostinfo) of that cost type.
     */
    public static Map<String, Long[]> getCostElementsByMaterial(long calOrgId, Long[] costTypeIds, Long[] materialIds) {
        Map<String, Long[]> result = new HashMap<>(16);
        if (costTypeIds.length == 0 || materialIds.length == 0) {
            return result;
        }
        QFilter filter = new QFilter("costtype", "in", costTypeIds).and("material", "in", materialIds);
        for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "costtype,material,"
                + "entryentity.element as element,entryentity.subelement as subelement", filter.toArray(),
                "id,entryentity.seq")) {
            result.putIfAbsent(row.getLong("costtype") + "|" + row.getLong("material"),
                    new Long[]{row.getLong("subelement"), row.getLong("element")});
        }
        return result;
    }

    /** Gives each entry of the cost adjustment bills a detail row (no amount) for every cost sub-element, and saves the bills. */
    public static void insertCostElements(DynamicObject[] bills) {
        List<Long[]> elements = getAllCostEle4InitBill();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
                for (Long[] element : elements) {
                    DynamicObject detail = details.addNew();
                    detail.set("costsubelement_id", element[0]);
                    detail.set("costelement_id", element[1]);
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    /** "cost type id|material id" -> {sub-element id, element id} of the materials of the bills' entries, for every cost type. */
    public static Map<String, Long[]> getMaterialCostElement(DynamicObject[] bills) {
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                materialIds.add(entry.getLong("material_id"));
            }
        }
        List<Long> costTypeIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtype", "id", null)) {
            costTypeIds.add(row.getLong("id"));
        }
        return getCostElementsByMaterial(0L, costTypeIds.toArray(new Long[0]), materialIds.toArray(new Long[0]));
    }

    /** Sets the adjusted amount of the cost adjustment bill entries to the sum of their detail. */
    public static void calCostAdjustCost(Long[] entryIds) {
        List<Object[]> params = new ArrayList<>();
        for (Long entryId : entryIds) {
            params.add(new Object[]{entryId, entryId});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_costadjustbillentry set fadjustamt = "
                + "(select coalesce(sum(fadjustamt), 0) from t_cal_costadjust_detail where fentryid = ?) where fentryid = ?", params);
    }

    /**
     * Recomputes the entries' actual cost from its parts after a fee went back ("FeeBackShare", "UnCostEstimate"); after a
     * cancelled fee estimate ("UnCostEstimate") the entries' price source also loses the fee estimate and its designation.
     */
    public static void calCostpricesourceRecordCost(Long[] entryIds, String scene) {
        List<Object[]> ids = new ArrayList<>();
        for (Long entryId : entryIds) {
            ids.add(new Object[]{entryId});
        }
        String cost = "fmaterialcost + ffee + fprocesscost + fmanufacturecost + fresource";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set factualcost = " + cost
                + ", funitactualcost = coalesce(round((" + cost + ") / nullif(fbaseqty, 0), 10), 0) where fentryid = ?", ids);
        if (!"UnCostEstimate".equals(scene)) {
            return;
        }
        String value = CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getValue();
        List<Object[]> params = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id as entryid,entry.costpricesource as source",
                new QFilter("entry.id", "in", entryIds).toArray())) {
            List<String> sources = new ArrayList<>(Arrays.asList(row.getString("source").split(",")));
            sources.removeIf(source -> source.isEmpty() || source.equals(value));
            params.add(new Object[]{String.join(",", sources), "0", row.getLong("entryid")});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), params);
    }

    /** Sets the unit and total standard and actual cost of the cost record entries to the sums of their cost-element detail. */
    public static void calCostRecordAllCost(Long[] entryIds) {
        List<Object[]> params = new ArrayList<>();
        for (Long entryId : entryIds) {
            params.add(new Object[]{entryId});
        }
        StringBuilder sql = new StringBuilder("update t_cal_calcostrecordentry e set ");
        for (String column : new String[]{"funitstandardcost", "fstandardcost", "funitactualcost", "factualcost"}) {
            sql.append(column).append(" = (select coalesce(sum(d.").append(column)
                    .append("), 0) from t_cal_costrecord_detail d where d.fentryid = e.fentryid), ");
        }
        sql.setLength(sql.length() - 2);
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql.append(" where e.fentryid = ?").toString(), params);
    }
}
