/*
 * Runs the audit operation for standard cost difference bills (entity cal_stdcostdiffbill). Before
 * the transaction it normalises dates and statuses, copies business-document dates, types and
 * shared extension fields into each entry, and rejects bills with an entry that has no calculation
 * range or a manually added non-standard-cost entry. It then assigns queue types and material
 * categories. After the transaction it builds per-entry cost element detail rows and may call the
 * group difference bill service. Finally it updates or reverses temporary balances, either
 * directly or through the in-time cost buffer pool. The same DynamicObject array is passed through
 * every step, so each step sees the values set by the steps before it.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.StdCostDiffBillAuditValidator;

/**
 * Operation service plug-in whose hooks the platform calls in order: field preparation, validator
 * registration, then the begin and end transaction callbacks on the same bill array.
 */
public class StdCostDiffBillAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("storageorgunit");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.diff_g");
        e.getFieldKeys().add("entryentity.diff_h");
        e.getFieldKeys().add("entryentity.diff_k");
        e.getFieldKeys().add("entryentity.diff_p");
        e.getFieldKeys().add("entryentity.diff_q");
        e.getFieldKeys().add("entryentity.diff_r");
        e.getFieldKeys().add("entryentity.diff_m");
        e.getFieldKeys().add("entryentity.diff_s");
        e.getFieldKeys().add("entryentity.diff_t");
        e.getFieldKeys().add("entryentity.diff_c");
        e.getFieldKeys().add("entryentity.diff_x");
        e.getFieldKeys().add("entryentity.diff_w");
        e.getFieldKeys().add("entryentity.diff_y");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("entryentity.calrange");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.caldimension");
        e.getFieldKeys().add("entryentity.queuetype");
        e.getFieldKeys().add("entryentity.signnum");
        e.getFieldKeys().add("entryentity.invbillid");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("entryentity.mversion");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("entryentity.invbizdate");
        e.getFieldKeys().add("entryentity.invauditdate");
        e.getFieldKeys().add("entryentity.invbillid");
        e.getFieldKeys().add("entryentity.invbillentryid");
        e.getFieldKeys().add("entryentity.invbizentityobject");
        e.getFieldKeys().add("entryentity.invbillnum");

        e.getFieldKeys().add("entryentity.subentryentity");
        e.getFieldKeys().add("entryentity.subentryentity_json");
        e.getFieldKeys().add("entryentity.invbiztype");
        e.getFieldKeys().add("entryentity.transtype");
        e.getFieldKeys().add("entryentity.costdomainkey");
        e.getFieldKeys().add("entryentity.ecalstatus");
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("entryentity.tracknumber");
        e.getFieldKeys().add("entryentity.configuredcode");
        e.getFieldKeys().add("entryentity.stocktype");
        e.getFieldKeys().add("calstatus");

        // Configured extension fields are requested under the entry prefix because
        // handleInvDateAndExField copies them onto entries by the same key.
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        for (String entryField : exFieldSet) {
            e.getFieldKeys().add("entryentity." + entryField);
        }
        // Sub-entry cost element fields without a prefix; getParamsByMaterial reads them when no
        // detail parameters are passed in the operation options.
        e.getFieldKeys().add("costsubelement");
        e.getFieldKeys().add("costelement");
        e.getFieldKeys().add("sub_material");
        e.getFieldKeys().add("sub_currency");
        e.getFieldKeys().add("sub_adjustamt");
        e.getFieldKeys().add("ddiff_g");
        e.getFieldKeys().add("ddiff_h");
        e.getFieldKeys().add("ddiff_k");
        e.getFieldKeys().add("ddiff_p");
        e.getFieldKeys().add("ddiff_q");
        e.getFieldKeys().add("ddiff_r");
        e.getFieldKeys().add("ddiff_m");
        e.getFieldKeys().add("ddiff_s");
        e.getFieldKeys().add("ddiff_t");
        e.getFieldKeys().add("ddiff_c");
        e.getFieldKeys().add("ddiff_x");
        e.getFieldKeys().add("ddiff_w");
        e.getFieldKeys().add("ddiff_y");

        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.diff_g");
        e.getFieldKeys().add("entryentity.diff_h");
        e.getFieldKeys().add("entryentity.diff_k");
        e.getFieldKeys().add("entryentity.diff_p");
        e.getFieldKeys().add("entryentity.diff_q");
        e.getFieldKeys().add("entryentity.diff_r");
        e.getFieldKeys().add("entryentity.diff_m");
        e.getFieldKeys().add("entryentity.diff_s");
        e.getFieldKeys().add("entryentity.diff_t");
        e.getFieldKeys().add("entryentity.diff_c");
        e.getFieldKeys().add("entryentity.diff_x");
        e.getFieldKeys().add("entryentity.diff_w");
        e.getFieldKeys().add("entryentity.diff_y");
        e.getFieldKeys().add("srcsys");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is registered here so it runs before beginOperationTransaction receives
        // the bills.
        e.addValidator(new StdCostDiffBillAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取到操作数据包
        DynamicObject[] stdCostDiffBills = e.getDataEntities();

        // 处理单据的期间和核算范围
        CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(stdCostDiffBills);
        // Period and calculation range are filled first, because checkNullCalRange and the account
        // type helper below rely on the calculation range on each entry.
        helper.handleBillPeriod(stdCostDiffBills);
        helper.handleBillCalRange(stdCostDiffBills);

        // The current user is loaded once for all bills; it is only used when a bill has no
        // last-update user.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (DynamicObject info : stdCostDiffBills) {
            // Biz date and book date are cut back to the start of the day, so any time part from
            // input is dropped before saving.
            info.set("bizdate", DateUtils.getDayStartTime(info.getDate("bizdate")));
            info.set("bookdate", DateUtils.getDayStartTime(info.getDate("bookdate")));
            // Every audit resets the bill's calculation status to A and each entry to calculation
            // status A and entry status C, whatever they held before.
            info.set("calstatus", "A");
            String srcsys = info.getString("srcsys");
            if (StringUtils.isEmpty(srcsys)) {
                info.set("srcsys", "A");
            }

            for (DynamicObject entryDyc : info.getDynamicObjectCollection("entryentity")) {
                entryDyc.set("ecalstatus", "A");
                entryDyc.set("entrystatus", "C");
            }

            // The last-update user and time are only filled when empty, so an existing value is
            // kept.
            if (null == info.get("lastupdateuser")) {
                info.set("lastupdateuser_id", userDyc.getPkValue());
                info.set("lastupdatetime", new Date());
            }
            // 存在变量auditor_id时，用它更新单据上的审核人和更新人
            if (getOption().containsVariable("auditor_id")) {
                // An auditor_id option overrides both auditor and last-update user, but an empty
                // string or "0" is ignored and leaves the bill unchanged.
                String auditor_id  = getOption().getVariableValue("auditor_id");
                if (!StringUtils.isEmpty(auditor_id) && !"0".equals(auditor_id)) {
                    info.set("auditor_id", auditor_id);
                    info.set("lastupdateuser_id", auditor_id);
                }
            }
        }

        // 获取业务单据的审核日期+公共字段(如果是计入期初的单据，不需要处理)
        handleInvDateAndExField(stdCostDiffBills);

        //获取核算范围分录中的账户类型
        new AccountType4CostAdjustHelper(stdCostDiffBills).handleCalRangeAccountType();

        // 校验分录的核算范围是否为空
        checkNullCalRange(stdCostDiffBills);

        // 收集非标准成本法且没有关联业务的物料
        Set<String> notStandardMaterialNames = new HashSet<>(16);
        // Entry sequence numbers are rewritten from 1 in collection order, so gaps left by removed
        // rows disappear; the later helpers renumber them the same way.
        for (DynamicObject dynamicObject : stdCostDiffBills) {
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
            // 设置序号
            int seq = 1;
            for (DynamicObject entry : entrys) {
                entry.set("seq", seq);
                seq++;
            }
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryInfo : entry) {
                // 账户类型
                String accountType = entryInfo.getString("accountType");
                // 没有关联业务
                String invBillNum = entryInfo.getString("invbillnum");
                // An entry is rejected when its account type is not standard cost and it has no
                // business bill number, that is, it was added by hand. For example, materials Bolt
                // and Nut added manually with moving-average costing give one error naming
                // 【Bolt】,【Nut】.
                if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) && StringUtils.isEmpty(invBillNum)) {
                    notStandardMaterialNames.add("【" + entryInfo.getString("material.name") + "】");
                }
            }
        }

        // All offending materials from all bills are gathered first, so one exception reports them
        // together instead of stopping at the first bill.
        if (!notStandardMaterialNames.isEmpty()) {
            String errorMsg = String.format(
                    ResManager.loadKDString("存在计价方法是非标准成本法的物料%1$s，不允许手工新增计价方法是非标准成本法的标准成本差异单",
                            "CostAdjustBillAuditOp_3", "fi-cal-opplugin", new Object[0]), String.join(",", notStandardMaterialNames));
            throw new KDBizException(errorMsg);
        }

        // 收集需要更新队列类型的ID
        Set<String> updateQueuetypeIdSet = new HashSet<>(16);
        // updateQueuetypeIds is a comma-separated id list; "11,12" becomes the set {"11","12"},
        // and duplicates collapse in the set.
        if (getOption().containsVariable("updateQueuetypeIds")) {
            String updateQueuetypeIdStr = operateOption.getVariableValue("updateQueuetypeIds");
            if (StringUtils.isNotEmpty(updateQueuetypeIdStr)) {
                String[] updateQueuetypeIds = updateQueuetypeIdStr.split(",");
                if (updateQueuetypeIds != null && updateQueuetypeIds.length > 0) {
                    for (String updateQueuetypeId : updateQueuetypeIds) {
                        updateQueuetypeIdSet.add(updateQueuetypeId);
                    }
                }
            }
        }

        // 设置拟取队列类型
        QueueTypeHelper.assingQueueType4CostAdjust(stdCostDiffBills, true, updateQueuetypeIdSet);

        //处理业务单据日期+公共字段的赋值
        handleInvDateAndExField(stdCostDiffBills);

        // 设置拟取队列类型
        QueueTypeHelper.assingQueueType4CostAdjust(e.getDataEntities(), true, updateQueuetypeIdSet);

        // 处理单据的物料分类
        MaterialCategoryHandle.handle4Bill(stdCostDiffBills);
    }

    /**
     * Fills each entry's invbizdate, invauditdate, invbiztype, transtype and shared extension
     * fields. Entries linked to a cost record take these values from that record in one query.
     * Other entries take the bill's own book date and audit date. Bills created as
     * CAL_OUT_BEFORE_PERIOD are skipped in both passes.
     */
    private void handleInvDateAndExField(DynamicObject[] costAdjustBills) {
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        Set<Long> costRecordIds = new HashSet<>(16);
        for (DynamicObject info : costAdjustBills) {
            String createType = info.getString("createtype");
            // 计入期初的单据无需处理
            if (CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
                continue;
            }
            // The bill's book date, not its biz date, is what becomes invbizdate for entries
            // without a cost record link.
            Date bizDate = info.getDate("bookdate");
            Date auditDate = info.getDate("auditdate");
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            int count = 1;
            for (DynamicObject entryinfo : entrys) {
                String invbizentityobject = entryinfo.getString("invbizentityobject");
                Long invbillentryid = entryinfo.getLong("invbillentryid");
                Long invbillid = entryinfo.getLong("invbillid");
                // An entry counts as linked only when invbizentityobject names cal_costrecord or
                // cal_costrecord_subentity and it has an entry id; its values are left for the
                // second pass.
                if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null && (
                        "cal_costrecord".equals(invbizentityobject) || "cal_costrecord_subentity".equals(invbizentityobject))) {
                    costRecordEntryIds.add(invbillentryid);
                    costRecordIds.add(invbillid);
                } else {
                    entryinfo.set("invbizdate", bizDate);
                    entryinfo.set("invauditdate", auditDate);
                }
                // Sequence numbers restart at 1 for each bill, in step with the renumbering in
                // beginOperationTransaction and checkNullCalRange.
                entryinfo.set("seq", count++);
            }
        }
        // With no linked entries the query is skipped; the unlinked entries have already been
        // filled in the loop above.
        if (costRecordEntryIds.isEmpty()) {
            return;
        }
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("entry.id");
        selectFields.append(",bizdate");
        selectFields.append(",bookdate");
        selectFields.append(",auditdate");
        selectFields.append(",biztype");
        selectFields.append(",transtype");
        Set<String> fields = new HashSet<>(16);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        // An extension field is copied only when it exists as an entry-level property on both the
        // difference bill and the cost record, so its entry value can be read by the same alias.
        // For example, a field found only on the bill header is left out.
        for (String exField : exFields) {
            IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
            IDataEntityProperty costrecordField = costRecordEntityType.findProperty(exField);
            if (costadjustField != null && costrecordField != null && costadjustField.getParent() instanceof EntryType
                    && costrecordField.getParent() instanceof EntryType) {
                // 标准成本差异单分录和成本记录分录上都存在的扩展字段
                fields.add(exField);
                selectFields.append(",entry.");
                selectFields.append(exField);
                selectFields.append(" as ");
                selectFields.append(exField);
            }
        }
        // Filtering on both entry ids and header ids narrows the query to the cost records
        // referenced by these bills.
        QFilter q = new QFilter("entry.id", "in", costRecordEntryIds);
        q.and("id", "in", costRecordIds);

        // Keys are "<entryId>-<suffix>". For example, cost record entry 1001 gives
        // "1001-invbizdate", "1001-transtype" and "1001-<field>" for each shared extension field.
        // The record's book date is stored as invbizdate, matching how unlinked entries use the
        // bill's book date.
        Map<String, Object> costRecordFieldMap = new HashMap<>(costRecordEntryIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                selectFields.toString(), q.toArray(), null)) {
            for (Row row : dataSet) {
                Long entryId = row.getLong("entry.id");
                Date bizdate = row.getDate("bookdate");
                Date auditdate = row.getDate("auditdate");
                Object biztype = row.get("biztype");
                Object transtype = row.get("transtype");
                costRecordFieldMap.put(entryId + "-invbizdate", bizdate);
                costRecordFieldMap.put(entryId + "-invauditdate", auditdate);
                costRecordFieldMap.put(entryId + "-invbiztype", biztype);
                costRecordFieldMap.put(entryId + "-transtype", transtype);
                for (String field : fields) {
                    costRecordFieldMap.put(entryId + "-" + field, row.get(field));
                }
            }
        }

        // Second pass over the same bills, using the same skip rule and link test as the first
        // pass. A linked entry whose cost record row was not returned gets null for each copied
        // value, because the map lookup finds nothing.
        for (DynamicObject info : costAdjustBills) {
            String createType = info.getString("createtype");
            // 计入期初的单据无需处理
            if (CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
                continue;
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryinfo : entrys) {
                String invbizentityobject = entryinfo.getString("invbizentityobject");
                Long invbillentryid = entryinfo.getLong("invbillentryid");
                if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null && (
                        "cal_costrecord".equals(invbizentityobject) || "cal_costrecord_subentity".equals(invbizentityobject))) {
                    entryinfo.set("invbizdate",
                            costRecordFieldMap.get(invbillentryid + "-invbizdate"));
                    entryinfo.set("invauditdate",
                            costRecordFieldMap.get(invbillentryid + "-invauditdate"));
                    entryinfo.set("invbiztype",
                            costRecordFieldMap.get(invbillentryid + "-invbiztype"));
                    entryinfo.set("transtype", costRecordFieldMap.get(invbillentryid + "-transtype"));
                    // Only the fields that passed the entry-level check above are copied, so the
                    // same key set is used for writing as for reading.
                    for (String field : fields) {
                        entryinfo.set(field, costRecordFieldMap.get(invbillentryid + "-" + field));
                    }
                }
            }
        }

    }

    /**
     * Runs after the bills are saved. It writes cost element detail rows, may create group
     * difference bills, then updates temporary balances. If the ignoreop option is present, only
     * the balance update runs and the in-time pool is never touched.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] costAdjustBill = e.getDataEntities();
        Set<Long> allBillIds = new HashSet<>(16);
        // 计算成本要素
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject bill : costAdjustBill) {
            allBillIds.add(bill.getLong("id"));

            // Each bill must have a cost account loaded, since its id is read without a null check
            // here and again below.
            Long costAccountId = bill.getDynamicObject("costaccount").getLong("id");
            costAccountIds.add(costAccountId);
        }
        // One query reads the calbycostelement policy flag for all distinct cost accounts used by
        // the bills.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.calbycostelement", new QFilter("id", "in", costAccountIds).toArray());
        Map<Long, Boolean> calByCostElementMaps = new HashMap<>(16);
        for (DynamicObject dynamicObject : costAccounts) {
            Long id = dynamicObject.getLong("id");
            Boolean calByCostElement = dynamicObject.getBoolean("calpolicy.calbycostelement");
            calByCostElementMaps.put(id, calByCostElement);
        }
        // 分录ID->是否按成本要素计算
        Map<Long, Boolean> entryCostElementMap = new HashMap<>(16);
        for (DynamicObject bill : costAdjustBill) {
            Long costAccountId = bill.getDynamicObject("costaccount").getLong("id");
            // The flag is unboxed to boolean, so every bill's cost account must be present in the
            // query result.
            boolean calbycostelement = calByCostElementMaps.get(costAccountId);
            DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject billentry : entryentitys) {
                Long entryid = billentry.getLong("id");
                entryCostElementMap.put(entryid, calbycostelement);
            }
        }

        // 分录ID->详细参数
        Map<Long, Set<CostAdjustDetailParams>> costEntryIdDetailParamMap = new HashMap<>(16);
        // Cost element details are built and inserted unless the createtype option equals "W".
        // Explicit CostAdjustDetailParms JSON takes priority; when it is missing or empty, each
        // entry's sub-entry rows are used instead.
        if (!getOption().containsVariable("createtype") || !"W".equals(operateOption.getVariableValue("createtype"))) {
            if (getOption().containsVariable("CostAdjustDetailParms")) {
                String params = getOption().getVariableValue("CostAdjustDetailParms");
                if (StringUtils.isNotEmpty(params)) {
                    // The JSON list is grouped by entry id into a set per entry. A group whose set
                    // is missing or empty is started with a new set.
                    List<CostAdjustDetailParams> costAdjustDetailParams = SerializationUtils.fromJsonStringToList(params, CostAdjustDetailParams.class);
                    for (CostAdjustDetailParams param : costAdjustDetailParams) {
                        Set<CostAdjustDetailParams> CostAdjustDetailParamsSet = costEntryIdDetailParamMap.get(param.getEntryid());
                        if (null != CostAdjustDetailParamsSet
                                && CostAdjustDetailParamsSet.size() != 0) {
                            CostAdjustDetailParamsSet.add(param);
                        } else {
                            CostAdjustDetailParamsSet = new HashSet<>();
                            CostAdjustDetailParamsSet.add(param);
                            costEntryIdDetailParamMap.put(Long.parseLong(String.valueOf(param.getEntryid())), CostAdjustDetailParamsSet);
                        }
                    }
                } else {
                    // 从分录的子分录获取参数
                    getParamsByMaterial(costAdjustBill, costEntryIdDetailParamMap);
                }
            } else {
                // 从分录的子分录获取参数
                getParamsByMaterial(costAdjustBill, costEntryIdDetailParamMap);
            }

            // 为缺少的成本要素补充金额为0的参数
            List<Long[]> allElements = CostElementHelper.getAllCostEle4InitBill();
            // For each entry, the cost element and sub-element pairs already present are recorded
            // as "element_subElement" keys. Only pairs not yet present are added as zero-amount
            // parameters.
            for (Map.Entry<Long, Set<CostAdjustDetailParams>> mapEntry : costEntryIdDetailParamMap.entrySet()) {
                Set<CostAdjustDetailParams> valueList = mapEntry.getValue();
                Set<String> hasElementSet = new HashSet<>(16);
                // 已处理过的要素
                for (CostAdjustDetailParams param : valueList) {
                    String key = param.getCostElementId() + "_" + param.getCostSubElementId();
                    hasElementSet.add(key);
                }
                // 挨个分录生成成本要素
                for (Long[] element : allElements) {
                    // The per-entry flag comes from the entry's bill's cost account policy;
                    // entries whose account does not calculate by cost element get no zero rows.
                    boolean calbycostelement = entryCostElementMap.get(mapEntry.getKey());
                    // 不按成本要素计算的单据分录，不需要构造补充要素
                    if (!calbycostelement) {
                        continue;
                    }
                    // 收集要素列表的格式是：成本要素 && 成本子要素
                    String elementKey = element[1] + "_" + element[0];
                    // Each element array is read as [sub-element id, element id]. For example,
                    // {7,5} gives key "5_7", which matches an existing param with element 5 and
                    // sub-element 7, so it is skipped. {8,6} gives "6_8"; if that key is not
                    // present, a param with element 6, sub-element 8 and all amounts zero is
                    // added.
                    if (hasElementSet.contains(elementKey)) {
                        continue;
                    }
                    CostAdjustDetailParams param = new CostAdjustDetailParams(mapEntry.getKey(), element[1], element[0], BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
                    valueList.add(param);
                }
            }
            // Details are inserted for all bills in one call, using the map filled above, which
            // now holds both real and zero-amount rows.
            if (costAdjustBill != null && costAdjustBill.length > 0) {
                CostElementHelper.insertDiffbillCostElements(costAdjustBill, costEntryIdDetailParamMap);
            }
        }
        // When the isgroupdiffbill parameter is "true", the group difference bill service receives
        // every audited bill id under the key diffbillid.
        String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
        if ("true".equals(isGroupDiffBill)) {
            Map<String, Set<Long>> diffBillIdMap = new HashMap<>(16);
            diffBillIdMap.put("diffbillid", allBillIds);
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill", new Object[]{diffBillIdMap});
        }
        // 计入期末单据：单据ID到分录ID的映射
        Map<Long, Set<Long>> endAdjIdEntryIdsMap = new HashMap<>(16);
        // Collects bill id to entry ids for END_BAL_BILL bills only; their temporary balance is
        // handled separately below.
        if (costAdjustBill != null && costAdjustBill.length > 0) {
            for (int i = 0; i < costAdjustBill.length; i++) {
                DynamicObject info = costAdjustBill[i];
                String createType = info.getString("createtype");
                boolean isEndBalBill = CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType);
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    if (isEndBalBill) {
                        Set<Long> endBalAdjEntryIds = endAdjIdEntryIdsMap
                                .computeIfAbsent(info.getLong("id"), k -> new HashSet<>(16));
                        endBalAdjEntryIds.add((Long) entry.getPkValue());
                    }
                }
            }
        }
        // 存在ignoreop变量时只更新余额
        if (getOption().containsVariable("ignoreop")) {
            // With ignoreop present, balances are updated for all bills and the method returns,
            // skipping the in-time pool and the reverse step.
            updateBal(allBillIds);
            return;
        }

        // 分录拆分即时计算
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            // With entry-split in-time calculation on, entries are first inserted into the in-time
            // cost buffer pool for the audit action; the handle then reports which bills were
            // accepted and which entries were not.
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_stdcostdiffbill", ActionEnum.AUDIT.getValue(),
                    false);
            // 插入临时成本缓冲池
            handle.insertIntoPool();

            // 不能放入缓存池的分录
            Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            // 可以存入临时成本池的单据id
            Set<Long> billids = handle.getBillids();
            // Only end-balance bills that the pool accepted are kept; these get a balance update
            // now and a reverse below.
            endAdjIdEntryIdsMap.keySet().retainAll(billids);

            // 更新临时余额的单据ID
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            // Bills with any entry refused by the pool need the normal balance update, because the
            // pool will not process them.
            for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()) {
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
            }

            // The balance update covers bills with entries refused by the pool plus accepted
            // end-balance bills. Other accepted bills get no balance update here.
            notInPoolBillIds.addAll(endAdjIdEntryIdsMap.keySet());
            // The update runs in its own new transaction, separate from the operation's
            // transaction.
            try (TXHandle handler = TX.requiresNew()) {
                updateBal(notInPoolBillIds);
            }
        } else {
            // Without in-time calculation every audited bill gets the balance update in the
            // current transaction.
            updateBal(allBillIds);
        }

        // 处理期末单据的临时余额
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            // The same accepted end-balance bills updated above are now reversed, so their
            // temporary balance change does not remain after the pool step.
            updateBalDel(endAdjIdEntryIdsMap.keySet());
        }
    }

    /**
     * Applies the temporary balance update for the given difference bill ids through the balance
     * invoker, passing null as the second argument.
     */
    private void updateBal(Set<Long> billIds) {
        // 更新临时余额
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        balanceOpInvoker.setEntity("cal_stdcostdiffbill");
        balanceOpInvoker.invokeBalOp(billIds, null);
    }

    /**
     * Reverses the temporary balance for the given bill ids, for the accepted end-balance bills.
     */
    private void updateBalDel(Set<Long> billIds) {
        // 冲回临时余额
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        balanceOpInvoker.setEntity("cal_stdcostdiffbill");
        balanceOpInvoker.invokeBalReverseOp(billIds, null);
    }

    /**
     * Builds one detail parameter per sub-entry row, carrying the entry id, cost element,
     * sub-element, adjustment amount and each ddiff value. Rows are grouped into a set per entry
     * id. An entry with no sub-entry rows gets no map key and so no zero-fill rows later.
     */
    private void getParamsByMaterial(DynamicObject[] infos, Map<Long, Set<CostAdjustDetailParams>> costEntryIdDetailParamMap) {
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // The entry's own id becomes the map key, so details from different bills never
                // share a key unless entry ids repeat.
                long entryId = entry.getLong("id");
                DynamicObjectCollection inEntryDetails = entry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject inEntryDetail : inEntryDetails) {
                    CostAdjustDetailParams adjustDetailParams = new CostAdjustDetailParams();
                    adjustDetailParams.setEntryid(entryId);
                    adjustDetailParams.setCostElementId(inEntryDetail.getLong("costelement.id"));
                    adjustDetailParams.setCostSubElementId(inEntryDetail.getLong("costsubelement.id"));
                    BigDecimal sub_adjustamt = inEntryDetail.getBigDecimal("sub_adjustamt");
                    adjustDetailParams.setAdjustAmt(sub_adjustamt);

                    BigDecimal diff_g = inEntryDetail.getBigDecimal("ddiff_g");
                    adjustDetailParams.setDdiff_g(diff_g);

                    BigDecimal diff_h = inEntryDetail.getBigDecimal("ddiff_h");
                    adjustDetailParams.setDdiff_h(diff_h);

                    BigDecimal diff_k = inEntryDetail.getBigDecimal("ddiff_k");
                    adjustDetailParams.setDdiff_k(diff_k);

                    BigDecimal diff_p = inEntryDetail.getBigDecimal("ddiff_p");
                    adjustDetailParams.setDdiff_p(diff_p);

                    BigDecimal diff_q = inEntryDetail.getBigDecimal("ddiff_q");
                    adjustDetailParams.setDdiff_q(diff_q);

                    BigDecimal diff_r = inEntryDetail.getBigDecimal("ddiff_r");
                    adjustDetailParams.setDdiff_r(diff_r);

                    BigDecimal diff_m = inEntryDetail.getBigDecimal("ddiff_m");
                    adjustDetailParams.setDdiff_m(diff_m);

                    BigDecimal diff_s = inEntryDetail.getBigDecimal("ddiff_s");
                    adjustDetailParams.setDdiff_s(diff_s);

                    BigDecimal diff_t = inEntryDetail.getBigDecimal("ddiff_t");
                    adjustDetailParams.setDdiff_t(diff_t);

                    BigDecimal diff_c = inEntryDetail.getBigDecimal("ddiff_c");
                    adjustDetailParams.setDdiff_c(diff_c);

                    BigDecimal diff_x = inEntryDetail.getBigDecimal("ddiff_x");
                    adjustDetailParams.setDdiff_x(diff_x);

                    BigDecimal diff_w = inEntryDetail.getBigDecimal("ddiff_w");
                    adjustDetailParams.setDdiff_w(diff_w);

                    BigDecimal diff_y = inEntryDetail.getBigDecimal("ddiff_y");
                    adjustDetailParams.setDdiff_y(diff_y);

                    // Same grouping rule as for the JSON parameters: a missing or empty set is
                    // replaced by a new set holding this row.
                    Set<CostAdjustDetailParams> CostAdjustDetailParamsSet = costEntryIdDetailParamMap.get(entryId);
                    if (null != CostAdjustDetailParamsSet
                            && CostAdjustDetailParamsSet.size() != 0) {
                        CostAdjustDetailParamsSet.add(adjustDetailParams);
                    } else {
                        CostAdjustDetailParamsSet = new HashSet<>();
                        CostAdjustDetailParamsSet.add(adjustDetailParams);
                        costEntryIdDetailParamMap.put(entryId, CostAdjustDetailParamsSet);
                    }
                }
            }
        }
    }

    /**
     * 分录的核算范围不应该为空
     *
     * @param costAdjustBill
     */
    private void checkNullCalRange(DynamicObject[] costAdjustBill) {
        // Messages for all bills are collected into one text, so a single exception lists every
        // bill and row without a calculation range.
        StringBuilder msg = new StringBuilder();
        for (DynamicObject info : costAdjustBill) {
            String billnum = info.getString("billno");
            Set<String> seqs = new HashSet<>(16);
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryRow = entry.get(i);
                // Row numbers are 1-based and written back to seq, so the message matches the
                // numbering the user sees.
                int rowNum = i + 1;
                Object calrangeid = entryRow.get("calrange");
                entryRow.set("seq", rowNum);
                // A calculation range of null or an id of "0" counts as missing. For example, bill
                // CA-01 with rows 2 and 5 empty gives "第【2,5】行", though the row order can vary
                // because the numbers sit in a HashSet.
                if (calrangeid == null || "0".equals(calrangeid.toString())) {
                    seqs.add(rowNum + "");
                }
            }
            if (!seqs.isEmpty()) {
                String s = ResManager.loadKDString("单据编号：【%1$s】第【%2$s】行分录未找到核算范围。", "CostAdjustBillSubmitOp_23", "fi-cal-opplugin", new Object[0]);
                // Each bill's message ends with CR LF, so several bills appear on separate lines
                // of the one error.
                String errorMsg = String.format(s + "\r\n", billnum, String.join(",", seqs));
                msg.append(errorMsg);
            }
        }
        // The exception is raised only after every bill is checked; with no missing ranges the
        // method returns without effect except the seq rewrite.
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }
    }
}
