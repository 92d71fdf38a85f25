/*
 * Builds the cost-element rows (subentryentity) of initial bill entries and the lookups they read
 * from. The cache methods run first: cacheMatCostInfoMap resolves each entry's cost type through
 * CostTypeHelper and reads the standard cost in force on the book date, and the two other caches
 * narrow material and dimension ids by a single query each. The setSubEntry4 methods then rebuild
 * an entry's rows. Standard-cost entries take prices from the standard cost cache, actual-cost
 * entries by element take the imported rows, and all others get one row of the material's element.
 * The by-element paths clear the rows first and end in sumSubEntrys, which writes the row totals
 * back onto the entry and derives its price.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.InitCalSubEntryInfo;
import kd.fi.cal.common.model.MaterialCostInfo;

/**
 * The cost-element rows (subentryentity) of initial bill entries, and the standard cost info they come from.
 * Standard cost info is keyed "costAccountId_storageOrgId|materialId".
 */
public class InitCalBillHelper {
    /**
     * Passed to CostTypeHelper.getCostTypeByOrg, whose field array is read by position: date, cost
     * account, cal org, storage org, pricing method.
     */
    private static final String[] COSTTYPE_FIELDS = {"bookdate", "costaccount", "calorg", "storageorgunit", "accounttype"};
    /**
     * Each entry amount field has a "sub_" twin on the element rows; sumSubEntrys totals the twins
     * into the entry, and setSubEntry4NotStdNotEle copies the entry into them.
     */
    private static final String[] AMOUNT_FIELDS = {"amount", "costdiff", "yearincost", "yearincostdiff", "yearissuecost",
        "yearissuecostdiff"};

    /** Standard cost when the cost account enables it or the entry's pricing method is standard cost. */
    public static boolean isStd(boolean enableStd, String accountType) {
        // A null accountType only makes the second test false, because equals is called on the
        // enum's value.
        return enableStd || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
    }

    /** The standard cost info (cad_matcostinfo in force on the book date) of the entries' cost types and materials. */
    public static Map<String, List<MaterialCostInfo>> cacheMatCostInfoMap(DynamicObject[] bills) {
        // Keyed by stdKey. Once a key is filled it is not queried again, so later entries with the
        // same cost account, storage org and material reuse the first entry's info.
        Map<String, List<MaterialCostInfo>> map = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // Bills without a cost account are skipped, as they have no cost type to look up.
            if (bill.getDynamicObject("costaccount") == null) {
                continue;
            }
            // Lookup errors go into a map that is thrown away; an entry without a relation simply
            // gets no info.
            Map<Long, Long> entryCostType = CostTypeHelper.getCostTypeByOrg(new DynamicObject[]{bill}, COSTTYPE_FIELDS,
                    new HashMap<>(4));
            // The date falls back to now in the same way the cost type relation filter does, so
            // both lookups use the same date.
            Date date = bill.getDate("bookdate") == null ? TimeServiceHelper.now() : bill.getDate("bookdate");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Long costType = entryCostType.get(entry.getLong("id"));
                String key = stdKey(bill, entry);
                // An entry whose info is missing from the cache means one of two things: it had no
                // cost type, or it shares its key with an entry that was already read.
                if (costType == null || map.containsKey(key)) {
                    continue;
                }
                QFilter filter = new QFilter("costtype", "=", costType).and("material", "=", entry.getLong("material_id"));
                filter.and("effectdate", "<=", date).and("expdate", ">", date);
                List<MaterialCostInfo> infos = new ArrayList<>(4);
                long infoId = 0L;
                for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "id,entryentity.element as element,"
                        + "entryentity.subelement as subelement,entryentity.standardcost as standardcost",
                        filter.toArray(), "effectdate desc,id,entryentity.seq")) {
                    // The sort puts the newest effective info first, with its rows in seq order,
                    // so reading stops at the first change of id. Example: info A with two rows
                    // and an older info B with three rows gives A's two rows.
                    if (infoId != 0L && infoId != row.getLong("id")) {
                        break;
                    }
                    infoId = row.getLong("id");
                    infos.add(new MaterialCostInfo(row.getLong("element"), row.getLong("subelement"),
                            row.getBigDecimal("standardcost")));
                }
                // Empty lists are never stored, so a lookup for a key without info returns null
                // rather than an empty list.
                if (!infos.isEmpty()) {
                    map.put(key, infos);
                }
            }
        }
        return map;
    }

    /** The materials among these whose aux property affects the price. */
    public static Set<Long> cacheAssistAffectPriceMatIds(Set<Long> materialIds) {
        Set<Long> ids = new HashSet<>(16);
        // An empty set returns an empty result without running a query.
        if (!materialIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", materialIds).and("auxptyentry.isaffectprice", "=", true);
            for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", filter.toArray())) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The calculation dimensions among these that hold the material version. */
    public static Set<Long> cacheCalDimSetHasMatVer(Set<Long> calDimensionIds) {
        Set<Long> ids = new HashSet<>(16);
        if (!calDimensionIds.isEmpty()) {
            // A dimension matches when any of its entry rows has the dimension field "mversion".
            QFilter filter = new QFilter("id", "in", calDimensionIds).and("entryentity.dimfield", "=", "mversion");
            for (DynamicObject row : QueryServiceHelper.query("cal_bd_caldimension", "id", filter.toArray())) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The standard cost info of the entry's cost account, storage org and material; null when there is none. */
    public static List<MaterialCostInfo> getStdCostInfFromMap(Map<String, List<MaterialCostInfo>> stdMaterialMap,
                                                              DynamicObject entry) {
        // entry.getParent() must be the bill, so the entry has to sit in the bill the cache was
        // built from, or the key will not match.
        return stdMaterialMap.get(stdKey(entry.getParent(), entry));
    }

    private static String stdKey(DynamicObject bill, DynamicObject entry) {
        return bill.getLong("costaccount_id") + "_" + entry.getLong("storageorgunit_id") + "|" + entry.getLong("material_id");
    }

    /**
     * Standard-cost entry: the price is the standard cost. By element, one row per element of the standard cost
     * (and per imported row), the imported differences and year amounts kept, the entry summing the rows; not by
     * element, one row of the material's element holding the entry's values.
     */
    public static void setSubEntry4StdEntry(Map<String, List<MaterialCostInfo>> stdMaterialMap, DynamicObject costAcc,
                                            int amtPrecision, DynamicObject entry, Set<Long> assistEffectPriceMatIds,
                                            boolean calByEle, Map<String, Long[]> defaultEleMap,
                                            Map<String, InitCalSubEntryInfo> importSubEntry, List<Long[]> elements,
                                            Set<Long> hasMatVerCalDimIds, long entityId) {
        List<MaterialCostInfo> infos = getStdCostInfFromMap(stdMaterialMap, entry);
        Map<Long, BigDecimal> stdPrice = new HashMap<>(8);
        BigDecimal price = BigDecimal.ZERO;
        // A null lookup is treated as no standard cost, which leaves the price at zero.
        for (MaterialCostInfo info : infos == null ? new ArrayList<MaterialCostInfo>() : infos) {
            // Keyed by sub-element id. Rows of the same sub-element are added together, and the
            // total price is the sum of all rows.
            stdPrice.merge(info.getSubElementId(), DecimalHelper.getNotNullDecimal(info.getStandardCost()), BigDecimal::add);
            price = price.add(DecimalHelper.getNotNullDecimal(info.getStandardCost()));
        }
        BigDecimal qty = entry.getBigDecimal("baseqty");
        if (!calByEle) {
            // Example: standard costs 3.25 and 1.50 give a price of 4.75; with baseqty 10 and
            // precision 2, the amount is 47.50.
            entry.set("price", price);
            entry.set("amount", price.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP));
            // This runs after price and amount are set, so the single element row copies the
            // standard values.
            setSubEntry4NotStdNotEle(defaultEleMap, costAcc, entry);
            return;
        }
        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
        // The rows are rebuilt from scratch, so calling this again replaces the earlier rows
        // instead of adding to them.
        subEntrys.clear();
        for (Long[] element : elements) {
            // Import key "entityId|seq|sub-element id"; element[0] is the sub-element id, as
            // addSubEntry shows.
            InitCalSubEntryInfo imported = importSubEntry.get(entityId + "|" + entry.get("seq") + "|" + element[0]);
            BigDecimal subPrice = stdPrice.get(element[0]);
            // An element with neither a standard cost nor an imported row gets no row. An imported
            // row without a standard cost gets price 0.
            if (subPrice == null && imported == null) {
                continue;
            }
            subPrice = DecimalHelper.getNotNullDecimal(subPrice);
            DynamicObject sub = addSubEntry(entry, element);
            sub.set("sub_price", subPrice);
            sub.set("sub_amount", subPrice.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP));
            // Price and amount always come from the standard cost. The imported row adds only the
            // differences and the year amounts.
            if (imported != null) {
                sub.set("sub_costdiff", imported.getCostDiff());
                sub.set("sub_yearincost", imported.getYearInCost());
                sub.set("sub_yearincostdiff", imported.getYearInCostDiff());
                sub.set("sub_yearissuecost", imported.getYearIssueCost());
                sub.set("sub_yearissuecostdiff", imported.getYearIssueCostDiff());
            }
        }
        // The entry price is recomputed as total amount divided by quantity, so it can differ from
        // the sum of the row prices because of rounding.
        sumSubEntrys(entry);
    }

    /** Actual-cost entry by element: one row per imported element row, the amount from price x quantity if missing. */
    public static void setSubEntry4NotStdCalByEle(DynamicObject entry, List<Long[]> elements,
                                                  Map<String, InitCalSubEntryInfo> importSubEntry, int amtPrecision,
                                                  long entityId) {
        BigDecimal qty = entry.getBigDecimal("baseqty");
        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
        subEntrys.clear();
        for (Long[] element : elements) {
            InitCalSubEntryInfo imported = importSubEntry.get(entityId + "|" + entry.get("seq") + "|" + element[0]);
            // Only elements that have an imported row get a row. If none do, the entry's amounts
            // are summed to zero.
            if (imported == null) {
                continue;
            }
            BigDecimal price = DecimalHelper.getNotNullDecimal(imported.getPrice());
            BigDecimal amount = DecimalHelper.getNotNullDecimal(imported.getAmount());
            // When the amount is missing it is derived from the price: price 2.5 times qty 4 gives
            // amount 10.00. When the price is missing it is derived from the amount: amount 9 over
            // qty 3 gives price 3.0000000000. If qty is zero, the price stays zero.
            if (amount.signum() == 0) {
                amount = price.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
            } else if (price.signum() == 0 && qty.signum() != 0) {
                price = amount.divide(qty, 10, RoundingMode.HALF_UP);
            }
            DynamicObject sub = addSubEntry(entry, element);
            sub.set("sub_price", price);
            sub.set("sub_amount", amount);
            // Only the year in and issue costs are copied on this path; the cost differences are
            // not taken.
            sub.set("sub_yearincost", imported.getYearInCost());
            sub.set("sub_yearissuecost", imported.getYearIssueCost());
        }
        sumSubEntrys(entry);
    }

    /** The upstream amount in the local currency, by the rate of the map. */
    public static BigDecimal getResultAmount(BigDecimal amount, int amtPrecision, Map<String, Object> exchangeRateMap) {
        // A missing rate gives zero, not the unconverted amount. The result is rounded half up to
        // the amount precision.
        BigDecimal rate = (BigDecimal) exchangeRateMap.get("exchangerate");
        return rate == null ? BigDecimal.ZERO : amount.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP);
    }

    /** Actual-cost entry not by element: one row of the material's element holding the entry's values. */
    public static void setSubEntry4NotStdNotEle(Map<String, Long[]> defaultEleMap, DynamicObject costAcc,
                                                DynamicObject entry) {
        // The default element map is keyed "cost type id|material id", using the cost account's
        // cost type.
        Long[] element = defaultEleMap.get(costAcc.getLong("costtype_id") + "|" + entry.getLong("material_id"));
        entry.getDynamicObjectCollection("subentryentity").clear();
        // With no entry for the material, the default material elements are used. Either array
        // supplies sub-element id at index 0 and element id at index 1.
        DynamicObject sub = addSubEntry(entry, element == null ? CostElementHelper.getDefaultMaterialElements() : element);
        // The single row copies the entry's values as they are, so no summing follows.
        sub.set("sub_price", entry.getBigDecimal("price"));
        for (String field : AMOUNT_FIELDS) {
            sub.set("sub_" + field, entry.getBigDecimal(field));
        }
    }

    private static DynamicObject addSubEntry(DynamicObject entry, Long[] element) {
        // Each new row copies the entry's base, year-in and year-issue quantities.
        DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
        sub.set("costsubelement_id", element[0]);
        sub.set("costelement_id", element[1]);
        sub.set("sub_baseqty", entry.getBigDecimal("baseqty"));
        sub.set("sub_yearinqty", entry.getBigDecimal("yearinqty"));
        sub.set("sub_yearissueqty", entry.getBigDecimal("yearissueqty"));
        return sub;
    }

    private static void sumSubEntrys(DynamicObject entry) {
        // Each amount field is summed over the current rows, and the total overwrites the entry
        // field.
        for (String field : AMOUNT_FIELDS) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                sum = sum.add(sub.getBigDecimal("sub_" + field));
            }
            entry.set(field, sum);
        }
        BigDecimal qty = entry.getBigDecimal("baseqty");
        // A zero quantity gives price zero instead of dividing by zero; otherwise the price is
        // amount divided by quantity to 10 places.
        entry.set("price", qty.signum() == 0 ? BigDecimal.ZERO
                : entry.getBigDecimal("amount").divide(qty, 10, RoundingMode.HALF_UP));
    }
}
