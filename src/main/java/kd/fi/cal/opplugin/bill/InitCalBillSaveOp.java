/*
 * Completes initial cost balance bills that were created by import, just before they are saved.
 * The main method gathers cost-account data into shared maps and sets: the pricing policies, each
 * policy's currency and whether each account calculates by cost element. setHeadAndEntryValue then
 * fills header and entry fields and records the materials seen. The second pass builds each
 * entry's sub-entries through InitCalBillHelper, using imported sub-entry values cached by
 * cacheImportSubEntry. Finally every entry gets its no-update field string and category handling
 * runs. onAddValidators chooses validators by the same creation-type check.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DecimalHelper;
import kd.fi.cal.common.helper.InitCalBillHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.InitCalSubEntryInfo;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.opplugin.validator.InitCalImportValidator;
import kd.fi.cal.opplugin.validator.MTOValidator;

public class InitCalBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first bill's billcretype decides for the whole batch, so mixed batches are
        // treated as that first bill's type; an empty array would throw here.
        if (!"import".equals(dataEntities[0].getString("billcretype"))) {
            return;
        }
        // These collections are shared across the steps: the first loop fills the policy,
        // cost-type and element-flag data, setHeadAndEntryValue fills both material sets, and the
        // second loop reads them all.
        Set<Long> materialIdSet = new HashSet(128);
        Set<Long> calPolicyIdSet = new HashSet(16);
        Set<Long> costTypeIdSet = new HashSet(8);
        Map<Long, DynamicObject> policy2CurrencyMap = new HashMap(16);
        Map<Long, Boolean> costAccCalbyEleMap = new HashMap(16);
        Set<Long> unCalByEleMatSet = new HashSet(128);
        // After the loop this holds the org of the last bill that has a cost account, and that one
        // org is used for every bill's default-element lookup.
        long calOrgId = 0L;

        for (DynamicObject entity : dataEntities) {
            DynamicObject costAccount = entity.getDynamicObject("costaccount");
            if (costAccount != null) {
                calPolicyIdSet.add(costAccount.getLong("calpolicy_id"));
                costTypeIdSet.add(costAccount.getLong("costtype_id"));
                calOrgId = costAccount.getLong("calorg_id");
                long costAccId = costAccount.getLong("id");
                // The element flag is fetched once per distinct cost account even when many bills
                // share it, and this guarantees a map entry for every non-null cost account read
                // later.
                if (costAccCalbyEleMap.get(costAccId) == null) {
                    costAccCalbyEleMap.put(costAccId, ParamsHelper.getCostElementByCostAccount(costAccId));
                }

            }
        }
        // Only policies referenced by the batch are loaded. A bill whose policy is missing here
        // gets no currency and is skipped by both later passes.
        DynamicObject[] policyArr = BusinessDataServiceHelper.load("cal_bd_calpolicy", "id,currency",
            new QFilter[] { new QFilter("id", "in", calPolicyIdSet) });

        for (DynamicObject policy : policyArr) {
            policy2CurrencyMap.put(policy.getLong("id"), policy.getDynamicObject("currency"));
        }
        // This must run before the size check, because it fills materialIdSet and
        // unCalByEleMatSet, and the latter feeds the default-element lookup below.
        setHeadAndEntryValue(dataEntities, materialIdSet, policy2CurrencyMap, costAccCalbyEleMap, unCalByEleMatSet);

        // 没找到物料,不再处理
        if (materialIdSet.size() == 0) {
            return;
        }

        AccountType4CostAdjustHelper typeHelper = new AccountType4CostAdjustHelper(dataEntities);
        typeHelper.handleCalRangeAccType4InitBill();

        Set<Long> stdMaterialSet = new HashSet(materialIdSet);
        Set<Long> calDimensionIdSet = new HashSet(16);
        Map<String, List<MaterialCostInfo>> stdMaterialMap = InitCalBillHelper.cacheMatCostInfoMap(dataEntities);
        Set<Long> assistEffectPriceMatIds = InitCalBillHelper.cacheAssistAffectPriceMatIds(stdMaterialSet);
        Set<Long> hasMatVerCalDimIds = InitCalBillHelper.cacheCalDimSetHasMatVer(calDimensionIdSet);

        // Keys have the form billId|entrySeq|subElementId; for example, bill 1001, row 3 and
        // sub-element 55 give "1001|3|55".
        Map<String, InitCalSubEntryInfo> importSubEntry = cacheImportSubEntry(dataEntities);
        // Loaded once for the whole batch and passed only to the element-mode helpers.
        List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
        for (DynamicObject entity : dataEntities) {
            long entityId = entity.getLong("id");
            DynamicObject costAccount = entity.getDynamicObject("costaccount");
            Date bizDate = entity.getDate("bizdate");
            // Same skip rule as setHeadAndEntryValue, so these bills get neither a period nor
            // sub-entries.
            if ((costAccount == null) || (bizDate == null)) {
                continue;
            }

            entity.set("period", PeriodHelper.getStartPeriod(costAccount.getLong("id")));
            DynamicObject localCurrency = policy2CurrencyMap.get(costAccount.getLong("calpolicy.id"));
            if (localCurrency == null) {
                continue;
            }
            boolean enableStd = costAccount.getBoolean("enablestandardcost");

            DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("entryentity");
            int amtPrecision = localCurrency.getInt("amtprecision");

            // Cannot be null for a non-null cost account, because the first loop stored a flag for
            // each one.
            boolean calByCostElement = costAccCalbyEleMap.get(costAccount.getLong("id")).booleanValue();
            // None of the arguments depend on the current bill: the org, every cost type in the
            // batch and every non-element material are passed each time.
            Map<String, Long[]> defaultEleMap = CostElementHelper.getCostElementsByMaterial(calOrgId,
                costTypeIdSet.toArray(new Long[0]), unCalByEleMatSet.toArray(new Long[0]));
            for (DynamicObject entry : entryColl) {
                // Four cases. Element mode with a standard row uses the imported sub-entries and
                // all elements. Element mode with a non-standard row uses the same. Non-element
                // mode with a standard row uses the default elements. Otherwise the row gets only
                // the default elements.
                if (calByCostElement) {
                    if (InitCalBillHelper.isStd(enableStd, entry.getString("accounttype"))) {
                        InitCalBillHelper.setSubEntry4StdEntry(stdMaterialMap, costAccount, amtPrecision, entry,
                            assistEffectPriceMatIds, true, null, importSubEntry, elements, hasMatVerCalDimIds, entityId);
                    } else {
                        InitCalBillHelper.setSubEntry4NotStdCalByEle(entry, elements, importSubEntry, amtPrecision,
                            entityId);
                    }
                } else if (InitCalBillHelper.isStd(enableStd, entry.getString("accounttype"))) {
                    InitCalBillHelper.setSubEntry4StdEntry(stdMaterialMap, costAccount, amtPrecision, entry,
                        assistEffectPriceMatIds, false, defaultEleMap, null, null, hasMatVerCalDimIds, entityId);
                } else {
                    InitCalBillHelper.setSubEntry4NotStdNotEle(defaultEleMap, costAccount, entry);
                }
            }
        }
        // The first map links "storageOrgId#materialId" to a storage inventory id, and the second
        // links that id to the no-update string; for example, org 10 and material 200 give the key
        // "10#200".
        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        Map<String, Long> unionKeyAndStorageInvId =
            materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(dataEntities);
        Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper
            .getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, "cal_initbill", "entryentity");
        for (DynamicObject info : dataEntities) {
            for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                // Every entry here needs both a material and a storage org, or the getLong calls
                // throw.
                DynamicObject material = entry.getDynamicObject("material");
                long materialId = material.getLong("id");
                DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                long storageOrgId = storageorgunit.getLong("id");
                String curUnionKey = storageOrgId + "#" + materialId;
                Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                entry.set("noupdatecalfields", noUpdateStr);
            }
        }
        // Runs last, after all entry and sub-entry values are set.
        MaterialCategoryHandle.handle4Bill(dataEntities);

    }

    /**
     * Skips a bill that lacks a cost account or business date, or whose policy currency was not
     * loaded. Otherwise it sets the period and local currency, copies each material's base unit
     * and collects material ids. For accounts not calculated by element, it also derives the
     * missing one of price, quantity and amount.
     */
    private void setHeadAndEntryValue(DynamicObject[] dataEntities, Set<Long> materialIdSet,
                                      Map<Long, DynamicObject> policy2CurrencyMap, Map<Long, Boolean> costAccCalbyEleMap,
                                      Set<Long> unCalByEleMatSet) {

        for (DynamicObject entity : dataEntities) {
            DynamicObject costAccount = entity.getDynamicObject("costaccount");
            Date bizDate = entity.getDate("bizdate");
            if ((costAccount == null) || (bizDate == null)) {
                continue;
            }
            entity.set("period", PeriodHelper.getStartPeriod(costAccount.getLong("id")));
            DynamicObject localCurrency = policy2CurrencyMap.get(costAccount.getLong("calpolicy.id"));
            if (localCurrency == null) {
                continue;
            }
            entity.set("localcurrency", localCurrency);
            boolean isCalByEle = costAccCalbyEleMap.get(costAccount.getLong("id")).booleanValue();
            DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColl) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                entry.set("baseunit", material.getDynamicObject("baseunit"));

                long materialId = material.getLong("id");
                // Collected for every entry with a material in element mode too, so the caller's
                // empty check reflects all materials.
                materialIdSet.add(Long.valueOf(materialId));
                if (isCalByEle) {
                    continue;
                }
                // Only materials of non-element accounts reach this set, and so the
                // default-element lookup.
                unCalByEleMatSet.add(Long.valueOf(materialId));
                // 导入模式下,三个字段:单价、数量、金额求另外一个
                BigDecimal price = DecimalHelper.getNotNullDecimal(entry.getBigDecimal("price"));
                BigDecimal baseQty = DecimalHelper.getNotNullDecimal(entry.getBigDecimal("baseqty"));
                BigDecimal amount = DecimalHelper.getNotNullDecimal(entry.getBigDecimal("amount"));
                boolean priceEqualsZero = price.compareTo(BigDecimal.ZERO) == 0;
                boolean qtyEqualsZero = baseQty.compareTo(BigDecimal.ZERO) == 0;
                boolean amountEqualsZero = amount.compareTo(BigDecimal.ZERO) == 0;
                if (amountEqualsZero) {// 金额 等于0
                    // Example: price 2.5 and quantity 4 with amount precision 2 give an amount of
                    // 10.00.
                    if (!priceEqualsZero && !qtyEqualsZero) {// 单价和数量都不等于0 ，则计算金额=单价*数量
                        entry.set("amount", price.multiply(baseQty)
                            .setScale(localCurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
                    }
                    // 单价或数量 都等于0 什么都不处理
                } else { // 金额 不等于0
                    // A non-zero amount is always rounded to the currency precision with HALF_UP;
                    // for example, 10.005 at precision 2 becomes 10.01.
                    entry.set("amount", amount.setScale(localCurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
                    if (priceEqualsZero && !qtyEqualsZero) { // 单价等于0 金额不等于0 且数量不等于0 则 计算 单价
                        // Divides the unrounded imported amount, not the rounded one just stored,
                        // to 10 decimal places; for example, 10 / 3 gives 3.3333333333.
                        entry.set("price", amount.divide(baseQty, 10, RoundingMode.HALF_UP));
                    } else if (qtyEqualsZero) { // 数量等于 0 单价等于任意 ： 则 设置单价为0
                        // Whenever quantity is zero, the price is forced to 0 whatever was
                        // imported.
                        entry.set("price", BigDecimal.ZERO);
                    }
                    // 单价不等于0
                }

            }
        }
    }

    /**
     * Uses the same cost account and business date skip as setHeadAndEntryValue but does not check
     * the currency. A later sub-entry with the same entry seq and sub-element overwrites an
     * earlier one, and null decimals are stored as they are.
     */
    private Map<String, InitCalSubEntryInfo> cacheImportSubEntry(DynamicObject[] dataEntities) {
        Map<String, InitCalSubEntryInfo> importSubEntry = new HashMap(128);
        for (DynamicObject entity : dataEntities) {
            DynamicObject costAccount = entity.getDynamicObject("costaccount");
            Date bizDate = entity.getDate("bizdate");
            if ((costAccount == null) || (bizDate == null)) {
                continue;
            }

            long entityId = entity.getLong("id");
            DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColl) {
                Object entrySeq = entry.get("seq");

                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subEntry : subEntrys) {
                    long subElementId = subEntry.getLong("costsubelement_id");
                    // The entry seq, not the entry id, identifies the row, so the key matches only
                    // while seq numbers are unchanged.
                    importSubEntry.put(entityId + "|" + entrySeq + "|" + subElementId,
                        new InitCalSubEntryInfo(subEntry.getBigDecimal("sub_price"),
                            subEntry.getBigDecimal("sub_costdiff"), subEntry.getBigDecimal("sub_yearincost"),
                            subEntry.getBigDecimal("sub_yearincostdiff"), subEntry.getBigDecimal("sub_yearissuecost"),
                            subEntry.getBigDecimal("sub_yearissuecostdiff"), subEntry.getBigDecimal("sub_amount")));
                }
            }
        }
        return importSubEntry;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The import validator depends only on the first bill, like the save logic; MTOValidator
        // is added in every case.
        if ("import".equals(dataEntities[0].getString("billcretype"))) {
            e.addValidator(new InitCalImportValidator());
        }
        e.addValidator(new MTOValidator());
    }

}
