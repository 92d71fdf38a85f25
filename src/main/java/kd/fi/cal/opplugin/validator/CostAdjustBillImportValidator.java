/*
 * Validates imported cost adjustment bills in two passes. The first checks each bill's number and
 * bill type and gathers the organizations, materials and warehouses its entries use; the
 * strategies, organization warehouses, warehouse locations, inventory types and materials are then
 * loaded in bulk. The second pass checks each entry against these lookups, adding an error for
 * each failed rule instead of stopping at the first, except that an entry without a strategy skips
 * its remaining checks.
 */
package kd.fi.cal.opplugin.validator;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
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

/**
 * Checks imported cost adjustment bills: a new bill number, a bill type the common setting allows for the business
 * type, and per entry the material's inventory strategy (lot, auxiliary property, base unit), warehouse, location
 * and inventory type.
 */
public class CostAdjustBillImportValidator extends AbstractValidator {
    private static final String APP = "fi-cal-opplugin";

    @Override
    public void validate() {
        // One common setting serves all bills; when it is null the allowed set stays empty and
        // every bill fails the bill type check.
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        Map<Long, Set<Long>> orgMaterials = new HashMap<>(16);
        Set<Long> warehouseIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject bill = billInfo.getDataEntity();
            String billno = bill.getString("billno");
            // Excluding the bill's own id keeps a bill from clashing with itself.
            if (StringUtils.isNotEmpty(billno) && QueryServiceHelper.exists("cal_costadjust_subentity",
                    new QFilter("billno", "=", billno).and("id", "<>", bill.getPkValue()).toArray())) {
                addErrorMessage(billInfo, ResManager.loadKDString("单据编号已存在！", "CostAdjustBillImportValidator_1", APP));
            }
            Set<String> billTypes = new HashSet<>(16);
            if (setting != null) {
                // Business type A reads the setting's inbound bill types, any other value the
                // outbound ones.
                String types = "A".equals(bill.getString("biztype")) ? "calinbilltypes" : "caloutbilltypes";
                for (DynamicObject type : setting.getDynamicObjectCollection(types)) {
                    if (type.getDynamicObject("fbasedataid") != null) {
                        billTypes.add(type.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            }
            DynamicObject billType = bill.getDynamicObject("billtype");
            // A missing bill type fails the same as one outside the allowed set.
            if (billType == null || !billTypes.contains(billType.getString("number"))) {
                addErrorMessage(billInfo, ResManager.loadKDString("核算单类型和单据类型不一致。", "CostAdjustBillImportValidator_2", APP));
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                long orgId = entry.getLong("storageorgunit_id");
                long materialId = entry.getLong("material_id");
                // Entries lacking an org id or material id are left out of every lookup built
                // below.
                if (orgId != 0L && materialId != 0L) {
                    orgMaterials.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(materialId);
                    materialIds.add(materialId);
                    warehouseIds.add(entry.getLong("warehouse_id"));
                }
            }
        }
        // inventory strategy of each organization and material: the organization's own one before a shared one
        Map<String, DynamicObject> strategies = new HashMap<>(16);
        Map<Long, Set<Long>> orgWarehouses = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgEntry : orgMaterials.entrySet()) {
            Long orgId = orgEntry.getKey();
            for (DynamicObject info : BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", orgId,
                    new QFilter("masterid", "in", orgEntry.getValue()), "id,masterid,createorg,enablelot,baseunit")) {
                String key = orgId + "_" + info.getLong("masterid");
                // The org's own strategy overwrites an earlier one, while one created by another
                // org is kept only when nothing is stored yet. Example: for org 10 and material 5,
                // rows from org 1 then org 10 leave org 10's row under 10_5; in reverse order org
                // 1's row is skipped.
                if (orgId == info.getLong("createorg") || !strategies.containsKey(key)) {
                    strategies.put(key, info);
                }
            }
            // Each org's warehouse list is fetched once and used to check that an entry's
            // warehouse belongs to its org.
            orgWarehouses.put(orgId, new HashSet<>(Arrays.asList(SCMHelper.getAllWarehouseIDs(new Long[]{orgId}))));
        }
        // Only enabled, audited warehouses with location management are loaded, so any warehouse
        // missing from the map is treated below as having no locations.
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIds).and("enable", "=", "1").and("status", "=", "C");
        warehouseFilter.and("isopenlocation", "=", Boolean.TRUE);
        Map<Long, Set<Long>> warehouseLocations = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id,entryentity.location as location",
                warehouseFilter.toArray())) {
            // The query yields one row per location line; the set gathers all of a warehouse's
            // locations.
            warehouseLocations.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(16)).add(row.getLong("location"));
        }
        Set<Long> calInvTypeIds = new HashSet<>(16);
        // Inventory types count only when enabled and marked to carry amounts forward; the same
        // set serves every entry.
        for (DynamicObject row : QueryServiceHelper.query("bd_invtype", "id",
                new QFilter("isforwardamount", "=", true).and("enable", "=", "1").toArray())) {
            calInvTypeIds.add(row.getLong("id"));
        }
        // Materials are loaded from cache by id for the auxiliary property check.
        Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material");

        for (ExtendedDataEntity billInfo : dataEntities) {
            for (DynamicObject entry : billInfo.getDataEntity().getDynamicObjectCollection("entryentity")) {
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject org = entry.getDynamicObject("storageorgunit");
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                // Entries without material, org or warehouse get none of the checks below.
                if (material == null || org == null || warehouse == null) {
                    continue;
                }
                Object seq = entry.get("seq");
                String name = material.getString("name");
                // The key uses the same org_material form as when strategies were stored.
                DynamicObject strategy = strategies.get(org.getLong("id") + "_" + material.getLong("id"));
                if (strategy == null) {
                    addErrorMessage(billInfo, String.format(ResManager.loadKDString(
                            "分录行号【%1$s】，物料【%2$s】未设置物料库存策略，或者已设置但未启用或未审核。",
                            "CostAdjustBillImportValidator_25", APP), seq, name));
                    // Without a strategy the lot and base unit checks cannot run, so the entry's
                    // other checks are skipped.
                    continue;
                }
                boolean enableLot = strategy.getBoolean("enablelot");
                String lot = entry.getString("lot");
                // Lot and strategy must agree both ways: a lot is required when lot management is
                // on and refused when it is off.
                if (StringUtils.isEmpty(lot) && enableLot) {
                    addErrorMessage(billInfo, String.format(ResManager.loadKDString(
                            "分录行号【%1$s】，物料【%2$s】库存策略启用了批号管理，但是没有录入批号。",
                            "CostAdjustBillImportValidator_27", APP), seq, name));
                } else if (StringUtils.isNotEmpty(lot) && !enableLot) {
                    addErrorMessage(billInfo, String.format(ResManager.loadKDString(
                            "分录行号【%1$s】，物料【%2$s】库存策略没有启用批号管理，但是录入了批号。",
                            "CostAdjustBillImportValidator_26", APP), seq, name));
                }
                checkAssist(billInfo, entry, materials.get(material.getLong("id")), seq, name);
                Set<Long> orgWarehouseIds = orgWarehouses.get(org.getLong("id"));
                // A null set fails the same as a warehouse outside the org's list.
                if (orgWarehouseIds == null || !orgWarehouseIds.contains(warehouse.getLong("id"))) {
                    addErrorMessage(billInfo, String.format(ResManager.loadKDString("录入的仓库【%1$s】不属于库存组织【%2$s】。",
                            "CostAdjustBillImportValidator_19", APP), warehouse.getString("name"), org.getString("name")));
                }
                Set<Long> locations = warehouseLocations.get(warehouse.getLong("id"));
                DynamicObject location = entry.getDynamicObject("location");
                // A location-managed warehouse needs a location belonging to it; a warehouse
                // outside the map must have none.
                if (locations != null && location == null) {
                    addErrorMessage(billInfo, String.format(ResManager.loadKDString("仓库【%1$s】启用了仓位管理，请录入仓位。",
                            "CostAdjustBillImportValidator_20", APP), warehouse.getString("name")));
                } else if (locations != null && !locations.contains(location.getLong("id"))) {
                    addErrorMessage(billInfo, String.format(ResManager.loadKDString("录入的仓位【%1$s】不属于该仓库【%2$s】。",
                            "CostAdjustBillImportValidator_21", APP), location.getString("name"), warehouse.getString("name")));
                } else if (locations == null && location != null) {
                    addErrorMessage(billInfo, String.format(ResManager.loadKDString("仓库【%1$s】没有启用仓位，但是录入了仓位。",
                            "CostAdjustBillImportValidator_22", APP), warehouse.getString("name")));
                }
                // Any inventory type outside the enabled forward-amount set is rejected.
                if (!calInvTypeIds.contains(entry.getLong("invtype_id"))) {
                    addErrorMessage(billInfo, ResManager.loadKDString("库存类型需要选择参与存货核算的库存类型。",
                            "CostAdjustBillImportValidator_10", APP));
                }
                long baseUnitId = entry.getLong("baseunit_id");
                // Zero means no base unit was entered; otherwise it must equal the strategy's base
                // unit.
                if (baseUnitId == 0L || baseUnitId != strategy.getLong("baseunit")) {
                    addErrorMessage(billInfo, ResManager.loadKDString("基本单位为空或与物料维护的基本单位不一致。",
                            "CostAdjustBillImportValidator_11", APP));
                }
            }
        }
    }

    /** A material with auxiliary properties needs a value for each of them. */
    private void checkAssist(ExtendedDataEntity billInfo, DynamicObject entry, DynamicObject material, Object seq, String name) {
        // Returns without error when the material does not use auxiliary properties or defines
        // none.
        DynamicObjectCollection auxCol = material.getDynamicObjectCollection("auxptyentry");
        if (!material.getBoolean("isuseauxpty") || auxCol.isEmpty()) {
            return;
        }
        DynamicObject assist = entry.getDynamicObject("assist");
        if (assist == null) {
            addErrorMessage(billInfo, String.format(ResManager.loadKDString(
                    "分录行号【%1$s】，物料【%2$s】启用了辅助属性，但是没有录入辅助属性值。",
                    "CostAdjustBillImportValidator_18", APP), seq, name));
            return;
        }
        try {
            // The stored value is parsed as a JSON map whose entry count must equal the material's
            // auxiliary property rows. Example: three property rows and a value holding two keys
            // give the error.
            Map<?, ?> values = JSONUtils.cast(assist.getString("value"), HashMap.class);
            if (values == null || values.size() != auxCol.size()) {
                addErrorMessage(billInfo, String.format(ResManager.loadKDString("分录行号【%1$s】，请完整录入物料【%2$s】“辅助属性”字段",
                        "CostAdjustBillImportValidator_14", APP), seq, name));
            }
        } catch (IOException e) {
            // A parse failure aborts the whole validation with an exception instead of adding an
            // error to the entry.
            throw new KDBizException(String.format(ResManager.loadKDString("解析辅助属性值是异常%1$s",
                    "CostAdjustBillSubmitOp_21", APP), e.getMessage()));
        }
    }
}
