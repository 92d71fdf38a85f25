/*
 * Validates initial inventory-cost bills on submit in two rounds, with a recalculation of their
 * accounting ranges in between. preValidateData first fills the instance's sets and maps with
 * several kinds of data. These include material inventory info, cost account start periods and
 * cost-element flags, and in-use warehouses per storage org. They also include the entry ids whose
 * gift flag or cost differs from the linked im_initbill entry. doValidateBeforeReloadRange checks
 * dates, cost type, entry fields, lots, warehouses and auxiliary properties, and collects only the
 * bills that pass all of these. Those bills go through AccountType4CostAdjustHelper, and
 * doValidateAfterReloadRange then runs quantity, amount, currency and standard-cost checks on
 * them, so the three steps rely on each other's state and must run in this order.
 */
package kd.fi.cal.opplugin.validator;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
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
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.DecimalHelper;
import kd.fi.cal.common.helper.InitCalBillHelper;
import kd.fi.cal.common.helper.MaterialHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * The collected ids and lookups live in instance fields that validate fills; the sets are never
 * cleared, so a second validate call on the same instance adds to what earlier calls collected.
 */
public class InitCalBillSubmitValidator extends AbstractValidator {

    /**
     * Field names handed to CostTypeHelper.getCostTypeByOrg when each bill's cost type is resolved
     * in the first round.
     */
    private static String[] COSTTYPE_FIELD =
            {"auditdate", "costaccount", "calorg", "storageorgunit", "accounttype"};
    /**
     * Ids of materials, storage orgs and cost accounts found on usable bills and entries; they
     * drive the batch lookups at the end of preValidateData.
     */
    private Set<Long> materialIdSet = new HashSet<>(512);
    private Set<Long> storageorgIdSet = new HashSet<>(16);
    private Set<Long> costAccountIdSet = new HashSet<>(16);
    private Set<String> storageorgNumSet = new HashSet<>(16);
    /**
     * Upstream entry and bill ids that filter the im_initbill query. bizBillEntryIdSet takes every
     * entry's bizbillentryid, even for entries later skipped for a missing warehouse, material or
     * storage org. bizBillIdSet takes only non-zero bill ids.
     */
    private Set<Long> bizBillEntryIdSet = new HashSet<>(16);
    private Set<Long> bizBillIdSet = new HashSet<>(16);
    /**
     * Entry ids whose gift flag differs from the upstream entry; each one becomes an error in the
     * first round.
     */
    private Set<Long> errIspresentIdSet = new HashSet<>(16);
    /**
     * Entry ids where both currencies match, the upstream amount is non-zero, and it differs from
     * amount plus costdiff; each one becomes only a warning.
     */
    private Set<Long> errAmountIdSet = new HashSet<>(16);
    /**
     * Maps an entry id to a three-item list of upstream currency id, upstream amount and
     * exchange-rate table id. Entries land here when the upstream currency differs from the bill's
     * local currency. The comparison waits until after the range reload, where the list is read
     * back by position.
     */
    private Map<Long, List<Object>> errCurrencyIdMap = new HashMap<>(16);
    /**
     * Inventory info keyed by createorg_masterid. The capacity expression reads materialIdSet
     * while it is still empty, so it only gives a starting size and the map grows as records are
     * added.
     */
    private Map<String, DynamicObject> material2InvInf = new HashMap<>(materialIdSet.size());
    /**
     * Fallback inventory info, keyed by the storage org id used in the query and masterid. It is
     * used when no record is keyed by the entry's storage org as creating org.
     */
    private Map<String, DynamicObject> material2GlobalInvInf =
            new HashMap<>(materialIdSet.size());
    /**
     * Start period per cost account; a missing value makes doValidateBeforeReloadRange reject the
     * bill before any date check.
     */
    private Map<Long, DynamicObject> costAcc2StartPeriod = new HashMap<>(costAccountIdSet.size());
    /**
     * Whether each cost account calculates by cost element; read back with unboxing in
     * doValidateAfterReloadRange.
     */
    private Map<Long, Boolean> costAcc2CalByEle = new HashMap<>(costAccountIdSet.size());
    /**
     * Storage org number mapped to the ids of its in-use warehouses, as returned by SCMHelper.
     */
    private Map<String, Long[]> storageWarehs = new HashMap<>(storageorgNumSet.size());
    /**
     * When true, the check that material inventory info exists and the lot checks that depend on
     * it are skipped.
     */
    boolean notCheckMatinvinfo;

    /**
     * Delegates to the base class without change.
     */
    @Override
    public OperateOption getOption() {
        return super.getOption();
    }


    public InitCalBillSubmitValidator(boolean notCheckMatinvinfo) {
        this.notCheckMatinvinfo = notCheckMatinvinfo;
    }

    /**
     * Bills that fail any first-round check never reach the range recalculation; if none pass,
     * validation ends after the first round.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] billInfos = this.getDataEntities();
        preValidateData(billInfos);

        // 存放通过重新载入核算范围之前校验的单据
        List<DynamicObject> billInfoList = new ArrayList<>(billInfos.length);
        // 重新载入核算范围之前的无效内容校验
        doValidateBeforeReloadRange(billInfos, billInfoList);
        if (billInfoList.isEmpty()) {
            return;
        }
        // 重新计算核算范围
        AccountType4CostAdjustHelper helper =
                new AccountType4CostAdjustHelper(billInfoList.toArray(new DynamicObject[0]));
        // Runs before the after-reload checks, which read entry values such as accounttype after
        // the recalculation.
        helper.handleCalRangeAccType4InitBill();
        // 重新载入核算范围之后的无效内容校验
        doValidateAfterReloadRange(java.util.Arrays.stream(billInfos).filter(b -> billInfoList.contains(b.getDataEntity())).toArray(ExtendedDataEntity[]::new));
    }

    /**
     * 预校验
     */
    private void preValidateData(ExtendedDataEntity[] billInfos) {
        // 获取初始化单据的成本账簿
        Set<Long> costAccountIds = new HashSet<>(16);
        // A first pass collects only cost account ids, skipping null data entities, so the
        // exchange-rate tables can be read in one query.
        for (int i = 0; i < billInfos.length; i++) {
            DynamicObject bill = billInfos[i].getDataEntity();
            if (bill == null) {
                continue;
            }
            DynamicObject costaccount = bill.getDynamicObject("costaccount");
            if (costaccount != null) {
                costAccountIds.add(costaccount.getLong("id"));
            }
        }
        // 获取成本账簿的汇率表
        Map<Long, Long> csIdAndExrateTableMap = new HashMap<>(16);
        // Maps each cost account to the exchange-rate table of its accounting policy; an account
        // with no row yields a null exratetable in the entry rows below.
        QFilter q = new QFilter("id", "in", costAccountIds);
        DataSet csIdAndExrateTable =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                        "id,calpolicy.exratetable as exratetable", new QFilter[] {q}, null);
        for (Row row : csIdAndExrateTable) {
            Long id = row.getLong("id");
            Long exratetable = row.getLong("exratetable");
            csIdAndExrateTableMap.put(id, exratetable);
        }
        // One row per usable entry, shaped by rowMeta so it can be joined in memory with upstream
        // entries; each Object[] must list its values in the same order as the Field array.
        List<Object[]> rows = new ArrayList<>(16);
        final RowMeta rowMeta = new RowMeta(new Field[] {new Field("localcurrency",
                DataType.LongType), new Field("billno", DataType.StringType),
                new Field("entryid", DataType.LongType), new Field("ispresent", DataType.BooleanType),
                new Field("amount", DataType.BigDecimalType),
                new Field("costdiff", DataType.BigDecimalType),
                new Field("calbizid", DataType.LongType), new Field("exratetable",
                DataType.LongType)});
        for (int i = 0; i < billInfos.length; i++) {
            DynamicObject bill = billInfos[i].getDataEntity();
            Date bizDate = bill.getDate("bizdate");
            Date bookDate = bill.getDate("bookdate");
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            DynamicObject calOrg = bill.getDynamicObject("calorg");
            long localcurrency =
                    bill.getDynamicObject("localcurrency").getLong("id");
            String billno = bill.getString("billno");
            // Bills missing any of these four values add nothing to the caches;
            // doValidateBeforeReloadRange skips the same bills.
            if (costAccount == null || bizDate == null || calOrg == null || bookDate == null) {
                continue;
            }
            costAccountIdSet.add(costAccount.getLong("id"));

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }
            Long bizBillId = bill.getLong("bizbillid");
            // A zero bizbillid means there is no upstream bill, so it is left out of the query
            // filter.
            if (bizBillId.longValue() != 0L) {
                bizBillIdSet.add(bizBillId);
            }
            for ( DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");
                long bizbillentryid = entry.getLong("bizbillentryid");
                bizBillEntryIdSet.add(bizbillentryid);
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject storageorgUnit = entry.getDynamicObject("storageorgunit");
                // Entries without warehouse, material or storage org take no part in the upstream
                // comparison or the lookups.
                if (warehouse == null || material == null || storageorgUnit == null) {
                    continue;
                }
                costAccountIdSet.add(costAccount.getLong("id"));
                materialIdSet.add(material.getLong("id"));
                storageorgIdSet.add(storageorgUnit.getLong("id"));
                storageorgNumSet.add(storageorgUnit.getString("number"));
                boolean ispresent = entry.getBoolean("ispresent");
                BigDecimal amount = entry.getBigDecimal("amount");
                BigDecimal costdiff = entry.getBigDecimal("costdiff");
                // Values follow rowMeta order: local currency, bill number, entry id, gift flag,
                // amount, costdiff, upstream entry id and exchange-rate table.
                Object[] row = new Object[] {localcurrency, billno, entryId, ispresent, amount,
                        costdiff, bizbillentryid,
                        csIdAndExrateTableMap.get(costAccount.getLong("id"))};
                rows.add(row);
            }
        }
        // An upstream row must match both a collected entry id and a collected bill id.
        QFilter bizEntryQF = new QFilter("billentry.id", "in", bizBillEntryIdSet);
        bizEntryQF.and("id", "in", bizBillIdSet);
        String bizFields =
                "currency,billentry.id as bizid,billentry.ispresent as bizispresent,billentry.amount as bizamount";
        try {
            DataSet bizEntryDataSet =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_initbill",
                            bizFields, new QFilter[] {bizEntryQF}, null);
            DataSet calEntryDataSet =
                    Algo.create(this.getClass().getName()).createDataSet(rows, rowMeta);
            // Joins each cal entry to its upstream im_initbill entry on calbizid = bizid, keeping
            // the cal fields plus the upstream currency, gift flag and amount.
            DataSet finish = calEntryDataSet.join(bizEntryDataSet).on("calbizid", "bizid")
                    .select(new String[] {"entryid", "calbizid", "localcurrency", "ispresent",
                                    "amount", "costdiff", "exratetable"},
                            new String[] {"bizid", "currency", "bizispresent",
                                    "bizamount"}).finish();
            for (Row row : finish) {
                Boolean ispresent = row.getBoolean("ispresent");
                Boolean bizispresent = row.getBoolean("bizispresent");
                Long entryid = row.getLong("entryid");
                // A differing gift flag is recorded by entry id for a first-round error.
                if (!ispresent.equals(bizispresent)) {
                    errIspresentIdSet.add(entryid);
                }
                long localcurrency = row.getLong("localcurrency");
                long currency = row.getLong("currency");
                BigDecimal amount = row.getBigDecimal("amount");
                BigDecimal costdiff = row.getBigDecimal("costdiff");
                // The cal cost is amount plus cost difference. For example, amount 100 and
                // costdiff 5 give 105, which equals an upstream 105.00 because compareTo ignores
                // scale, but not an upstream 100.
                BigDecimal calamount = amount.add(costdiff);
                BigDecimal bizamount = row.getBigDecimal("bizamount");
                if (localcurrency == currency) {
                    // A zero upstream amount disables the comparison, so such entries are never
                    // flagged here.
                    if (bizamount.compareTo(BigDecimal.ZERO) != 0
                            && calamount.compareTo(bizamount) != 0) {
                        errAmountIdSet.add(row.getLong("entryid"));
                    }
                } else {
                    // Different currencies cannot be compared yet. The upstream currency, amount
                    // and rate table are stored in this order, and the amount is converted in
                    // doValidateAfterReloadRange.
                    List<Object> currencyIdList = new ArrayList<>(4);
                    currencyIdList.add(row.getLong("currency"));
                    currencyIdList.add(row.getBigDecimal("bizamount"));
                    currencyIdList.add(row.getLong("exratetable"));
                    errCurrencyIdMap.put(row.getLong("entryid"), currencyIdList);
                }

            }
        } finally {
            // Closes the datasets created for this comparison even when the loop throws.
            Algo.closeAllDataSet();
        }

        // For each storage org, inventory info for all collected materials is fetched and indexed
        // by creating org and masterid, and by this storage org and masterid. When several storage
        // orgs return the same createorg_masterid key, material2InvInf keeps the record from the
        // last org iterated.
        for (Iterator<Long>  iterator = storageorgIdSet.iterator();iterator.hasNext();){
            long storageId = iterator.next();
            DynamicObjectCollection materialInvInfs =
                    MaterialHelper.getMaterialInvInfs(materialIdSet, storageId);
            for (DynamicObject materialInv : materialInvInfs) {
                material2InvInf.put(
                        materialInv.get("createorg") + "_" + materialInv.get("masterid"),
                        materialInv);
                material2GlobalInvInf.put(storageId + "_" + materialInv.get("masterid"),
                        materialInv);
            }
        }
        for ( Iterator<Long> iterator = costAccountIdSet.iterator();iterator.hasNext();){
            long costAccountId = iterator.next();
            // The start period and cost-element flag are fetched only when not already cached on
            // this instance.
            if (costAcc2StartPeriod.get(costAccountId) == null) {
                costAcc2StartPeriod.put(costAccountId,
                        PeriodHelper.getStartPeriod(costAccountId));
            }
            if (costAcc2CalByEle.get(costAccountId) == null) {
                costAcc2CalByEle.put(costAccountId,
                        ParamsHelper.getCostElementByCostAccount(costAccountId));
            }
        }

        // Warehouse ids per storage org number, used for the warehouse membership check in the
        // first round.
        for (Iterator<String>  iterator =storageorgNumSet.iterator();iterator.hasNext();){
            String storageorgNum = iterator.next();
            storageWarehs.put(storageorgNum, SCMHelper.getAllInUseWarehouseIDs(storageorgNum));
        }

    }

    /**
     * 重新载入核算范围之前的无效内容校验
     */
    private void doValidateBeforeReloadRange(ExtendedDataEntity[] billInfos,
                                             List<DynamicObject> billInfoList) {
        for (ExtendedDataEntity billInfo : billInfos) {
            // Cleared next to every entry- or bill-level error below; a bill is added to
            // billInfoList only if this stays true and its cost type resolves.
            boolean isPassCheck = true;
            DynamicObject bill = billInfo.getDataEntity();
            Date bizDate = bill.getDate("bizdate");
            Date bookDate = bill.getDate("bookdate");
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            DynamicObject calOrg = bill.getDynamicObject("calorg");
            // Bills missing these values get no message here and are never added to billInfoList,
            // so no later check sees them.
            if (costAccount == null || bizDate == null || calOrg == null || bookDate == null) {
                continue;
            }
            long costAccountId = costAccount.getLong("id");
            DynamicObject startPeriod = costAcc2StartPeriod.get(costAccountId);

            // Without a start period there is no begin date for the checks below, so the bill is
            // rejected at once.
            if (startPeriod == null) {
                addErrorMessage(billInfo, ResManager.loadKDString("成本账簿没有设置启用期间。","InitCalImportValidator_0", "fi-cal-opplugin"));
                continue; // 成本账簿没有设置启用期间, 其他常规性质校验没必要提示
            }

            // A bizdate later than bookdate is an error; equal dates pass this check.
            if (bizDate.compareTo(bookDate) > 0) {
                String content = ResManager.loadKDString("业务日期必须小于记账日期【%1$s】。",
                        "InitCalBillSubmitOp_28", "fi-cal-opplugin");
                String bookdate = new SimpleDateFormat("yyyy-MM-dd").format(bookDate);
                String format = String.format(content, bookdate);
                addErrorMessage(billInfo, format);
                isPassCheck = false;
            }

            // The start period's begindate bounds every date. bizdate, bookdate and each entry's
            // stockindate must be strictly before it, so a date equal to begindate is rejected as
            // well.
            Date beginDate = startPeriod.getDate("begindate");
            if (!bizDate.before(beginDate)) {
                String errorMsg = String.format(
                        ResManager.loadKDString("业务日期必须小于成本账簿启用期间的开始日期【%1$s】。",
                                "InitCalBillSubmitOp_30", "fi-cal-opplugin"),
                        new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                addErrorMessage(billInfo, errorMsg);
                isPassCheck = false;
            }

            if (!bookDate.before(beginDate)) {
                String errorMsg = String.format(
                        ResManager.loadKDString("记账日期必须小于成本账簿启用期间的开始日期【%1$s】。",
                                "InitCalBillSubmitOp_31", "fi-cal-opplugin"),
                        new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                addErrorMessage(billInfo, errorMsg);
                isPassCheck = false;
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
            // getCostTypeByOrg puts cost-type failures into errMap, and the message is read back
            // by the bill's bizbillid. On any failure the entry checks are skipped and the bill is
            // not added to billInfoList.
            CostTypeHelper.getCostTypeByOrg(new DynamicObject[] {bill}, COSTTYPE_FIELD, errMap);
            if (errMap.size() > 0) {
                addErrorMessage(billInfo, errMap.get(bill.getLong("bizbillid")).getErrorMsg());
            } else {
                // seq is the 1-based entry position used in messages; it advances for every entry,
                // including skipped ones.
                int seq = 0;
                List<String> selectKeys = new ArrayList<>(16);
                selectKeys.add("isuseauxpty");
                selectKeys.add("name");
                selectKeys.add("auxptyentry");
                // Loads name and auxiliary-property setup for all collected materials from cache;
                // the same id set is loaded for each bill that reaches this point.
                MainEntityType subType = EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
                final Map<Object, DynamicObject> materialInfoMap =
                        BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), subType);
                for (DynamicObject entry : entrys) {
                    seq++;
                    Date stockInDate = entry.getDate("stockindate");
                    // A missing stockindate falls back to bookdate, which has already been checked
                    // against begindate, so it produces no extra message.
                    if (stockInDate == null) {
                        stockInDate = bookDate;
                    } else if (!stockInDate.before(beginDate)) {
                        String errorMsg = String.format(
                                ResManager.loadKDString("分录第【%1$s】行，入库日期必须小于成本账簿启用期间的开始日期【%2$s】。",
                                        "InitCalBillSubmitOp_32", "fi-cal-opplugin"),
                                seq, new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                        addErrorMessage(billInfo, errorMsg);
                        isPassCheck = false;
                    }

                    DynamicObject warehouse = entry.getDynamicObject("warehouse");
                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject storageorgUnit = entry.getDynamicObject("storageorgunit");
                    // Entries with incomplete key fields are passed over here without a message.
                    if (warehouse == null || material == null || storageorgUnit == null) {
                        continue;
                    }
                    DynamicObject calRange = entry.getDynamicObject("calrange");
                    // A missing calrange stops the remaining checks for this entry.
                    if (calRange == null) {
                        String errorMsg = String.format(
                                ResManager.loadKDString("分录第【%1$s】行未找到可用的核算范围。",
                                        "InitCalBillSubmitOp_33", "fi-cal-opplugin"),
                                seq);
                        addErrorMessage(billInfo, errorMsg);
                        isPassCheck = false;
                        continue;
                    }

                    boolean openLocation = warehouse.getBoolean("isopenlocation");
                    // A location is required only when the warehouse has location management on
                    // and at least one location entry.
                    if (openLocation) {
                        DynamicObjectCollection location =
                                warehouse.getDynamicObjectCollection("entryentity");
                        if (location != null && location.size() > 0) {
                            if (entry.getDynamicObject("location") == null) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString(
                                                "分录第【%1$s】行仓库已启用仓位管理，请录入分录仓位。",
                                                "InitCalBillSubmitOp_34", "fi-cal-opplugin"),
                                        seq);
                                addErrorMessage(billInfo, errorMsg);
                                isPassCheck = false;
                            }
                        }
                    }

                    long id = entry.getLong("id");
                    if (errIspresentIdSet.contains(id)) {
                        String errorMsg = String.format(
                                ResManager.loadKDString("分录第【%1$s】行赠品与上游库存单据赠品不一致",
                                        "InitCalBillSubmitOp_35", "fi-cal-opplugin"),
                                seq);
                        addErrorMessage(billInfo, errorMsg);
                        isPassCheck = false;
                    }

                    String warehsName = warehouse.getString("name");
                    String storageOrgName = storageorgUnit.getString("name");
                    String lot = entry.getString("lot");
                    DynamicObject assist = entry.getDynamicObject("assist");
                    long storageOrgId = storageorgUnit.getLong("id");
                    long materialId = material.getLong("id");
                    // Both maps are read with the key storage org id plus material id. The first
                    // lookup treats the org as creating org, and the second as the org used in the
                    // preValidateData query.
                    String invKey = storageOrgId + "_" + materialId;
                    DynamicObject materialInv = material2InvInf.get(invKey);
                    if (materialInv == null) {
                        materialInv = material2GlobalInvInf.get(invKey);
                    }
                    // With notCheckMatinvinfo true, a missing inventory record is tolerated and
                    // the lot checks are skipped.
                    if (!notCheckMatinvinfo){
                        if (materialInv == null) {
                            String errorMsg = String.format(
                                    ResManager.loadKDString(
                                            "分录第【%1$s】行物料【%2$s】未设置物料库存信息，或者已设置但未启用或未审核。",
                                            "InitCalBillSubmitOp_36", "fi-cal-opplugin"),
                                    seq, material.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                            isPassCheck = false;
                            continue; // 没设置物料库存信息, 没必要做下面判断
                        }

                        boolean enablelot = materialInv.getBoolean("enablelot");
                        // Lot and enablelot must agree: a lot is required when lot management is
                        // on and not allowed when it is off.
                        if (StringUtils.isEmpty(lot) && enablelot) {
                            String errorMsg = String.format(
                                    ResManager.loadKDString(
                                            "分录第【%1$s】行物料【%2$s】的物料库存信息启用了批号管理，但是没有录入批号。",
                                            "InitCalBillSubmitOp_37", "fi-cal-opplugin"),
                                    seq, material.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                            isPassCheck = false;
                        } else if (StringUtils.isNotEmpty(lot) && !enablelot) {
                            String errorMsg = String.format(
                                    ResManager.loadKDString(
                                            "分录第【%1$s】行物料【%2$s】的物料库存信息没有启用批号管理，但是录入了批号。",
                                            "InitCalBillSubmitOp_38", "fi-cal-opplugin"),
                                    seq, material.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                            isPassCheck = false;
                        }
                    }
                   

                    String storageOrgNum = storageorgUnit.getString("number");
                    Long[] warehsInfos = this.storageWarehs.get(storageOrgNum);
                    // The warehouse must be one of the in-use warehouses of the entry's storage
                    // org, looked up by org number.
                    boolean hasWarehs =
                            OrgHelper.checkWarehs(warehsInfos, warehouse.getLong("id"));
                    if (!hasWarehs) {
                        String errorMsg = String.format(
                                ResManager.loadKDString(
                                        "分录第【%1$s】行维护的仓库【%2$s】不属于库存组织【%3$s】。",
                                        "InitCalBillSubmitOp_39", "fi-cal-opplugin"),
                                seq, warehsName, storageOrgName);
                        addErrorMessage(billInfo, errorMsg);
                        isPassCheck = false;
                    }

                    // Auxiliary properties are checked only when the material uses them and has
                    // rows in auxptyentry; a material with none set up needs no assist value.
                    if (material.getBoolean("isuseauxpty")) {
                        DynamicObject materialInfo = materialInfoMap.get(material.getLong("id"));
                        DynamicObjectCollection auxCol =
                                materialInfo.getDynamicObjectCollection("auxptyentry");
                        if (auxCol == null || auxCol.size() == 0) {
                            continue;
                        }
                        if (assist == null) {
                            String msg = String.format(
                                    ResManager.loadKDString("第%1$s行 %2$s 物料启用了辅助属性管理,辅助属性不能为空",
                                            "CostAdjustBillSubmitOp_18", "fi-cal-opplugin"),
                                    seq, materialInfo.getString("name"));
                            addErrorMessage(billInfo, msg);
                            isPassCheck = false;
                            continue; // 后面校验字段内容需要获取assist字段值
                        }

                        // The assist value is parsed as a JSON object whose key count must equal
                        // the number of configured auxiliary properties; for example, three
                        // configured and two keys gives an error.
                        String auxValue = assist.get("value").toString();
                        try {
                            Map<String, Object> map = JSONUtils.cast(auxValue, HashMap.class);
                            int billAuxSize = map.size();
                            if (auxCol.size() != billAuxSize) {
                                String content = String.format(
                                        ResManager.loadKDString(
                                                "请完整录入“物料信息”第%1$s行“辅助属性”字段",
                                                "CostAdjustBillSubmitOp_19", "fi-cal-opplugin"),
                                        seq);
                                addErrorMessage(billInfo, content);
                                isPassCheck = false;
                            }
                        } catch (IOException e) {
                            String content = String.format(
                                    ResManager.loadKDString("解析辅助属性值是异常%1$s",
                                            "CostAdjustBillSubmitOp_20", "fi-cal-opplugin"),
                                    e.getMessage());
                            throw new KDBizException(content);
                        }
                    }
                }

                // Only bills added here are recalculated and checked again after the range reload.
                if (isPassCheck) {
                    billInfoList.add(bill);
                }

            }
        }
    }

    /**
     * 重新载入核算范围之后的无效内容校验
     */
    private void doValidateAfterReloadRange(ExtendedDataEntity[] billInfos) {
        // Only bills that passed the first round arrive here, so costaccount is set and its
        // cost-element flag was cached in preValidateData.
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();
            long billId = bill.getLong("id");
            DynamicObject localcurrency = bill.getDynamicObject("localcurrency");
            long currencyId = localcurrency.getLong("id");
            // Amount precision of the local currency, passed on when the upstream amount is
            // converted.
            int amtprecision = localcurrency.getInt("amtprecision");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            int seq = 0;
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            boolean enableStd = costAccount.getBoolean("enablestandardcost");
            long costAccountId = costAccount.getLong("id");
            boolean calByEle = costAcc2CalByEle.get(costAccountId);
            for (DynamicObject entry : entrys) {
                seq++;
                long id = entry.getLong("id");
                // The all-zero flag starts from the entry's nine figures. With cost-element
                // calculation, a non-zero difference on any sub-entry clears it, while sub-entry
                // quantities and amounts do not.
                boolean numAndAmountAllZero = checkEntryQtyAndCostField(billInfo, seq, entry);
                if (calByEle) {
                    numAndAmountAllZero =
                            checkSubEntryQtyAndCostField(billInfo, seq, entry, numAndAmountAllZero);
                }
                if (numAndAmountAllZero) {
                    addErrorMessage(
                            billInfo, MessageFormat.format(ResManager.loadKDString(
                                    "分录第【{0}】行，同一行分录不允许数量、金额、差异、本年累计收入数量、收入金额、收入差异、本年累计发出数量、发出金额、发出差异同时为0。",
                                    "InitCalBillSubmitOp_24", "fi-cal-opplugin"), seq));
                }

                // A same-currency cost mismatch is only a warning, so the user can still confirm
                // the submit.
                if (errAmountIdSet.contains(id)) {
                    String errorMsg = String.format(ResManager.loadKDString(
                            "分录第【%1$s】行成本与上游初始库存单不一致，请确认是否提交",
                            "InitCalBillSubmitOp_40", "fi-cal-opplugin"), seq);
                    addWarningMessage(billInfo, errorMsg);
                }
                // For a currency mismatch, the rate between local and upstream currency comes from
                // the stored rate table. The upstream amount is converted with it at amtprecision,
                // and the result is compared with amount plus costdiff.
                if (errCurrencyIdMap.containsKey(id)) {
                    List<Object> currencyList = errCurrencyIdMap.get(id);
                    Long bizCurrencyId = (Long) currencyList.get(0);
                    BigDecimal bizAmount = (BigDecimal) currencyList.get(1);
                    Long exratetableId = (Long) currencyList.get(2);

                    // A one-entry map from this bill id to the cost account's rate table, the form
                    // getInitExchangeRateMap takes.
                    Map<Long, Long> calBillExratetableMap = new HashMap<>(2);
                    calBillExratetableMap.put(billId, exratetableId);
                    Map<String, Object> exchangeRateMap = SynBizBillHelper
                            .getInitExchangeRateMap(currencyId, bizCurrencyId, calBillExratetableMap,
                                    bill);
                    BigDecimal resultAmount = InitCalBillHelper
                            .getResultAmount(bizAmount, amtprecision, exchangeRateMap);
                    BigDecimal amount = DecimalHelper.getNotNullDecimal(entry.getBigDecimal("amount"));
                    BigDecimal costdiff = DecimalHelper.getNotNullDecimal(entry.getBigDecimal("costdiff"));
                    // As in the same-currency case, a zero upstream amount is not compared.
                    if (bizAmount.compareTo(BigDecimal.ZERO) != 0) {
                        if (resultAmount.compareTo(amount.add(costdiff)) != 0) {
                            String errorMsg = String.format(
                                    ResManager.loadKDString(
                                            "分录第【%1$s】行成本与上游初始库存单不一致，请确认是否提交",
                                            "InitCalBillSubmitOp_40", "fi-cal-opplugin"),
                                    seq);
                            addWarningMessage(billInfo, errorMsg);
                        }
                    }
                }
                String accounttype = entry.getString("accounttype");
                // The remaining checks apply only to standard-cost entries, as decided by isStd
                // from the enablestandardcost flag and the entry's accounttype.
                if (!InitCalBillHelper.isStd(enableStd, accounttype)) {
                    continue;
                }
                // A standard-cost entry with a zero price gets an error and no further checks.
                if (entry.getBigDecimal("price").compareTo(BigDecimal.ZERO) == 0) {
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "成本账簿已启用标准成本或分录第【%1$s】行计价方法为标准成本法，但单价为空，请前往“存货核算-基础设置-成本类型与组织对应表”维护对应的信息后重新录单。",
                                    "InitCalBillSubmitOp_48", "fi-cal-opplugin"),
                            seq);
                    addErrorMessage(billInfo, errorMsg);
                    continue;
                }

                // Entries with a createtype set skip the difference check.
                if (!StringUtils.isEmpty(entry.getString("createtype"))) {
                    continue;
                }

                // hasCostDiff becomes true when the entry's costdiff or any sub-entry's
                // sub_costdiff is non-zero.
                boolean hasCostDiff = false;
                BigDecimal costdiff = entry.getBigDecimal("costdiff");
                if (costdiff.compareTo(BigDecimal.ZERO) != 0) {
                    hasCostDiff = true;
                }
                // The labeled block scans sub-entries until one has a non-zero sub_costdiff. If
                // the sub-entries run out first, it breaks out with hasCostDiff still false.
                checkSubEntryCostDiff: {
                    if (!hasCostDiff) {
                        DynamicObjectCollection subEntrys =
                                entry.getDynamicObjectCollection("subentryentity");
                        Iterator iterator = subEntrys.iterator();
                        BigDecimal subCostDiff;
                        do {
                            if (!iterator.hasNext()) {
                                break checkSubEntryCostDiff;
                                }
                            DynamicObject subEntry = (DynamicObject) iterator.next();
                            subCostDiff = subEntry.getBigDecimal("sub_costdiff");
                        } while (subCostDiff.compareTo(BigDecimal.ZERO) == 0);
                        hasCostDiff = true;
                    }
                }

                if (!hasCostDiff) {
                    continue;
                }

                // Any difference found here raises an error; the message names the carry-forward
                // details when the cost account calculates by cost element.
                if (calByEle) {
                    String errorMsg = String.format(ResManager.loadKDString(
                            "分录第【%1$s】行对应的结转明细有录入差异，差异类型不允许为空。",
                            "InitCalBillSubmitOp_42", "fi-cal-opplugin"), seq);
                    addErrorMessage(billInfo, errorMsg);
                    continue;
                }

                String errorMsg = String.format(
                        ResManager.loadKDString("分录第【%1$s】行有录入差异，差异类型不允许为空。",
                                "InitCalBillSubmitOp_43", "fi-cal-opplugin"),
                        seq);
                addErrorMessage(billInfo, errorMsg);
            }
        }
    }

    /**
     * Returns true only when all nine entry figures are zero: quantity, amount and difference,
     * plus the year-to-date receipt and issue quantity, cost and difference. Sign conflicts go
     * straight onto the bill through checkQtyAndCostField with checkEntry true, whose empty return
     * is ignored. The differences take part only in the all-zero test.
     */
    private boolean checkEntryQtyAndCostField(ExtendedDataEntity billInfo, int seq, DynamicObject entry) {
        boolean numAndAmountAllZero = false;
        // 分录的数量、金额、差异都为0时返回true
        BigDecimal perQty =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("baseqty"));
        BigDecimal perActualCost =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("amount"));
        BigDecimal costdiff =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("costdiff"));
        BigDecimal yearInQty =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("yearinqty"));
        BigDecimal yearInActualCost =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("yearincost"));
        BigDecimal yearInCostdiff =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("yearincostdiff"));
        BigDecimal yearIssueQty =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("yearissueqty"));
        BigDecimal yearIssueActualCost =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("yearissuecost"));
        BigDecimal yearIssueCostdiff =
                DecimalHelper.getNotNullDecimal(entry.getBigDecimal("yearissuecostdiff"));
        if (perQty.compareTo(BigDecimal.ZERO) == 0 && perActualCost.compareTo(BigDecimal.ZERO) == 0
                && yearInQty.compareTo(BigDecimal.ZERO) == 0
                && yearInActualCost.compareTo(BigDecimal.ZERO) == 0
                && yearIssueQty.compareTo(BigDecimal.ZERO) == 0
                && yearIssueActualCost.compareTo(BigDecimal.ZERO) == 0
                && costdiff.compareTo(BigDecimal.ZERO) == 0
                && yearInCostdiff.compareTo(BigDecimal.ZERO) == 0
                && yearIssueCostdiff.compareTo(BigDecimal.ZERO) == 0) {
            numAndAmountAllZero = true;
        }
        // 分录行数量金额校验
        checkQtyAndCostField(billInfo, seq, perQty, perActualCost, yearInQty, yearInActualCost,
                yearIssueQty, yearIssueActualCost, true);
        return numAndAmountAllZero;
    }

    /**
     * Reports the sign conflicts of each sub-entry's three quantity/amount pairs, prefixed with
     * the entry row and sub-entry row (i + 1). Returns the all-zero flag, cleared if any sub-entry
     * has a non-zero difference. A flag that arrives false stays false.
     */
    private boolean checkSubEntryQtyAndCostField(ExtendedDataEntity billInfo, int seq, DynamicObject entry,
                                                 boolean numAndAmountAllZero) {
        // 结转明细
        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
        for (int i = 0; i < subEntrys.size(); i++) {
            DynamicObject subEntry = subEntrys.get(i);
            BigDecimal perQty =
                    DecimalHelper.getNotNullDecimal(subEntry.getBigDecimal("sub_baseqty"));
            BigDecimal perActualCost =
                    DecimalHelper.getNotNullDecimal(subEntry.getBigDecimal("sub_amount"));
            BigDecimal yearInQty =
                    DecimalHelper.getNotNullDecimal(subEntry.getBigDecimal("sub_yearinqty"));
            BigDecimal yearInActualCost =
                    DecimalHelper.getNotNullDecimal(subEntry.getBigDecimal("sub_yearincost"));
            BigDecimal yearIssueQty =
                    DecimalHelper.getNotNullDecimal(subEntry.getBigDecimal("sub_yearissueqty"));
            BigDecimal yearIssueActualCost =
                    DecimalHelper.getNotNullDecimal(subEntry.getBigDecimal("sub_yearissuecost"));
            if (numAndAmountAllZero) {
                BigDecimal costdiff = DecimalHelper
                        .getNotNullDecimal(subEntry.getBigDecimal("sub_costdiff"));
                BigDecimal yearInCostdiff = DecimalHelper
                        .getNotNullDecimal(subEntry.getBigDecimal("sub_yearincostdiff"));
                BigDecimal yearIssueCostdiff = DecimalHelper
                        .getNotNullDecimal(subEntry.getBigDecimal("sub_yearissuecostdiff"));
                if (costdiff.compareTo(BigDecimal.ZERO) != 0
                        || yearInCostdiff.compareTo(BigDecimal.ZERO) != 0
                        || yearIssueCostdiff.compareTo(BigDecimal.ZERO) != 0) {
                    numAndAmountAllZero = false;
                }
            }
            // 分录行的结转明细数量金额校验
            String errMsg = checkQtyAndCostField(billInfo, seq, perQty, perActualCost, yearInQty, yearInActualCost,
                    yearIssueQty, yearIssueActualCost, false);
            // 对应的结转明细的第几行数据的错误信息
            if (StringUtils.isNotEmpty(errMsg)) {
                String errorMsg = String.format(ResManager.loadKDString("分录第【%1$s】行对应的结转明细的第【%2$s】行", "InitCalBillSubmitOp_44", "fi-cal-opplugin"), seq, i + 1)
                        + errMsg;
                addErrorMessage(billInfo, errorMsg);
            }
        }
        return numAndAmountAllZero;
    }

    /**
     * 数量金额字段校验
     */
    private String checkQtyAndCostField(ExtendedDataEntity billInfo, int seq, BigDecimal perQty,
                                        BigDecimal perActualCost, BigDecimal yearInQty, BigDecimal yearInActualCost,
                                        BigDecimal yearIssueQty, BigDecimal yearIssueActualCost, boolean checkEntry) {
        // Each of the three quantity/amount pairs must share a sign when both are non-zero, and a
        // zero on either side skips the pair. For example, quantity 5 and amount -10 give signum 1
        // and -1, a conflict, while quantity 5 and amount 0 are not compared. With checkEntry
        // true, conflicts are added to the bill and an empty string is returned. Otherwise the
        // messages are collected and joined with commas.
        List<String> errMsgs = new ArrayList<>(16);
        if (perQty.compareTo(BigDecimal.ZERO) != 0 && perActualCost.compareTo(BigDecimal.ZERO) != 0) {
            int qtySignum = perQty.signum();
            int costSignum = perActualCost.signum();
            if (qtySignum != costSignum) {
                if (checkEntry) {
                    String errorMsg = String.format(
                            ResManager.loadKDString("分录第【%1$s】行基本数量与金额数据方向不一致。",
                                    "InitCalBillSubmitOp_45", "fi-cal-opplugin"),
                            seq);
                    addErrorMessage(billInfo, errorMsg);
                } else {
                    String qtyAmtNotSame = ResManager.loadKDString("基本数量与金额数据方向不一致",
                            "InitCalBillSubmitOp_21", "fi-cal-opplugin");
                    errMsgs.add(qtyAmtNotSame);
                }
            }
        }
        if (yearInQty.compareTo(BigDecimal.ZERO) != 0
                && yearInActualCost.compareTo(BigDecimal.ZERO) != 0) {
            int qtySignum = yearInQty.signum();
            int costSignum = yearInActualCost.signum();
            if (qtySignum != costSignum) {
                if (checkEntry) {
                    String errorMsg = String.format(
                            ResManager.loadKDString("分录第【%1$s】行本年累计收入数量与本年累计收入金额数据方向不一致。",
                                    "InitCalBillSubmitOp_46", "fi-cal-opplugin"),
                            seq);
                    addErrorMessage(billInfo, errorMsg);
                } else {
                    String yearQtyAmtNotSame =
                            ResManager.loadKDString("本年累计收入数量与本年累计收入金额数据方向不一致",
                                    "InitCalBillSubmitOp_22", "fi-cal-opplugin");
                    errMsgs.add(yearQtyAmtNotSame);
                }
            }
        }
        if (yearIssueQty.compareTo(BigDecimal.ZERO) != 0
                && yearIssueActualCost.compareTo(BigDecimal.ZERO) != 0) {
            int qtySignum = yearIssueQty.signum();
            int costSignum = yearIssueActualCost.signum();
            if (qtySignum != costSignum) {
                if (checkEntry) {
                    String errorMsg = String.format(ResManager.loadKDString("分录第【%1$s】行本年累计发出数量与本年累计发出金额数据方向不一致。", "InitCalBillSubmitOp_50", "fi-cal-opplugin"), seq);
                    addErrorMessage(billInfo, errorMsg);
                } else {
                    String yearOutQtyAmtNotSame =
                            ResManager.loadKDString("本年累计发出数量与本年累计发出金额数据方向不一致",
                                    "InitCalBillSubmitOp_23", "fi-cal-opplugin");
                    errMsgs.add(yearOutQtyAmtNotSame);
                }
            }
        }
        return errMsgs.isEmpty() ? "" : String.join(",", errMsgs);
    }

}
