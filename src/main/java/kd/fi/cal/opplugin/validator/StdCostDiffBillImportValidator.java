/*
 * Checks imported standard cost difference bills before they are saved, attaching errors to each
 * failing bill. A first pass over the bills checks bill number uniqueness, the bill type against
 * the costing setting's inbound or outbound type list, and whether entries and sub-entries are
 * present and filled in. The same pass gathers storage-org-to-material ids and warehouse ids.
 * Those sets drive batched lookups of warehouses per org, locations of location-managed
 * warehouses, per-org inventory info and forwarding inventory types. A second pass checks each
 * entry's lot, auxiliary property, warehouse, location, inventory type and base unit against those
 * lookups.
 */
package kd.fi.cal.opplugin.validator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.SCMHelper;

public class StdCostDiffBillImportValidator extends AbstractValidator {

    /**
     * Thirteen amount fields on each sub-entry. A sub-entry counts as carrying an amount as soon
     * as one of them is non-null and not numerically zero.
     */
    private static final String[] SUB_AMT_FIELDS = {"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r",
            "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

    /**
     * Runs two passes over the same bills. The lookup maps built between the passes are shared by
     * every bill in the batch, so the first pass must finish before any second-pass check runs.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] billInfos = this.getDataEntities();
        // Maps storage org id to the ids of materials used under that org across all imported
        // bills. Its keys decide which orgs get warehouse and inventory-info lookups.
        Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);
        // Warehouse ids from every entry, gathered across all orgs so that one warehouse query
        // covers the whole batch.
        Set<Long> warehouseIdSet = new HashSet<>(16);
        //获取核算单据类型设置
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();
            Long costaccountId = bill.getLong("costaccount.id");
            // Skips bills with no cost account id, a zero id, or a creation type other than
            // "import". The second pass applies the same import filter again.
            if (costaccountId == null || costaccountId == 0 || !"import".equals(bill.getString("billcretype"))) {
                continue;
            }

            String billno = bill.getString("billno");
            if (!StringUtils.isEmpty(billno)) {
                // 单据编号不允许重复
                QFilter billnoFilter = new QFilter("billno", "=", billno).and("id", "<>", bill.getPkValue());
                // Runs one exists query per bill that has a number.
                boolean existFlag = QueryServiceHelper.exists("cal_stdcostdiffbill", new QFilter[]{billnoFilter});
                if (existFlag) {
                    addErrorMessage(billInfo,
                            ResManager.loadKDString("单据编号已存在！",
                                    "StdCostDiffBillImportValidator_10", "fi-cal-opplugin"));
                }
            }

            String biztype = bill.getString("biztype");
            DynamicObject billtypeDyn = bill.getDynamicObject("billtype");
            String billtype = "";
            if(billtypeDyn != null){
                billtype = billtypeDyn.getString("number");
            }
            Set<String> calBillTypeIds = new HashSet<String>(16);
            // A biztype of "A" selects the inbound type list. Any other value, including null,
            // selects the outbound list. For example, biztype "B" reads caloutbilltypes.
            if("A".equals(biztype)){
                DynamicObjectCollection  calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
                // When the chosen list is empty, calBillTypeIds stays empty, so the check below
                // reports a mismatch for the bill.
                if(calInBillTypes.size() >= 1){
                    for(DynamicObject calInBillType : calInBillTypes){
                        if(calInBillType.getDynamicObject("fbasedataid") != null){
                            calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                        }
                    }
                }
            } else{
                DynamicObjectCollection  calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                if(calOutBillTypes.size() >= 1){
                    for(DynamicObject calOutBillType : calOutBillTypes){
                        if(calOutBillType.getDynamicObject("fbasedataid") != null){
                            calBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getString("number"));
                        }
                    }
                }

            }
            // Compares type numbers, not ids. The bill type's number must appear among the numbers
            // of the configured types.
            if(!calBillTypeIds.contains(billtype)){
                addErrorMessage(billInfo,
                        ResManager.loadKDString("核算单类型和单据类型不一致。",
                                "StdCostDiffBillImportValidator_9", "fi-cal-opplugin"));
            }


            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                // error 单据必须至少有一行单据体。
                addErrorMessage(billInfo,
                        ResManager.loadKDString("单据必须至少有一行单据体。",
                                "InitCalImportValidator_3", "fi-cal-opplugin"));
                // A bill without entries adds nothing to the lookup maps. In the second pass it
                // has no entries, so no entry checks run for it.
                continue;
            }
            for (DynamicObject dynamicObject : entrys) {
                DynamicObjectCollection subentryentitys = dynamicObject.getDynamicObjectCollection("subentryentity");
                if (null == subentryentitys || subentryentitys.isEmpty()) {
                    // error 单据的物料明细必须至少有一条成本结转明细分录。
                    addErrorMessage(billInfo,
                            ResManager.loadKDString("单据的物料明细必须至少有一条成本结转明细分录。",
                                    "StdCostDiffBillImportValidator_1", "fi-cal-opplugin"));
                }
                // 金额字段均为0时,报错
                boolean subentryentityAllZero = true;
                // The all-zero flag is reset for each material entry and set false if any of its
                // sub-entries has a non-zero amount. Example: the first sub-entry has all zeros
                // and the second has ddiff_k = 5, so no error. If every field is null or 0 on
                // every sub-entry, the entry gets one error.
                for (DynamicObject subentryentity : subentryentitys) {
                    DynamicObject costelementDyn = subentryentity.getDynamicObject("costelement");
                    DynamicObject costsubelementDyn = subentryentity.getDynamicObject("costsubelement");
                    // Reported once for each sub-entry that lacks either the cost element or the
                    // sub-element, so one bill can collect several of these messages.
                    if(null == costelementDyn || null == costsubelementDyn){
                        addErrorMessage(billInfo,
                                ResManager.loadKDString("单据的成本结转明细的成本要素和子要素不能为空。",
                                        "StdCostDiffBillImportValidator_8", "fi-cal-opplugin"));
                    }
                    for (String subamtfield : SUB_AMT_FIELDS) {
                        BigDecimal amtField = subentryentity.getBigDecimal(subamtfield);
                        if (amtField != null && amtField.compareTo(BigDecimal.ZERO) != 0) {
                            subentryentityAllZero = false;
                            // Stops scanning this sub-entry's fields after the first non-zero one.
                            // The outer loop still visits the remaining sub-entries for the
                            // element check.
                            break;
                        }
                    }
                }
                if (subentryentityAllZero) {
                    // error 单据的全部成本结转明细的金额不能同时为空或者0。
                    addErrorMessage(billInfo,
                            ResManager.loadKDString("单据的全部成本结转明细的金额不能同时为空或者0。",
                                    "StdCostDiffBillImportValidator_3", "fi-cal-opplugin"));
                }

                Long storageorgunitId = dynamicObject.getLong("storageorgunit.id");
                Long warehouseId = dynamicObject.getLong("warehouse.id");
                Long materialId = dynamicObject.getLong("material.id");
                // Entries missing the org, warehouse or material id add nothing to the lookup maps
                // used by the second pass.
                if (storageorgunitId == null || materialId == null || warehouseId == null) {
                    continue;
                }
                Set<Long> materials = storMaterialsMap.get(storageorgunitId);
                if (materials == null) {
                    materials = new HashSet<>(16);
                    storMaterialsMap.put(storageorgunitId, materials);
                }
                // Materials are grouped per org because inventory info is queried per org.
                // Warehouses go into one flat set for the single location query.
                materials.add(materialId);
                warehouseIdSet.add(warehouseId);
            }
        }
        // 根据库存组织获取所有仓库ID
        Map<Long, Set<Long>> storageOrgWarehouseMap = new HashMap<>(16);
        for (Long storageOrgId : storMaterialsMap.keySet()) {
            // One helper call per storage org. An org that gets no warehouses has no map entry, so
            // every warehouse entered under it fails the membership check later.
            Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(new Long[]{storageOrgId});
            if (warehouseIds != null && warehouseIds.length > 0) {
                Set<Long> set = new HashSet<>(16);
                for (Long id : warehouseIds) {
                    set.add(id);
                }
                storageOrgWarehouseMap.put(storageOrgId, set);
            }
        }

        // Only warehouses that pass the enable, status and isopenlocation conditions come back. A
        // warehouse therefore has an entry in warehouseEnableLocationMap only when it is
        // location-managed, and the second pass treats presence in that map as "locations
        // enabled".
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");
        warehouseFilter.and("isopenlocation", "=", Boolean.TRUE);

        Map<Long, Set<Long>> warehouseEnableLocationMap = new HashMap<>(16);

        // The DataSet is closed by try-with-resources. Each row pairs one warehouse with one of
        // its locations, and the rows are folded into a location-id set per warehouse.
        try (DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous",
                "bd_warehouse", "id,entryentity.location", warehouseFilter.toArray(), null)) {
            for (Row row : warehouseDataSet) {
                Long warehouseId = row.getLong("id");
                Long locationId = row.getLong("entryentity.location");
                Set<Long> ids = warehouseEnableLocationMap.get(warehouseId);
                if (ids == null) {
                    ids = new HashSet<>(16);
                    warehouseEnableLocationMap.put(warehouseId, ids);
                }
                ids.add(locationId);
            }
        }

        // 物料是否启用批次
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);
        // Lot flags are keyed as "orgId_materialId", e.g. org 100 and material 200 give "100_200".
        // The private map holds records created by that same org. The public map holds records
        // created by another org but returned for this one.
        Map<String, Boolean> publicEnableLotMap = new HashMap<>(16);
        // 是否启用辅助属性
        Map<Long, Boolean> enableAssistMap = new HashMap<>(16);
        // 物料基本单位
        Map<Long, Long> baseunitMap = new HashMap<>(16);


        // Queries inventory info once per storage org, limited to that org's materials through
        // masterid.
        for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
                    stoId, qFilter,
                    "id,masterid,createorg,enablelot,baseunit,masterid.isuseauxpty");
            for (DynamicObject dynamicObject : stockMaterialInfos) {
                // masterid and createorg may come back either as an object or as a raw value. Both
                // are reduced to the id so that the key and the org comparison use plain ids.
                Object material = dynamicObject.get("masterid");
                if (material instanceof DynamicObject) {
                    material = ((DynamicObject) material).get("id");
                }
                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");

                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrg).get("id");
                }
                // This key format must match the one built in the second pass, or no lot flag
                // would be found.
                String key = stoId + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                // Within each group, a later record for the same key overwrites an earlier one.
                if (stoId.equals(createOrg)) {
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publicEnableLotMap.put(key, enableLot);
                }
                // The aux flag and base unit are keyed by material alone. When a material appears
                // under several orgs, the last record processed wins.
                enableAssistMap.put((Long) material, enableAssist);

                Long baseunitId = (Long) dynamicObject.get("baseunit");
                baseunitMap.put((Long) material, baseunitId);
            }

        }

        // Only enabled inventory types with isforwardamount set are collected. Every entry's
        // inventory type must be one of them.
        QFilter qFilter = new QFilter("isforwardamount", "=", true);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", qFilter.toArray());
        Set<Long> isCalInvTypeIds = new HashSet<Long>(16);
        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }

        // Second pass. Uses the batch-wide maps built above to check each entry of every imported
        // bill that has a cost account.
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();
            DynamicObject costaccount = bill.getDynamicObject("costaccount");
            if (costaccount == null || !"import".equals(bill.getString("billcretype"))) {
                continue;
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            int size = entrys.size();

            // Collects this bill's material ids so that their material data is loaded in one
            // cached call.
            Set<Long> materialIdSet = new HashSet<>(512);
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                materialIdSet.add(material.getLong("id"));
            }

            List<String> selectKeys = new ArrayList<String>(16);
            selectKeys.add("isuseauxpty");
            selectKeys.add("name");
            selectKeys.add("auxptyentry");
            // Restricts the loaded material data to the auxiliary flag, name and auxiliary
            // property rows.
            MainEntityType subType = EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
            // 一次查好辅助属性组别用于比较
            Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), subType);

            for (int i = 0; i < size; i++) {
                DynamicObject entryInfo = entrys.get(i);
                if (entryInfo.getDynamicObject("material") != null) {
                    DynamicObject material = entryInfo.getDynamicObject("material");
                    Long matId = material.getLong("id");
                    DynamicObject storageorgunit = entryInfo.getDynamicObject("storageorgunit");
                    DynamicObject warehouse = entryInfo.getDynamicObject("warehouse");
                    DynamicObject location = entryInfo.getDynamicObject("location");
                    DynamicObject invType = entryInfo.getDynamicObject("invtype");

                    // Entries without an org or warehouse skip all the remaining checks.
                    if (storageorgunit == null || warehouse == null) {
                        continue;
                    }
                    // 判断物料是否启用批次
                    StringBuilder sBuilder = new StringBuilder(32);
                    sBuilder.append(storageorgunit.getLong("id"));
                    sBuilder.append('_');
                    sBuilder.append(matId);
                    // Looks up the org's own record first and falls back to a record shared from
                    // another org.
                    Boolean enableLot = privateEnableLotMap.get(sBuilder.toString());
                    if (enableLot == null) {
                        enableLot = publicEnableLotMap.get(sBuilder.toString());
                    }
                    Boolean isuseauxpty = enableAssistMap.get(matId);

                    // With no inventory strategy found, only this error is raised. Every other
                    // check for the entry sits in the else branch and is skipped.
                    if (enableLot == null) {
                        // 分录行号【%1$s】，物料【%2$s】未设置物料库存策略，或者已设置但未启用或未审核。
                        String errorMsg = String.format(ResManager.loadKDString(
                                "分录行号【%1$s】，物料【%2$s】未设置物料库存策略，或者已设置但未启用或未审核。",
                                "CostAdjustBillImportValidator_25", "fi-cal-opplugin"
                        ), entryInfo.get("seq"), material.getLocaleString("name"));
                        addErrorMessage(billInfo, errorMsg);
                    } else {
                        String lot = entryInfo.getString("lot");
                        DynamicObject assist = entryInfo.getDynamicObject("assist");
                        // A lot is required exactly when the strategy enables lots. Both a missing
                        // lot and an unexpected lot are reported.
                        if (StringUtils.isEmpty(lot) && enableLot) {
                            // 分录行号【%1$s】，物料【%2$s】库存策略启用了批号管理，但是没有录入批号。
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "分录行号【%1$s】，物料【%2$s】库存策略启用了批号管理，但是没有录入批号。",
                                    "CostAdjustBillImportValidator_27", "fi-cal-opplugin"
                            ), entryInfo.get("seq"), material.getLocaleString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        } else if (StringUtils.isNotEmpty(lot) && !enableLot) {
                            // 分录行号【%1$s】，物料【%2$s】库存策略没有启用批号管理，但是录入了批号。
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "分录行号【%1$s】，物料【%2$s】库存策略没有启用批号管理，但是录入了批号。",
                                    "CostAdjustBillImportValidator_26", "fi-cal-opplugin"
                            ), entryInfo.get("seq"), material.getLocaleString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        }
                        // The aux check runs only for materials flagged for auxiliary properties,
                        // and only when the material has at least one auxiliary property row.
                        if (isuseauxpty) {
                            DynamicObject materialInfo = materialInfoMap.get(material.getLong("id"));
                            DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
                            // 有可能未维护任何辅助属性，判断是否为空
                            if (auxCol != null && auxCol.size() != 0) {
                                if (assist == null) {
                                    // 分录行号【%1$s】，物料【%2$s】启用了辅助属性，但是没有录入辅助属性值。
                                    String errorMsg = String.format(ResManager.loadKDString(
                                            "分录行号【%1$s】，物料【%2$s】启用了辅助属性，但是没有录入辅助属性值。",
                                            "CostAdjustBillImportValidator_18", "fi-cal-opplugin"
                                    ), entryInfo.get("seq"), material.getLocaleString("name"));
                                    addErrorMessage(billInfo, errorMsg);
                                } else {
                                    String auxValue = assist.get("value").toString();
                                    try {
                                        // The assist value is parsed as a JSON object, and its key
                                        // count must equal the material's number of auxiliary
                                        // property rows. Example: a material with 3 rows and a
                                        // value holding 2 keys gets the incomplete-entry error.
                                        Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
                                        int billAuxSize = map.size();
                                        if (auxCol.size() != billAuxSize) {
                                            // 分录行号【%1$s】，请完整录入物料【%2$s】“辅助属性”字段
                                            String errorMsg = String.format(ResManager.loadKDString(
                                                    "分录行号【%1$s】，请完整录入物料【%2$s】“辅助属性”字段",
                                                    "CostAdjustBillImportValidator_14", "fi-cal-opplugin"
                                            ), entryInfo.get("seq"), material.getLocaleString("name"));
                                            addErrorMessage(billInfo, errorMsg);
                                        }
                                    } catch (IOException ioe) {
                                        String msg = String.format(ResManager.loadKDString(
                                                "解析辅助属性值是异常%1$s",
                                                "CostAdjustBillSubmitOp_21", "fi-cal-opplugin"
                                        ), ioe.getMessage());
                                        // A parse failure aborts the whole validation with an
                                        // exception instead of adding an error to one bill.
                                        throw new KDBizException(msg);
                                    }
                                }

                            }
                        }

                        // The warehouse must be among those returned for the entry's storage org
                        // in the earlier per-org lookup.
                        Set<Long> warehouseSet = storageOrgWarehouseMap.get(storageorgunit.getLong("id"));
                        if (warehouseSet == null || !warehouseSet.contains(warehouse.getLong("id"))) {
                            // 录入的仓库【%1$s】不属于库存组织【%2$s】。
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "录入的仓库【%1$s】不属于库存组织【%2$s】。",
                                    "CostAdjustBillImportValidator_19", "fi-cal-opplugin"
                            ), warehouse.getString("name"), storageorgunit.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        }

                        // There are three location cases. A location-managed warehouse needs a
                        // location, and that location must be one of the warehouse's own. A
                        // warehouse without location management must have no location.
                        Set<Long> locationSet = warehouseEnableLocationMap.get(warehouse.getLong("id"));
                        if (locationSet != null && location == null) {
                            // 仓库【%1$s】启用了仓位管理，请录入仓位。
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "仓库【%1$s】启用了仓位管理，请录入仓位。",
                                    "CostAdjustBillImportValidator_20", "fi-cal-opplugin"
                            ), warehouse.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        } else if (locationSet != null && location != null
                                && !locationSet.contains(location.getLong("id"))) {
                            // 录入的仓位【%1$s】不属于该仓库【%2$s】。
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "录入的仓位【%1$s】不属于该仓库【%2$s】。",
                                    "CostAdjustBillImportValidator_21", "fi-cal-opplugin"
                            ), location.getString("name"), warehouse.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        } else if (locationSet == null && location != null) {
                            // 仓库【%1$s】没有启用仓位，但是录入了仓位。
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "仓库【%1$s】没有启用仓位，但是录入了仓位。",
                                    "CostAdjustBillImportValidator_22", "fi-cal-opplugin"
                            ), warehouse.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        }

                        // An entry with no inventory type also gets this error.
                        if (invType == null || !isCalInvTypeIds.contains(invType.getLong("id"))) {
                            // 库存类型需要选择参与存货核算的库存类型。
                            addErrorMessage(billInfo,
                                    ResManager.loadKDString("库存类型需要选择参与存货核算的库存类型。",
                                            "CostAdjustBillImportValidator_10", "fi-cal-opplugin"));
                        }
                        DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
                        // The entry's base unit id must equal the base unit recorded in the
                        // material's inventory info. Both are compared as Long values.
                        if(baseUnit == null || baseunitMap.get(matId).compareTo(baseUnit.getLong("id")) != 0){
                            // 基本单位为空或与物料维护的基本单位不一致。
                            addErrorMessage(billInfo,
                                    ResManager.loadKDString("基本单位为空或与物料维护的基本单位不一致。",
                                            "CostAdjustBillImportValidator_11", "fi-cal-opplugin"));
                        }
                    }

                }
            }
        }
    }
}
