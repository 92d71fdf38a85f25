/*
 * Validates imported opening inventory-cost bills and attaches an error message to each failing
 * bill instead of throwing. validate first calls cacheNeedColl, which collects the ids and numbers
 * the bills refer to and gives unsaved entries an id. It then loads, in bulk, policy currencies,
 * material inventory info, material versions, start periods, cost-element flags, in-use
 * warehouses, aux-property metadata and standard-cost info. The per-bill loop checks headers and
 * entries and hands the amount rules to checkEntryAndSubEntry, which calls checkDataConsistency
 * and checkPrecision. Two scratch collections are shared across entries and cleared at the end of
 * each checkEntryAndSubEntry call.
 */
package kd.fi.cal.opplugin.validator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.InitCalBillHelper;
import kd.fi.cal.common.helper.MaterialHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.model.MaterialCostInfo;

/**
 * Runs as a platform validator: getDataEntities supplies the bills and addErrorMessage records one
 * failure per call, so a single bill can collect many messages.
 */
public class InitCalImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        // All lookups below are loaded once for the whole batch, so the per-entry loop only reads
        // from in-memory maps.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        int size = dataEntities.length;
        // Filled by cacheNeedColl at the same index as dataEntities, then handed to the helpers
        // that work on raw bills.
        DynamicObject[] billInfoArr = new DynamicObject[size];

        Set<Long> materialIdSet = new HashSet<>(512);
        Set<Long> storageorgIdSet = new HashSet<>(16);
        Set<Long> costAccountIdSet = new HashSet<>(16);
        Set<String> auxkeySet = new HashSet<>(16);
        Set<String> storageorgNumSet = new HashSet<>(16);
        Set<Long> mversionMatSet = new HashSet<>(32);

        Set<Long> calPolicyIdSet = new HashSet<>(16);

        // Must run before anything else here, because every bulk load below is driven by the sets
        // it fills.
        this.cacheNeedColl(dataEntities, size, billInfoArr, materialIdSet, storageorgIdSet, costAccountIdSet,
                auxkeySet, storageorgNumSet, mversionMatSet, calPolicyIdSet);

        int matSize = materialIdSet.size();
        Map<String, DynamicObject> material2InvInf = new HashMap<>(matSize);
        Map<String, DynamicObject> material2GlobalInvInf = new HashMap<>(matSize);

        Map<Long, DynamicObject> policy2CurrencyMap = new HashMap<>(16);
        // One query for every policy referenced by the batch; a bill whose policy yields no
        // currency is rejected later.
        DynamicObject[] policyArr = BusinessDataServiceHelper.load("cal_bd_calpolicy",
                "id,currency", new QFilter[] { new QFilter("id", "in", calPolicyIdSet) });
        for (DynamicObject policy : policyArr) {
            policy2CurrencyMap.put(policy.getLong("id"), policy.getDynamicObject("currency"));
        }

        // Inventory info is fetched once per storage org over the whole material set, not once per
        // entry.
        for (long storageId : storageorgIdSet) {
            DynamicObjectCollection materialInvInfs = MaterialHelper.getMaterialInvInfs(materialIdSet, storageId);
            for (DynamicObject materialInv : materialInvInfs) {
                // 按创建组织+物料缓存库存信息
                material2InvInf.put(materialInv.get("createorg") + "_" + materialInv.get("masterid"), materialInv);
                // 按库存组织+物料缓存库存信息
                material2GlobalInvInf.put(storageId + "_" + materialInv.get("masterid"), materialInv);
            }
        }

        // Built only for materials with versioning enabled; nothing in this class reads it after
        // it is filled.
        Map<Long, Long> material2Mversion = new HashMap<>(mversionMatSet.size());
        DynamicObjectCollection mversionColl = MaterialHelper.getMversionColl(mversionMatSet);
        for (DynamicObject mversionDyn : mversionColl) {
            long materialId = mversionDyn.getLong("material");
            // Keeps the first version row returned for each material; later rows for the same
            // material are ignored.
            if (material2Mversion.get(materialId) == null) {
                material2Mversion.put(materialId, mversionDyn.getLong("id"));
            }
        }

        Map<Long, DynamicObject> costAcc2StartPeriod = new HashMap<>(costAccountIdSet.size());
        Map<Long, Boolean> costAcc2CalByEle = new HashMap<>(costAccountIdSet.size());
        // Each cost account is queried once for its start period and once for whether it is costed
        // by cost element.
        for (long costAccountId : costAccountIdSet) {
            if (costAcc2StartPeriod.get(costAccountId) == null) {
                costAcc2StartPeriod.put(costAccountId, PeriodHelper.getStartPeriod(costAccountId));
            }
            if (costAcc2CalByEle.get(costAccountId) == null) {
                costAcc2CalByEle.put(costAccountId, ParamsHelper.getCostElementByCostAccount(costAccountId));
            }
        }

        // Keyed by storage org number, because the entry check at the warehouse step looks it up
        // by number.
        Map<String, Long[]> storageWarehs = new HashMap<>(storageorgNumSet.size());
        for (String storageorgNum : storageorgNumSet) {
            storageWarehs.put(storageorgNum, SCMHelper.getAllInUseWarehouseIDs(storageorgNum));
        }

        List<String> selectKeys = new ArrayList<String>(16);
        selectKeys.add("isuseauxpty");
        selectKeys.add("name");
        selectKeys.add("auxptyentry");

        // Restricts the cached material load to the aux-property fields verifyAssist needs.
        MainEntityType subType = EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);

        // The resulting map is keyed by material id and is read in verifyAssist.
        Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), subType);
        AccountType4CostAdjustHelper accountType4CostAdjustHelper = new AccountType4CostAdjustHelper(billInfoArr);
        // Runs once on the full bill array before the loop below reads each entry's accounttype.
        accountType4CostAdjustHelper.handleCalRangeAccType4InitBill();

        // Standard-cost info for all bills, later looked up per entry through
        // InitCalBillHelper.getStdCostInfFromMap.
        Map<String, List<MaterialCostInfo>> stdMaterialMap = InitCalBillHelper.cacheMatCostInfoMap(billInfoArr);

        Set<String> defaultMatchElement = CostElementHelper.getAllCostEleStr();

        // Scratch collections shared by every entry of every bill; checkEntryAndSubEntry clears
        // both before it returns, so they never carry state from one entry to the next.
        Set<String> dataEntityEle = new HashSet<>(8);
        List<String> stdEleStrList = new ArrayList<>(8);

        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject bill = billInfo.getDataEntity();
            Date bizDate = bill.getDate("bizdate");
            Date bookDate = bill.getDate("bookdate");
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            DynamicObject calOrg = bill.getDynamicObject("calorg");

            // Bills missing any header field are skipped with no message; cacheNeedColl checked
            // all of these except bookdate, so every account read below has been collected.
            if (costAccount == null || bizDate == null || calOrg == null || bookDate == null) {
                continue;
            }

            long costAccountId = costAccount.getLong("id");
            boolean enableStd = costAccount.getBoolean("enablestandardcost");
            DynamicObject startPeriod = costAcc2StartPeriod.get(costAccountId);
            // Without a start period the date checks cannot run, so the whole bill is skipped.
            if (startPeriod == null) {
                this.addErrorMessage(billInfo,
                        ResManager.loadKDString("成本账簿没有设置启用期间。", "InitCalImportValidator_0", "fi-cal-opplugin", new Object[0]));
                continue;
            }

            Date beginDate = startPeriod.getDate("begindate");
            // The check is strict: a business date equal to the period's begin date also fails.
            // This error does not stop the remaining checks.
            if (!bizDate.before(beginDate)) {
                String errorMsg = String.format(ResManager.loadKDString("业务日期必须小于成本账簿启用期间的开始日期【%1$s】。"
                        , "InitCalImportValidator_43", "fi-cal-opplugin", new Object[0]),
                        new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                this.addErrorMessage(billInfo, errorMsg);
            }

            if (!bookDate.before(beginDate)) {
                String errorMsg = String.format(ResManager.loadKDString("记账日期必须小于成本账簿启用期间的开始日期【%1$s】。"
                      , "InitCalImportValidator_44", "fi-cal-opplugin", new Object[0]),
                      new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                this.addErrorMessage(billInfo, errorMsg);
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            // A bill without entries has nothing more to validate and is skipped.
            if (entrys == null || entrys.size() <= 0) {
                this.addErrorMessage(billInfo,
                        ResManager.loadKDString("单据必须至少有一行单据体。", "InitCalImportValidator_3", "fi-cal-opplugin", new Object[0]));
                continue;
            }

            boolean calByEle = costAcc2CalByEle.get(costAccountId);
            DynamicObject localCurrency = policy2CurrencyMap.get(costAccount.getLong("calpolicy.id"));
            // Every amount-precision rule below needs the currency, so a bill without one is
            // skipped.
            if (localCurrency == null) {
                this.addErrorMessage(billInfo,
                        ResManager.loadKDString("成本账簿的核算政策本位币为空",
                                "InitCalImportValidator_14", "fi-cal-opplugin", new Object[0]));
                continue;
            }

            for (DynamicObject entry : entrys) {
                // 校验仓库是否启用仓位
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject storageorgUnit = entry.getDynamicObject("storageorgunit");
                // Entries missing warehouse, material or storage org are skipped without a
                // message; cacheNeedColl skipped them too, so none of their data was loaded.
                if (warehouse == null || material == null || storageorgUnit == null) {
                    continue;
                }

                boolean openLocation = warehouse.getBoolean("isopenlocation");
                // A location is only demanded when the warehouse both enables locations and has
                // location rows.
                if (openLocation) {
                    DynamicObjectCollection location = warehouse.getDynamicObjectCollection("entryentity");
                    if (location != null && location.size() > 0 && entry.getDynamicObject("location") == null) {
                        this.addErrorMessage(billInfo,
                                ResManager.loadKDString("仓库已启用仓位管理，请录入仓位。", "InitCalImportValidator_4",
                                        "fi-cal-opplugin", new Object[0]));
                    }
                }

                // 校验批号
                long storageOrgId = storageorgUnit.getLong("id");
                long materialId = material.getLong("id");
                String materialName = material.getString("name");
                String lot = entry.getString("lot");
                DynamicObject assist = entry.getDynamicObject("assist");

                // The storage-org/material key is looked up first in the map keyed by creating
                // org, then in the map keyed by the storage org that was queried.
                String invKey = storageOrgId + "_" + materialId;
                DynamicObject materialInvInf = material2InvInf.get(invKey);
                if (materialInvInf == null) {
                    materialInvInf = material2GlobalInvInf.get(invKey);
                }

                // Every later check for this entry, including all amount checks, is skipped when
                // no inventory info is found.
                if (materialInvInf == null) {
                    this.addErrorMessage(billInfo,
                            ResManager.loadKDString("物料未设置物料库存信息，或者已设置但未启用或未审核。",
                                    "InitCalImportValidator_5", "fi-cal-opplugin", new Object[0]));
                    continue;
                }

                boolean enablelot = materialInvInf.getBoolean("enablelot");
                // Lot and lot control must agree: a lot is required when it is enabled and
                // rejected when it is not.
                if (StringUtils.isEmpty(lot) && enablelot) {
                    this.addErrorMessage(billInfo,
                            ResManager.loadKDString("物料库存策略启用了批号管理，但是没有录入批号。",
                                    "InitCalImportValidator_6", "fi-cal-opplugin", new Object[0]));
                } else if (StringUtils.isNotEmpty(lot) && !enablelot) {
                    this.addErrorMessage(billInfo,
                            ResManager.loadKDString("物料库存策略没有启用批号管理，但是录入了批号。",
                                    "InitCalImportValidator_7", "fi-cal-opplugin", new Object[0]));
                }

                verifyAssist(billInfo, auxkeySet, entry, material, assist, materialInfoMap);

                String storageOrgNum = storageorgUnit.getString("number");
                Long[] warehsInfos = storageWarehs.get(storageOrgNum);

                // The warehouse must be among the in-use warehouses loaded for the entry's storage
                // org number.
                boolean hasWarehs = OrgHelper.checkWarehs(warehsInfos, warehouse.getLong("id"));
                if (!hasWarehs) {
                    this.addErrorMessage(billInfo,
                            ResManager.loadKDString("录入的仓库不属于库存组织。", "InitCalImportValidator_9",
                                    "fi-cal-opplugin", new Object[0]));
                }

                // An inventory type flagged as not forwarding amounts is reported, but the amount
                // checks below still run.
                boolean needCal = entry.getDynamicObject("invtype").getBoolean("isforwardamount");
                if (!needCal) {
                    this.addErrorMessage(billInfo,
                            ResManager.loadKDString("录入的库存类型为不参与存货核算。",
                                    "InitCalImportValidator_20", "fi-cal-opplugin", new Object[0]));
                }

                //计价方法
                String accType = entry.getString("accounttype");
                // Decides standard-cost handling from the account's standard-cost flag together
                // with the entry's accounting type.
                boolean isStd = InitCalBillHelper.isStd(enableStd, accType);
                if (isStd) {
                    // A null result means no matching cost info exists for this entry's material
                    // attributes.
                    List<MaterialCostInfo> stdCostInf = InitCalBillHelper.getStdCostInfFromMap(stdMaterialMap, entry);
                    if (stdCostInf == null) {
                        String msg = String.format(ResManager.loadKDString("成本账簿已启用标准成本或物料计价方法为标准成本法，"
                                + "但未维护物料【%1$s】的成本信息，或已维护但物料属性与成本信息不一致", "InitCalImportValidator_18",
                                "fi-cal-opplugin", new Object[0]), materialName);
                        this.addErrorMessage(billInfo, msg);
                    } else {
                        for (MaterialCostInfo costInfo : stdCostInf) {
                            // Stored as element id, "|", sub-element id; the list is cleared
                            // inside checkEntryAndSubEntry.
                            stdEleStrList.add(costInfo.getElementId() + "|" + costInfo.getSubElementId());
                        }
                    }
                }

                // Handles every amount, difference and sub-entry rule for one entry.
                this.checkEntryAndSubEntry(billInfo, calByEle, entry, isStd, dataEntityEle, defaultMatchElement,
                        stdEleStrList, material, localCurrency);
            }
        }

    }

    /**
     * 校验单据体、分录体金额相关数据
     * @param billInfo
     * @param calByEle 是否按成本要素法核算
     * @param entry 单据体
     * @param isStd 是否是标准成本
     * @param dataEntityEle 同个单据中的某个单据体对应的子要素
     * @param elementMatchList 用来匹配成本要素对应的子要素的缓存
     * @param stdEleStrList
     * @param material 物料
     * @param localCurrency 本位币
     */
    private void checkEntryAndSubEntry(ExtendedDataEntity billInfo, boolean calByEle, DynamicObject entry,
                                       boolean isStd, Set<String> dataEntityEle, Set<String> elementMatchList, List<String> stdEleStrList,
                                       DynamicObject material, DynamicObject localCurrency) {
        // Splits into two paths: cost-element accounts validate the sub-entries, others validate
        // the entry's own price and amount.
        String materialName = material.getString("name");

        // Used for the sub-entry price precision below; checkPrecision reads its own copy from the
        // currency.
        int priceprecision = localCurrency.getInt("priceprecision");

        final BigDecimal entryPrice = entry.getBigDecimal("price");
        // Zero tests use compareTo, so scale is ignored: 0.00 counts as zero just like 0.
        final boolean entryPriceIsZero = entryPrice.compareTo(BigDecimal.ZERO) == 0;
        final BigDecimal entryQty = entry.getBigDecimal("baseqty");
        final boolean entryQtyIsZero = entryQty.compareTo(BigDecimal.ZERO) == 0;
        final BigDecimal entryAmount = entry.getBigDecimal("amount");
        final boolean entryAmountIsZero = entryAmount.compareTo(BigDecimal.ZERO) == 0;
        final BigDecimal entryDiff = entry.getBigDecimal("costdiff");
        final boolean entryDiffIsZero = entryDiff.compareTo(BigDecimal.ZERO) == 0;

        final BigDecimal entryYearInQty = entry.getBigDecimal("yearinqty");
        final BigDecimal entryYearInCost = entry.getBigDecimal("yearincost");
        final boolean yearInCostIsZero = entryYearInCost.compareTo(BigDecimal.ZERO) == 0;
        final BigDecimal entryYearIssueQty = entry.getBigDecimal("yearissueqty");
        final BigDecimal entryYearIssueCost = entry.getBigDecimal("yearissuecost");
        final boolean yearIssueCostIsZero = entryYearIssueCost.compareTo(BigDecimal.ZERO) == 0;

        // 非标准成本且未按成本要素核算时才校验
        if (!isStd && !calByEle) {
            this.checkDataConsistency(billInfo, entryQty, entryAmount, entryYearInQty, entryYearInCost,
                    entryYearIssueQty, entryYearIssueCost);
            boolean precisionCorrect = this.checkPrecision(billInfo, localCurrency, entryPrice, entryQty,
                    entryAmount, materialName);
            // When a precision rule fails, the remaining rules for this entry are skipped, so no
            // difference or difference-type messages appear for it.
            if (!precisionCorrect) {
                return;
            }
        }

        boolean isInputCostDiff = false;
        boolean isElementRepeat = false;
        boolean isElementNotMatch = false;
        boolean isImportDiff = false;
        boolean isImportErrPrice = false;
        boolean isEntryImportAmount = false;
        boolean isErrAlgo = false;
        String errAlgoMsg = "";


        // 单据体是否录入了差异或本年累计差异
        boolean isEntryImportDiff = !entryDiffIsZero || entry.getBigDecimal("yearincostdiff").compareTo(BigDecimal.ZERO) != 0
                || entry.getBigDecimal("yearissuecostdiff").compareTo(BigDecimal.ZERO) != 0;
        // Flagging isImportDiff here also suppresses the sub-entry difference message and the
        // difference-type checks later on.
        if (!isStd && isEntryImportDiff) {
            isImportDiff = true;
            String errorMsg = String.format(ResManager.loadKDString("非标准成本法物料【%1$s】单据体不可录入差异或本年累计差异值。"
                    , "InitCalImportValidator_45", "fi-cal-opplugin", new Object[0]), materialName);
            this.addErrorMessage(billInfo, errorMsg);
        }

        // Set when a non-standard sub-entry has a price but no amount; it is reported only when
        // the entry quantity is also zero.
        boolean hasSubPriceNoAmt = false;

        // 成本要素法物料不支持录“本年累计价值量”、“本年累计金额”
        if (calByEle) {
            // With cost elements, differences belong on the sub-entries, so an entry-level
            // difference is rejected even for standard cost.
            if (isStd && isEntryImportDiff) {
                String errorMsg = String.format(ResManager.loadKDString("成本账簿的核算政策已开启分项结转，物料【%1$s】单据体不可录入差异或本年累计差异值，请在成本结转明细录值。"
                        , "InitCalImportValidator_46", "fi-cal-opplugin", new Object[0]), materialName);
                this.addErrorMessage(billInfo, errorMsg);
            }

            if (!yearInCostIsZero || !yearIssueCostIsZero) {
                String errorMsg = String.format(ResManager.loadKDString("成本账簿的核算政策已开启分项结转，物料【%1$s】单据体不可录本年累计金额值，请在成本结转明细录值。"
                        , "InitCalImportValidator_47", "fi-cal-opplugin", new Object[0]), materialName);
                this.addErrorMessage(billInfo, errorMsg);
            }

            // Only noted here; the message is chosen after the loop by whether the material is
            // standard cost.
            if (!entryPriceIsZero || !entryAmountIsZero) {
                isEntryImportAmount = true;
            }

            int amtprecision = localCurrency.getInt("amtprecision");

            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
            // Each rule's boolean flag limits it to one message per entry, however many
            // sub-entries break it.
            for (DynamicObject subEntry : subEntrys) {
                DynamicObject costelement = subEntry.getDynamicObject("costelement");
                DynamicObject subElement = subEntry.getDynamicObject("costsubelement");

                final BigDecimal subprice = subEntry.getBigDecimal("sub_price");
                final boolean subpriceIsZero = subprice.compareTo(BigDecimal.ZERO) == 0;
                final BigDecimal subamount = subEntry.getBigDecimal("sub_amount");
                final boolean subamountIsZero = subamount.compareTo(BigDecimal.ZERO) == 0;

                if (!hasSubPriceNoAmt && !isStd && !subpriceIsZero && subamountIsZero) {
                    hasSubPriceNoAmt = true;
                }

                // Precision is measured after stripping trailing zeros: with priceprecision 2,
                // 1.2300 becomes 1.23 (scale 2) and passes, while 1.234 (scale 3) fails.
                if (!isImportErrPrice && !subpriceIsZero && subprice.stripTrailingZeros().scale() > priceprecision) {
                    isImportErrPrice = true;
                    String errorMsg = String.format(ResManager.loadKDString("成本账簿对应币种的单价精度是【%1$s】，物料【%2$s】结转明细录入的单价【%3$s】精度不正确。"
                            , "InitCalImportValidator_48", "fi-cal-opplugin", new Object[0]),
                            priceprecision, materialName, subprice.stripTrailingZeros().toPlainString());
                    this.addErrorMessage(billInfo, errorMsg);
                }

                // Counted before the null-element skip, so a difference on a row without elements
                // still requires a difference type.
                boolean hasCostDiff = subEntry.getBigDecimal("sub_costdiff").compareTo(BigDecimal.ZERO) != 0;
                if (!isInputCostDiff && (hasCostDiff)) {
                    isInputCostDiff = true;
                }

                // Rows without element or sub-element skip the matching, difference and amount
                // rules below.
                if (costelement == null || subElement == null) {
                    continue;
                }

                String elementStr = costelement.getLong("id") + "|" + subElement.getLong("id");

                // Set.add returns false for a pair already seen; since the set is cleared per
                // entry, duplicates are only detected within one entry.
                if (!isElementRepeat && !dataEntityEle.add(elementStr)) {
                    isElementRepeat = true;
                    String repeatErr = String.format(ResManager.loadKDString("同一单据体物料【%1$s】对应的成本子要素【%2$s】存在重复。"
                            , "InitCalImportValidator_49", "fi-cal-opplugin", new Object[0]),
                            materialName, subElement.getString("name"));
                    this.addErrorMessage(billInfo, repeatErr);
                }

                // Non-standard entries are matched against the full element set; standard entries
                // against the element pairs of the material's standard cost info.
                if (!isElementNotMatch && !(isStd ? stdEleStrList : elementMatchList).contains(elementStr)) {
                    isElementNotMatch = true;
                    String notMatchErr = String.format(ResManager.loadKDString("物料【%1$s】的成本要素【%2$s】与子要素【%3$s】不是匹配关系。"
                            , "InitCalImportValidator_50", "fi-cal-opplugin", new Object[0]), materialName,
                            costelement.getString("name"), subElement.getString("name"));
                    this.addErrorMessage(billInfo, notMatchErr);
                }

                boolean yearCostDiff = subEntry.getBigDecimal("sub_yearincostdiff").compareTo(BigDecimal.ZERO) != 0
                        || subEntry.getBigDecimal("sub_yearissuecostdiff").compareTo(BigDecimal.ZERO) != 0;
                // Reported once per entry, and not at all if the entry itself already carried a
                // difference.
                if (!isImportDiff && !isStd && (hasCostDiff || yearCostDiff)) {
                    isImportDiff = true;
                    String errorMsg = String.format(ResManager.loadKDString("非标准成本法物料【%1$s】的结转明细不可录入差异或本年累计差异值。"
                            , "InitCalImportValidator_51", "fi-cal-opplugin", new Object[0]), materialName);
                    this.addErrorMessage(billInfo, errorMsg);
                }

                // Rounds quantity times price to amount precision, then compares. Example: qty 3,
                // price 1.005, amtprecision 2 gives 3.015, rounded HALF_UP to 3.02; an imported
                // 3.01 fails.
                if (!isStd && !entryQtyIsZero && !subpriceIsZero && !subamountIsZero) {
                    BigDecimal calAmount = subprice.multiply(entryQty).setScale(amtprecision, RoundingMode.HALF_UP);
                    BigDecimal importSubamount = subamount.setScale(amtprecision, RoundingMode.HALF_UP);
                    if (calAmount.compareTo(importSubamount) != 0) {
                        isErrAlgo = true;
                        errAlgoMsg = String.format(ResManager.loadKDString("物料【%1$s】的单据体数量【%2$s】乘以结转明细单价【%3$s】不等于结转明细金额【%4$s】。"
                                , "InitCalImportValidator_52", "fi-cal-opplugin", new Object[0]),
                                materialName, entryQty.stripTrailingZeros().toPlainString(), subprice.stripTrailingZeros().toPlainString(),
                                subamount.stripTrailingZeros().toPlainString());
                        // The first mismatch ends the loop, so later sub-entries get none of the
                        // checks above for this entry.
                        break;
                    }
                }
            }
        } else {
            // Without cost elements, only the entry's own difference decides whether a difference
            // type is needed.
            if (entryDiff.compareTo(BigDecimal.ZERO) != 0) {
                isInputCostDiff = true;
            }

            // Standard-cost entries must leave price and amount empty; non-standard ones were
            // already checked by checkPrecision.
            if (isStd) {
                if (!entryPriceIsZero || !entryAmountIsZero) {
                    isEntryImportAmount = true;
                }
            }
        }


        dataEntityEle.clear();
        stdEleStrList.clear();

        // 录入单价、录入金额给与错误提示
        if (isEntryImportAmount) {
            // A non-standard entry reaches here only through the cost-element branch, which is why
            // this message refers to itemised carry-forward.
            if (!isStd) {
                String errorMsg = String.format(ResManager.loadKDString("成本账簿的核算政策已开启分项结转，物料【%1$s】"
                                + "单据体不可录入单价和金额只需录数量，根据物料成本信息自动计算金额。"
                        , "InitCalImportValidator_53", "fi-cal-opplugin", new Object[0]), materialName);
                this.addErrorMessage(billInfo, errorMsg);
            } else {
                String errorMsg = String.format(ResManager.loadKDString("成本账簿已启用标准成本或计价方法为标准成本法，物料【%1$s】"
                                + "单据体不可录入单价和金额只需录数量，根据结转明细的单价自动计算金额。"
                        , "InitCalImportValidator_54", "fi-cal-opplugin", new Object[0]), materialName);
                this.addErrorMessage(billInfo, errorMsg);
            }
        }

        if (entryQtyIsZero && hasSubPriceNoAmt) {
            String errorMsg = String.format(ResManager.loadKDString("物料【%1$s】结转明细录了单价，单据体未录入数量。"
                    , "InitCalImportValidator_55", "fi-cal-opplugin", new Object[0]), materialName);
            this.addErrorMessage(billInfo, errorMsg);
        }

        // Reported after the loop so the message built before the break still reaches the bill.
        if (isErrAlgo) {
            this.addErrorMessage(billInfo,
                    ResManager.loadKDString(errAlgoMsg, "InitCalImportValidator_36", "fi-cal-opplugin", new Object[0]));
        }

        String createType = entry.getString("createtype");
        // A disallowed difference was already reported, so the difference-type rules are skipped
        // to avoid a second message for the same input.
        if (isImportDiff) {
            return;
        }
        // Difference type and entered difference go together: one without the other is an error.
        // The wording depends on whether the difference sits on sub-entries or on the entry.
        if (isInputCostDiff && StringUtils.isEmpty(createType)) {
            if (calByEle) {
                String errorMsg = String.format(ResManager.loadKDString("物料【%1$s】成本结转明细录入差异时，单据体的差异类型不允许为空。"
                        , "InitCalImportValidator_56", "fi-cal-opplugin", new Object[0]), materialName);
                this.addErrorMessage(billInfo, errorMsg);
            } else {
                String errorMsg = String.format(ResManager.loadKDString("物料【%1$s】单据体录入差异时，差异类型不允许为空。"
                        , "InitCalImportValidator_57", "fi-cal-opplugin", new Object[0]), materialName);
                this.addErrorMessage(billInfo, errorMsg);
            }
        } else if (!isInputCostDiff && !StringUtils.isEmpty(createType)) {
            if (calByEle) {
                String errorMsg = String.format(ResManager.loadKDString("物料【%1$s】成本结转明细未录入差异时，单据体的差异类型不允许录入值。"
                        , "InitCalImportValidator_58", "fi-cal-opplugin", new Object[0]), materialName);
                this.addErrorMessage(billInfo, errorMsg);
            } else {
                String errorMsg = String.format(ResManager.loadKDString("物料【%1$s】单据体未录入差异时，差异类型不允许录入值。"
                        , "InitCalImportValidator_59", "fi-cal-opplugin", new Object[0]), materialName);
                this.addErrorMessage(billInfo, errorMsg);
            }
        }

    }

    /**
     * 判断使用精度是否正确
     * @param billInfo
     * @param localCurrency
     * @param price
     * @param qty
     * @param amount
     * @param materialName
     * @return
     */
    private boolean checkPrecision(ExtendedDataEntity billInfo, DynamicObject localCurrency, BigDecimal price,
                                   BigDecimal qty, BigDecimal amount, String materialName) {
        // Returns false if any rule fails, and the caller then skips its remaining checks for the
        // entry.
        boolean verifyCorrect = true;
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            // 金额非0
            int amtprecision = localCurrency.getInt("amtprecision");
            // Same stripped-scale rule as for prices: with amtprecision 2, 10.50 passes and 10.505
            // fails.
            if (amount.stripTrailingZeros().scale() > amtprecision) {
                String errorMsg = String.format(ResManager.loadKDString("成本账簿对应币种的金额精度是【%1$s】，单据体录入的金额【%2$s】精度不正确。"
                        , "InitCalImportValidator_60", "fi-cal-opplugin", new Object[0]),
                        amtprecision, amount.stripTrailingZeros().toPlainString());
                this.addErrorMessage(billInfo, errorMsg);
                verifyCorrect = false;
            } else {
                // Accepts either direction of rounding. Example: price 3.33, qty 3, amount 10.00
                // with both precisions 2: 3.33×3 is 9.99 and does not match, but 10.00/3 rounded
                // is 3.33, which equals the price, so it passes.
                if (price.compareTo(BigDecimal.ZERO) != 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal calAmount = price.multiply(qty).setScale(amtprecision, RoundingMode.HALF_UP);
                    if (calAmount.compareTo(amount) != 0) {
                        int priceprecision = localCurrency.getInt("priceprecision");
                        // divide uses an explicit scale and rounding mode, so non-terminating
                        // quotients do not throw; qty is known to be non-zero here.
                        BigDecimal calprice = amount.divide(qty, priceprecision, RoundingMode.HALF_UP);
                        if (calprice.compareTo(price) != 0) {
                            this.addErrorMessage(billInfo, ResManager.loadKDString(MessageFormat.format(
                                    "单据体需满足数量*单价=金额 或者 金额/数量 =单价。", calAmount,
                                    amount.stripTrailingZeros().toPlainString()),
                                    "InitCalImportValidator_37", "fi-cal-opplugin", new Object[0]));
                            verifyCorrect = false;
                        }
                    }
                }
            }
        } else {
            // 当金额为零时
            if (price.compareTo(BigDecimal.ZERO) != 0 && qty.compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(billInfo,
                        ResManager.loadKDString("单据体只录了单价，未录入数量或金额，数据无效。",
                                "InitCalImportValidator_38", "fi-cal-opplugin", new Object[0]));
                verifyCorrect = false;
            }
        }

        // Price precision is checked in every case, even if an amount rule above already failed.
        if (price.compareTo(BigDecimal.ZERO) != 0) {
            int priceprecision = localCurrency.getInt("priceprecision");
            if (price.stripTrailingZeros().scale() > priceprecision) {
                String errorMsg = String.format(ResManager.loadKDString("成本账簿对应币种的单价精度是【%1$s】，物料【%2$s】单据体录入的单价【%3$s】精度不正确。"
                        , "InitCalImportValidator_61", "fi-cal-opplugin", new Object[0]),
                        priceprecision, materialName, price.stripTrailingZeros().toPlainString());
                this.addErrorMessage(billInfo, errorMsg);
                verifyCorrect = false;
            }
        }

        return verifyCorrect;

    }

    /**
     * 缓存成本要素和子要素的匹配关系
     * @param stdMaterialSet
     * @param stdMaterialMap
     * @return
     */
    private Map<Long, Set<String>> cacheMat4Element(Set<Long> stdMaterialSet,
            Map<String, List<MaterialCostInfo>> stdMaterialMap) {
        // Merges the cost info of every map key into one element-pair set per material.
        Map<Long, Set<String>> mat4Element = new HashMap<>(stdMaterialSet.size());
        for (Map.Entry<String, List<MaterialCostInfo>> stdMatEntry : stdMaterialMap.entrySet()) {
            String key = stdMatEntry.getKey();
            List<MaterialCostInfo> matCostInfList = stdMatEntry.getValue();
            // The key's second "|"-separated part must be a numeric material id, or parsing
            // throws.
            String[] keyArr = key.split("\\|");
            long materialId = Long.parseLong(keyArr[1]);
            Set<String> elementMatchList = mat4Element.get(materialId);
            if (elementMatchList == null) {
                elementMatchList = new HashSet<>(8);
            }
            for (MaterialCostInfo costInfo : matCostInfList) {
                elementMatchList.add(costInfo.getElementId() + "|" + costInfo.getSubElementId());
            }
            // Putting the set back is needed for the first key of a material; later keys find and
            // extend the same set.
            mat4Element.put(materialId, elementMatchList);
        }
        return mat4Element;
    }

    /**
     * 校验物料辅助属性的录入
     * @param billInfo
     * @param auxkeySet
     * @param entry
     * @param material
     * @param assist
     * @param materialInfoMap
     */
    private void verifyAssist(ExtendedDataEntity billInfo, Set<String> auxkeySet,
                              DynamicObject entry, DynamicObject material, DynamicObject assist, Map<Object, DynamicObject> materialInfoMap) {
        // Runs only when the material uses aux properties and its cached metadata lists at least
        // one aux row.
        boolean isuseauxpty = material.getBoolean("isuseauxpty");
        if (isuseauxpty) {
            // Assumes the material was loaded into materialInfoMap, which holds every material
            // collected by cacheNeedColl.
            DynamicObject materialInfo = materialInfoMap.get(material.getLong("id"));
            DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
            if (auxCol != null && auxCol.size() != 0) {
                if (assist == null) {
                    String errorMsg = String.format(ResManager.loadKDString("物料【%1$s】启用了辅助属性，但是没有录入辅助属性值。"
                            , "CostAdjustBillImportValidator_13", "fi-cal-opplugin", new Object[0]), material.getLocaleString("name"));
                    this.addErrorMessage(billInfo, errorMsg);
                } else {
                    // The aux value is parsed as a JSON map, and its key count must equal the
                    // number of aux rows on the material.
                    String auxValue =  assist.get("value").toString();

                    try {
                        Map<String, Object> map = JSONUtils.cast(auxValue, HashMap.class);
                        int billAuxSize = map.size();
                        if (auxCol.size() != billAuxSize) {
                            String errorMsg = String.format(ResManager.loadKDString("请完整录入物料【%1$s】“辅助属性”字段",
                                    "InitCalImportValidator_8", "fi-cal-opplugin", new Object[0]), material.getLocaleString("name"));
                            this.addErrorMessage(billInfo, errorMsg);
                        }
                    }catch (IOException e) {
                        String msg = String.format(ResManager.loadKDString("解析辅助属性值是异常%1$s", "CostAdjustBillSubmitOp_21", "fi-cal-opplugin", new Object[0]), e.getMessage());
                        // A value that cannot be parsed throws instead of adding a message, which
                        // ends validation for the whole batch.
                        throw new KDBizException(msg);
                    }
                }
            }
        }
    }

    /**
     * 校验数据一致性
     * @param billInfo
     * @param baseqty
     * @param amount
     * @param yearInQty
     * @param yearInActualCost
     * @param yearIssueQty
     * @param yearIssueActualCost
     */
    private void checkDataConsistency(ExtendedDataEntity billInfo, final BigDecimal baseqty, final BigDecimal amount, final BigDecimal yearInQty,
                                      final BigDecimal yearInActualCost, final BigDecimal yearIssueQty, final BigDecimal yearIssueActualCost) {

        // 6个值全为0时提示
        if (baseqty.compareTo(BigDecimal.ZERO) == 0 && amount.compareTo(BigDecimal.ZERO) == 0 &&
                yearInQty.compareTo(BigDecimal.ZERO) == 0 && yearInActualCost.compareTo(BigDecimal.ZERO) == 0 &&
                yearIssueQty.compareTo(BigDecimal.ZERO) == 0 && yearIssueActualCost.compareTo(BigDecimal.ZERO) == 0) {
            // An entry that is zero in all six quantity and amount fields carries no data and is
            // rejected.
            this.addErrorMessage(billInfo,
                    ResManager.loadKDString("同一行单据体不允许数量、金额、本年累计收入数量、收入金额、本年累计发出数量、发出金额同时为0。",
                            "InitCalImportValidator_10", "fi-cal-opplugin", new Object[0]));
        }


        // Direction is compared only when both values are non-zero. Example: qty -5 with amount
        // 100 gives signs -1 and 1 and fails.
        if (baseqty.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(BigDecimal.ZERO) != 0) {
            int qtySignum = baseqty.signum();
            int costSignum = amount.signum();
            if (qtySignum != costSignum) {
                this.addErrorMessage(billInfo, ResManager.loadKDString("基本数量与金额的数据方向不一致。",
                        "InitCalImportValidator_11", "fi-cal-opplugin", new Object[0]));
            }
        }

        // Same sign rule for the year-to-date receipt quantity and cost pair.
        if (yearInQty.compareTo(BigDecimal.ZERO) != 0 && yearInActualCost.compareTo(BigDecimal.ZERO) != 0) {
            int qtySignum = yearInQty.signum();
            int costSignum = yearInActualCost.signum();
            if (qtySignum != costSignum) {
                this.addErrorMessage(billInfo, ResManager.loadKDString("本年累计收入数量与本年累计收入金额的数据方向不一致。",
                        "InitCalImportValidator_12", "fi-cal-opplugin", new Object[0]));
            }
        }

        // Same sign rule for the year-to-date issue quantity and cost pair.
        if (yearIssueQty.compareTo(BigDecimal.ZERO) != 0 && yearIssueActualCost.compareTo(BigDecimal.ZERO) != 0) {
            int qtySignum = yearIssueQty.signum();
            int costSignum = yearIssueActualCost.signum();
            if (qtySignum != costSignum) {
                this.addErrorMessage(billInfo, ResManager.loadKDString("本年累计发出数量与本年累计发出金额的数据方向不一致。",
                        "InitCalImportValidator_13", "fi-cal-opplugin", new Object[0]));
            }
        }

    }



    private void cacheNeedColl(ExtendedDataEntity[] dataEntities, int size, DynamicObject[] billInfoArr,
            Set<Long> materialIdSet, Set<Long> storageorgIdSet, Set<Long> costAccountIdSet, Set<String> auxkeySet,
            Set<String> storageorgNumSet, Set<Long> mversionMatSet, Set<Long> calPolicyIdSet) {
        // Records every bill in billInfoArr before any skip, so the array lines up index by index
        // with dataEntities and has no null slots.
        for (int i = 0; i < size; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            billInfoArr[i] = bill;
            final Date bizDate = bill.getDate("bizdate");
            final DynamicObject costAccount = bill.getDynamicObject("costaccount");
            final DynamicObject calOrg = bill.getDynamicObject("calorg");

            // Bills missing these header fields contribute no ids; validate skips the same bills
            // and also those without a bookdate.
            if (costAccount == null || bizDate == null || calOrg == null) {
                continue;
            }
            costAccountIdSet.add(costAccount.getLong("id"));
            // Policy ids are gathered here so validate can load all policy currencies in one
            // query.
            calPolicyIdSet.add(costAccount.getLong("calpolicy_id"));
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }
            // One generator per bill, used only for entries that have not been given an id yet.
            IDGenerator entryIdGenerator = new IDGenerator("t_cal_initbillentry");
            for (DynamicObject entry : entrys) {
                // 给分录id赋值
                long entryId = entry.getLong("id");
                // An id of 0 marks an unsaved entry; it gets an id before the null-field skip, so
                // every entry of a collected bill ends up with one.
                if (entryId == 0) {
                    entry.set("id", entryIdGenerator.getId());
                }
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject storageorgUnit = entry.getDynamicObject("storageorgunit");
                // Entries missing these fields add no material or storage org, matching the skip
                // in validate.
                if (warehouse == null || material == null || storageorgUnit == null) {
                    continue;
                }
                costAccountIdSet.add(costAccount.getLong("id"));

                long materialId = material.getLong("id");
                materialIdSet.add(materialId);
                // Only materials with versioning enabled are queried for versions.
                if (material.getBoolean("isenablematerialversion")) {
                    mversionMatSet.add(materialId);
                }
                storageorgIdSet.add(storageorgUnit.getLong("id"));
                storageorgNumSet.add(storageorgUnit.getString("number"));
                DynamicObject auxpty = entry.getDynamicObject("assist");
                // Entries without an aux value add no aux keys.
                if (auxpty == null) {
                    continue;
                }
                // The aux value is read as a JSON object, and only its keys are kept.
                Map<String, String> jsonMap =(Map<String, String>) SerializationUtils.fromJsonString(auxpty.getString("value"), Map.class);
                auxkeySet.addAll(jsonMap.keySet());
            }
        }
    }

}
