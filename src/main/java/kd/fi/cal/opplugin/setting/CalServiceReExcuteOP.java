/*
 * Re-runs the accounting service calls recorded in selected log records. The validator adds errors
 * for audit and unaudit logs when the parameter read through ScmParamsHelper is enabled, and for
 * closed logs. It also passes the ids of logs whose business bill no longer exists to
 * beginOperationTransaction through the option variable notexitbizbillId.
 * beginOperationTransaction first stamps every selected log through setLogStatus, then dispatches
 * each action: most go straight to CalBizService or CalCheckService, unaudits and audits are
 * batched per entity in pages of 1000, and purchase and sale write-offs go to
 * CalProcessReExcuteHandle. Logs whose bill, cost record or write-off main bill cannot be found
 * are then stamped with a not-exist message, which is saved in a new transaction.
 */
package kd.fi.cal.opplugin.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.ScmParamsHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 核算业务重执行操作插件
 */
public class CalServiceReExcuteOP extends AbstractOperationServicePlugIn {

    /**
     * Registers one inline validator over all selected logs. Besides adding errors, it works out
     * which logs point to a deleted business bill and stores their log ids for
     * beginOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 1. 判断是否启用业财一体化
                boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
                String bizFinIntMsg = ResManager.loadKDString("已启用业财一体化，实时生成凭证。不允许使用此功能。", "BizFinIntHelper_0", "fi-cal-opplugin");
                // Maps each business entity number to the bill ids whose existence must be
                // checked. After the second loop, each list holds only the ids that still exist,
                // or the entry is null when none of them do.
                Map<String, List<Long>> entity4BizIdMap = new HashMap(16);
                for (ExtendedDataEntity entity : this.dataEntities) {
                    DynamicObject info = entity.getDataEntity();
                    String actionName = info.getString("actionname");
                    long bizBillId = info.getLong("bizbillid");
                    boolean isAuditUnAudit = ActionEnum.UN_AUDIT.getValue().equals(actionName) || ActionEnum.AUDIT.getValue().equals(actionName);
                    // Audit and unaudit logs get the error here and are left out of the existence
                    // check.
                    if (isBizFinInt && isAuditUnAudit) {
                        addErrorMessage(entity, bizFinIntMsg);
                        continue;
                    }
                    // Unaudit logs and logs with bill id 0 have nothing to check, so they never
                    // enter the map.
                    if (ActionEnum.UN_AUDIT.getValue().equals(actionName) || bizBillId == 0) {
                        continue;
                    }
                    String bizEntityNumber = info.getDynamicObject("bizentityobject").getString("number");
                    List<Long> bizIdList = entity4BizIdMap.get(bizEntityNumber);
                    if (bizIdList == null) {
                        bizIdList = new ArrayList<>(16);
                    }
                    bizIdList.add(info.getLong("bizbillid"));
                    // Putting the list back each time only matters the first time, when the list
                    // has just been created.
                    entity4BizIdMap.put(bizEntityNumber, bizIdList);
                }
                for (Map.Entry<String, List<Long>> entry : entity4BizIdMap.entrySet()) {
                    String bizEntityNumber = entry.getKey();
                    List<Long> bizIdList = entry.getValue();
                    // One query per entity number returns those of the collected ids that still
                    // exist.
                    DynamicObjectCollection bizBillCol = QueryServiceHelper.query(bizEntityNumber, "id", new QFilter[]{new QFilter("id", "in", bizIdList)});
                    if (bizBillCol.isEmpty()) {
                        // Overwriting the value of an existing key while iterating entrySet is not
                        // a structural change. The null is read later as "no bill of this entity
                        // exists".
                        entity4BizIdMap.put(bizEntityNumber, null);
                        continue;
                    }
                    Set<Long> existBizIdSet = new HashSet<>(bizBillCol.size());
                    for (DynamicObject bill : bizBillCol) {
                        existBizIdSet.add(bill.getLong("id"));
                    }
                    // Walks backwards and removes the missing ids in place, so the list left in
                    // the map holds only existing ids. For example, collected [11, 12, 13] with
                    // bill 12 deleted leaves [11, 13].
                    for (int i = bizIdList.size() - 1; i >= 0; i--) {
                        long id = bizIdList.get(i);
                        if (!existBizIdSet.contains(id)) {
                            bizIdList.remove(Long.valueOf(id));
                        }
                    }
                    existBizIdSet.clear();
                }

                // Collects log record ids, not bill ids, of logs whose bill was not found.
                Set<Long> updateLogSet = new HashSet<>(16);
                for (ExtendedDataEntity entity : this.dataEntities) {
                    DynamicObject info = entity.getDataEntity();
                    long bizBillId = info.getLong("bizbillid");
                    if (bizBillId == 0) {
                        continue;
                    }
                    String bizEntityNumber = info.getDynamicObject("bizentityobject").getString("number");
                    String bizEntityName = info.getDynamicObject("bizentityobject").getString("name");
                    String bizbillnumber = info.getString("bizbillnumber");
                    String actionName = info.getString("actionname");
                    // These logs already received the integration error in the first loop.
                    if (isBizFinInt && (ActionEnum.UN_AUDIT.getValue().equals(actionName) || ActionEnum.AUDIT.getValue().equals(actionName)))
                        continue;
                    List<Long> bizIdList = entity4BizIdMap.get(bizEntityNumber);

                    // A log counts as bill-missing when its action is neither unaudit nor
                    // unsubmit, its bill id is absent from the filtered list (or the list is
                    // null), and it is not closed. For example, an audit log with id 101 for
                    // deleted bill 12 adds 101.
                    if (!ActionEnum.UN_AUDIT.getValue().equals(actionName) && !ActionEnum.UN_SUBMIT.getValue().equals(actionName) && (bizIdList == null || !bizIdList.contains(bizBillId)) && !info.getBoolean("isclose"))
                        updateLogSet.add(info.getLong("id"));
                    // A closed log gets an error naming the entity and bill number, whatever its
                    // bill's state.
                    if (info.getBoolean("isclose")) {
                        String content = String.format(ResManager.loadKDString("业务对象【%1$s】单据编号【%2$s】的同步日志已关闭，不能重新执行", "CalServiceReExcuteOP_8", "fi-cal-opplugin"), bizEntityName, bizbillnumber);
                        addErrorMessage(entity, content);
                    }
                }
                // Joins the log ids with commas, so {101, 102} becomes "101,102" and an empty set
                // becomes an empty string. beginOperationTransaction splits this value back and
                // finishes those logs as not existing.
                getOption().setVariableValue("notexitbizbillId", StringUtils.join(updateLogSet,","));
            }
        });
    }

    /**
     * Ordering: mark every log through setLogStatus(true), dispatch single-log actions while
     * collecting write-offs, audits and unaudits, then run the unaudit batches, audit batches,
     * purchase and sale write-offs, stamp logs whose bill is missing, and finally hand the audit
     * map to CalProcessReExcuteHandle.handle.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] logs = e.getDataEntities();
        Set<Long> purWriteOffBillIds = new HashSet<>(16);
        Set<Long> saleWriteOffBillIds = new HashSet<>(16);
        // Entity number taken from the first purchase write-off log. All purchase write-off ids
        // are re-executed under this single entity number, and the same holds for sales below.
        String purWriteOffEntityObject = null;
        String saleWriteOffEntityObject = null;
        Map<String, List<Long>> auditBillIdMap = new HashMap<>(16);
        Map<String, List<Long>> unAuditBillIdMap = new HashMap<>(16);
        // Bill id to log id for unaudits. Entries are removed once a loaded or rebuilt bill is
        // found, so the leftovers are logs to stamp as bill-missing. Because it is keyed by bill
        // id, a later log for the same bill replaces an earlier one.
        Map<Long, Long> unAuditBillIdLogIdMap = new HashMap<>(16);

        // Write-off id to log id, per kind, used by getNoMainBillWfLogId to find logs whose main
        // bill is gone.
        Map<Long, Long> purWfIdLogIdMap = new HashMap<>(16);
        Map<Long, Long> salWfIdLogIdMap = new HashMap<>(16);

        /** 1. 需要锁定任务*/
        Set<Long> logIdSet = new HashSet<>(logs.length);
        for (DynamicObject log : logs) {
            logIdSet.add(log.getLong("id"));
        }
        // Every selected log is saved in its running state before any service is called. For most
        // logs, logUpgrade overrides that state inside setLogStatus.
        setLogStatus(logIdSet, true);

        Set<Long> notBillLogId = new HashSet<>(16);
        // 2.执行业务
        for (DynamicObject log : logs) {
            long bizBillId = log.getLong("bizbillid");
            String actionname = log.getString("actionname");
            String servicetype = log.getString("servicetype");
            String parammap = log.getString("parammap_tag");
            // 核算业务服务类
            String serviceType = "CalBizService";
            // Service type "A" routes to CalCheckService; any other value, including null, keeps
            // CalBizService.
            if ("A".equals(servicetype)) {
                serviceType = "CalCheckService";
            }
            //采购、销售核销先收集，后续统一处理
            if (ActionEnum.PUR_WRITEOFF.getValue().equals(actionname)) {
                purWriteOffBillIds.add(bizBillId);
                purWfIdLogIdMap.put(bizBillId, (Long) log.getPkValue());
                if (kd.bos.util.StringUtils.isEmpty(purWriteOffEntityObject)) {
                    purWriteOffEntityObject = log.getDynamicObject("bizentityobject").getString("number");
                }
            } else if (ActionEnum.SALE_WRITEOFF.getValue().equals(actionname)) {
                saleWriteOffBillIds.add(bizBillId);
                salWfIdLogIdMap.put(bizBillId, (Long) log.getPkValue());
                if (kd.bos.util.StringUtils.isEmpty(saleWriteOffEntityObject)) {
                    saleWriteOffEntityObject = log.getDynamicObject("bizentityobject").getString("number");
                }
            } else if (ActionEnum.AUDIT.getValue().equals(actionname)) {
                String bizEntityNumber = log.getDynamicObject("bizentityobject").getString("number");
                List<Long> list = auditBillIdMap.get(bizEntityNumber);
                if (list == null) {
                    list = new ArrayList<>();
                    auditBillIdMap.put(bizEntityNumber, list);
                }
                list.add(bizBillId);
            } else if (ActionEnum.UN_AUDIT.getValue().equals(actionname)) {
                String bizEntityNumber = log.getDynamicObject("bizentityobject").getString("number");
                List<Long> list = unAuditBillIdMap.get(bizEntityNumber);
                if (list == null) {
                    list = new ArrayList<>();
                    unAuditBillIdMap.put(bizEntityNumber, list);
                }
                list.add(bizBillId);
                unAuditBillIdLogIdMap.put(bizBillId, log.getLong("id"));
            } else {
                // The JSON in parammap_tag becomes the parameter map passed to doService.
                Map paramMap = SerializationUtils.fromJsonString(parammap, Map.class);
                if (bizBillId != 0L) {
                    String bizEntityNumber = log.getDynamicObject("bizentityobject").getString("number");
                    DynamicObject[] bizBill = BusinessDataServiceHelper.load(new Object[]{bizBillId}, EntityMetadataCache.getDataEntityType(bizEntityNumber));
                    DynamicObject bizBillInfo = null;
                    // When the bill is gone, only unsubmit gets a placeholder built from the cost
                    // record. Any other action, or an unsubmit without a cost record, marks the
                    // log as bill-missing and skips the call.
                    if (bizBill.length < 1) {
                        //如果是重新执行撤销提交，单据不存在时用核算单构建
                        if (ActionEnum.UN_SUBMIT.getValue().equals(actionname)) {
                            bizBillInfo = buildDynamicObjectParam(bizEntityNumber, bizBillId);
                        }
                        if (bizBillInfo == null) {
                            notBillLogId.add((Long) log.getPkValue());
                            continue;
                        }
                    } else {
                        bizBillInfo = bizBill[0];
                    }

                    DispatchServiceHelper.invokeBizService("fi", "cal",
                            serviceType, "doService", new Object[]{actionname, paramMap, new DynamicObject[]{bizBillInfo}});
                } else {
                    // Logs without a bill id still call the service, with null in place of the
                    // bill array.
                    DispatchServiceHelper.invokeBizService("fi", "cal",
                            serviceType, "doService", new Object[]{actionname, paramMap, null});
                }
            }
        }
        // 3. 批量反审核
        if (!unAuditBillIdMap.isEmpty()) {
            for (Map.Entry<String, List<Long>> entry : unAuditBillIdMap.entrySet()) {
                String bizEntityNumber = entry.getKey();
                List<Long> allIdList = entry.getValue();
                List<DynamicObject> bizbillList = new ArrayList<>(16);
                // Loads the bills that still exist; ids that are not returned belong to deleted
                // bills.
                DynamicObject[] bizBills = BusinessDataServiceHelper.load(allIdList.toArray(), MetadataServiceHelper.getDataEntityType(bizEntityNumber));
                List<Long> existBizBillIdList = new ArrayList<>(16);
                for (DynamicObject info : bizBills) {
                    bizbillList.add(info);
                    existBizBillIdList.add(info.getLong("id"));
                }
                // After this, allIdList holds only deleted bill ids. For example, [1, 2, 3] with
                // only 2 loaded leaves [1, 3].
                allIdList.removeAll(existBizBillIdList);

                for (Long existBizBillId : existBizBillIdList) {
                    unAuditBillIdLogIdMap.remove(existBizBillId);
                }

                if (!allIdList.isEmpty()) {
                    //查询核算单构建虚拟单据对象
                    QFilter costRecordFilter = new QFilter("bizbillid", "in", allIdList);
                    costRecordFilter.and("bizentityobject.number", "=", bizEntityNumber);
                    // Grouping on every selected field collapses the cost record subentry rows of
                    // one bill into one row per distinct combination of these fields.
                    try (DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-queryCostRecord4ConstructBizBill",
                            "cal_costrecord_subentity",
                            "bizbillid,billnumber,auditor,auditor.name,auditor.number,storageorgunit,storageorgunit.name,storageorgunit.number",
                            costRecordFilter.toArray(),null)
                            .groupBy(new String[]{"bizbillid", "billnumber", "auditor", "auditor.name", "auditor.number", "storageorgunit", "storageorgunit.name", "storageorgunit.number"}).finish()) {
                        for (Row row : costRecordDataSet){
                            // Unsaved placeholder that carries only id, bill number, auditor and
                            // org, built the same way as in buildDynamicObjectParam.
                            DynamicObject bizbill = BusinessDataServiceHelper.newDynamicObject(bizEntityNumber);
                            bizbill.set("id", row.getLong("bizbillid"));
                            bizbill.set("billno", row.get("billnumber"));
                            DynamicObject auditor = BusinessDataServiceHelper.newDynamicObject("bos_user");
                            auditor.set("id",row.get("auditor"));
                            auditor.set("name",row.get("auditor.name"));
                            auditor.set("number",row.get("auditor.number"));
                            bizbill.set("auditor",auditor);
                            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                            org.set("id",row.get("storageorgunit"));
                            org.set("name",row.get("storageorgunit.name"));
                            org.set("number",row.get("storageorgunit.number"));
                            bizbill.set("org",org);

                            bizbillList.add(bizbill);
                            // A bill rebuilt from a cost record no longer counts as missing.
                            unAuditBillIdLogIdMap.remove(row.getLong("bizbillid"));
                        }
                    }
                }

                // Skips the entity when no bill was loaded and no cost record matched.
                if (bizbillList.isEmpty()) {
                    continue;
                }
                DynamicObject[] infos = bizbillList.toArray(new DynamicObject[bizbillList.size()]);
                // Pages of 1000: page is the number of full pages and the loop runs page + 1
                // times. For example, 2500 bills give chunks 0-999, 1000-1999 and 2000-2499, while
                // 2000 bills give an empty third chunk that the isEmpty check skips.
                int pageInt = 1000;
                int page = infos.length / pageInt;
                for (int i = 0; i <= page; i++) {
                    List<DynamicObject> list = new ArrayList();
                    int start = i * pageInt;
                    int end = start + pageInt;
                    for (int j = start; j < end && j < infos.length; j++) {
                        list.add(infos[j]);
                    }
                    if (!list.isEmpty()) {
                        DispatchServiceHelper.invokeBizService("fi", "cal",
                                "CalBizService", "doService", new Object[]{ActionEnum.UN_AUDIT.getValue(), null, list.toArray(new DynamicObject[0])});
                    }
                }
            }
        }

        // Audits run after all unaudits. Unlike unaudits, deleted audit bills are not rebuilt;
        // they are simply absent from the load in batchInvokeCalService.
        if (!auditBillIdMap.isEmpty()) {
            int pageInt = 1000;
            String auditOp = ActionEnum.AUDIT.getValue();
            batchInvokeCalService(auditBillIdMap, pageInt, auditOp);

        }

        // Each write-off kind is handed over as one batch, and only when at least one log of that
        // kind was seen.
        if (purWriteOffEntityObject != null && purWriteOffBillIds.size() > 0) {
            new CalProcessReExcuteHandle().writeOffBillReExcuter(purWriteOffEntityObject, purWriteOffBillIds, ActionEnum.PUR_WRITEOFF.getValue());
        }
        if (saleWriteOffEntityObject != null && saleWriteOffBillIds.size() > 0) {
            new CalProcessReExcuteHandle().writeOffBillReExcuter(saleWriteOffEntityObject, saleWriteOffBillIds, ActionEnum.SALE_WRITEOFF.getValue());
        }
        // Unaudit logs whose bill neither exists nor has a cost record.
        notBillLogId.addAll(unAuditBillIdLogIdMap.values());
        // Reads back the validator's comma-joined log ids. An empty value splits to one empty
        // string, which the isEmpty check skips.
        String[] notExistBizBillIds = getOption().getVariableValue("notexitbizbillId", "").split(",");
        for (String item : notExistBizBillIds) {
            if (!kd.bos.util.StringUtils.isEmpty(item)) {
                notBillLogId.add(Long.valueOf(item));
            }
        }

        // Write-off logs whose verify record points to a main bill that no longer exists.
        Set<Long> purNoMainBillWfLogId = getNoMainBillWfLogId(purWfIdLogIdMap, ActionEnum.PUR_WRITEOFF.getValue());
        Set<Long> salNoMainBillWfLogId = getNoMainBillWfLogId(salWfIdLogIdMap, ActionEnum.SALE_WRITEOFF.getValue());
        notBillLogId.addAll(purNoMainBillWfLogId);
        notBillLogId.addAll(salNoMainBillWfLogId);
        //单据不存在的日志，执行完成。
        setLogStatus(notBillLogId, false);
        // Runs after the missing-bill logs are stamped and receives the same entity-to-bill-id map
        // that was dispatched for audits.
        new CalProcessReExcuteHandle().handle(auditBillIdMap);
    }

    /**
     * 获取采购、销售单据不存在日志id
     */
    private Set<Long> getNoMainBillWfLogId(Map<Long, Long> wfIdLogIdMap, String actionName) {
        // Treats the map keys as verify record ids, looks up the main bill each one references,
        // and returns the log ids of records whose main bill is gone. A key with no verify record
        // row never enters the lookup map, so its log is not returned.
        Set<Long> noMainBillLogIds = new HashSet(16);
        if(wfIdLogIdMap.isEmpty()){
            return noMainBillLogIds;
        }
        // Purchase defaults; only SALE_WRITEOFF switches to the receivable verify record and sales
        // outbound entities.
        String wfRecordEntity = "ap_verifyrecord";
        String mainBillEntity = "im_purinbill";
        if (ActionEnum.SALE_WRITEOFF.getValue().equals(actionName)) {
            wfRecordEntity = "ar_verifyrecord";
            mainBillEntity = "im_saloutbill";
        }
        Map<Long,Long> wfRecordIdMainBillIdMap = new HashMap(16);
        // Collects verify record id to referenced main bill id.
        DataSet wfDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), wfRecordEntity, "billid,id", new QFilter[]{new QFilter("id", "in", wfIdLogIdMap.keySet())}, null);
        for(Row row : wfDs){
            wfRecordIdMainBillIdMap.put(row.getLong("id"), row.getLong("billid"));
        }
        wfDs.close();
        Set<Long> mainBillIds = new HashSet<>(16);
        // Queries which of the referenced main bills still exist.
        DataSet mainBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), mainBillEntity, "id", new QFilter[]{new QFilter("id", "in", wfRecordIdMainBillIdMap.values())}, null);
        for(Row row : mainBillDs){
            mainBillIds.add(row.getLong("id"));
        }
        mainBillDs.close();
        Iterator<Map.Entry<Long, Long>> wfRecordIdMainBillIdIt = wfRecordIdMainBillIdMap.entrySet().iterator();
        while (wfRecordIdMainBillIdIt.hasNext()){
            Map.Entry<Long, Long> wfRecordIdMainId = wfRecordIdMainBillIdIt.next();
            // Drops records whose main bill exists, so only orphaned records remain. For example,
            // {7→500, 8→600} with only bill 500 present leaves {8→600}.
            if(mainBillIds.contains(wfRecordIdMainId.getValue())){
                wfRecordIdMainBillIdIt.remove();
            }
        }

        // Translates the orphaned record ids back to log ids, so in the example above a log id map
        // of {7→70, 8→80} returns {80}.
        for (Long wfRecordId : wfRecordIdMainBillIdMap.keySet()) {
            noMainBillLogIds.add(wfIdLogIdMap.get(wfRecordId));
        }
        return noMainBillLogIds;
    }


    /**
     *   单据不存在时，用核算单构建虚拟动态对象，用于执行核算。
     */
    private DynamicObject buildDynamicObjectParam(String entityName, Long id){
        // Matches the cost record by both bill id and entity number, because the same bill id is
        // only meaningful within one entity.
        QFilter costRecordFilter = new QFilter("bizbillid", "=", id);
        costRecordFilter.and("bizentityobject.number", "=", entityName);
        DynamicObject costRecord = QueryServiceHelper.queryOne("cal_costrecord_subentity",
                "bizbillid,billnumber,auditor,auditor.name,auditor.number,storageorgunit,storageorgunit.name,storageorgunit.number",
                costRecordFilter.toArray());
        // Returns null when no cost record exists; the caller then marks the log as bill-missing.
        if(costRecord == null){
            return null;
        }
        // The placeholder is never saved. It carries only id, bill number, the auditor as a
        // bos_user object and the storage org set as org.
        DynamicObject bizbill = BusinessDataServiceHelper.newDynamicObject(entityName);
        bizbill.set("id", costRecord.getLong("bizbillid"));
        bizbill.set("billno",costRecord.get("billnumber"));
        DynamicObject auditor = BusinessDataServiceHelper.newDynamicObject("bos_user");
        auditor.set("id",costRecord.get("auditor"));
        auditor.set("name",costRecord.get("auditor.name"));
        auditor.set("number",costRecord.get("auditor.number"));
        bizbill.set("auditor",auditor);
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id",costRecord.get("storageorgunit"));
        org.set("name",costRecord.get("storageorgunit.name"));
        org.set("number", costRecord.get("storageorgunit.number"));
        bizbill.set("org",org);
        return bizbill;
    }


    /**
     * Makes sure the fields read by the validator and by beginOperationTransaction are loaded:
     * parammap_tag holds the JSON parsed before dispatch, and isclose drives the closed-log error.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bizentityobject");
        e.getFieldKeys().add("bizbillid");
        e.getFieldKeys().add("bizbillnumber");
        e.getFieldKeys().add("actionname");
        e.getFieldKeys().add("servicetype");
        e.getFieldKeys().add("parammap");
        e.getFieldKeys().add("parammap_tag");
        e.getFieldKeys().add("isclose");
    }

    /**
     * 设置选中的任务历史状态
     */
    private void setLogStatus(Set<Long> idSet, boolean running) {
        // Returns early on an empty set, so neither the load nor the save runs.
        if (idSet.isEmpty()) {
            return;
        }
        // Logs of any entity other than cal_businesslog are treated as old-style logs by
        // logUpgrade.
        boolean notBussinessLog = !"cal_businesslog".equals(billEntityType.getName());
        // Reloads the logs from the operation's own entity type with only the fields changed here,
        // so the save does not touch other fields.
        DynamicObject[] logDycs = BusinessDataServiceHelper.load(billEntityType.getName(), "actionname,log,log_tag,success,isclose,bizentityobject,bizbillid", new QFilter[]{new QFilter("id", "in", idSet)});
        for (DynamicObject logDyc : logDycs) {
            // Running mode only sets success to "2"; logUpgrade may then overwrite it.
            if (running) {
                logDyc.set("success", "2");
            } else {
                // Finishing mode writes a not-exist message: write-off actions (purchase or sale
                // write-off or unwrite-off, or material write-off) say the verify record is
                // missing, and all others say the business bill was deleted.
                String actionName = logDyc.getString("actionname");
                boolean purWf = actionName.equals(ActionEnum.PUR_WRITEOFF.getValue()) || actionName.equals(ActionEnum.PUR_UN_WRITEOFF.getValue());
                boolean salWf = actionName.equals(ActionEnum.SALE_WRITEOFF.getValue()) || actionName.equals(ActionEnum.SALE_UN_WRITEOFF.getValue());
                boolean matWf = actionName.equals(ActionEnum.MATERIALWRITEOFF.getValue());
                //判断是否为核销业务
                boolean isWF = purWf || salWf || matWf;
                String notExistLog = ResManager.loadKDString("业务单据已删除", "CalServiceReExcuteOP_5", "fi-cal-opplugin");
                if (isWF) {
                    notExistLog = ResManager.loadKDString("核销记录不存在", "SalOutWriteOffServiceProcess_0", "fi-cal-business");
                }
                logDyc.set("log", notExistLog);
                logDyc.set("log_tag", notExistLog);
                logDyc.set("success", "5");
                logDyc.set("isclose","0");
            }
            String actionName = logDyc.getString("actionname");
            // Applied in both modes, so an upgraded log ends with the upgrade tip instead of the
            // running or not-exist state.
            logUpgrade(notBussinessLog, logDyc, actionName);
        }

        // The save runs in a transaction opened with TX.requiresNew, separate from the operation's
        // transaction.
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(logDycs);
        }
    }

    /**
     * Sets the CalServiceReExcuteOP_7 tip for submit and unsubmit logs of any log entity, and the
     * CalServiceReExcuteOP_6 tip for other actions on non-cal_businesslog logs. Only
     * cal_businesslog logs with other actions keep their state. A set tip overwrites log, log_tag,
     * success ("1") and isclose ("1").
     */
    private void logUpgrade(boolean notBussinessLog, DynamicObject logDyc, String actionName) {
        //提交，撤销提交不升级
        boolean submitOrUnSubmit = ActionEnum.SUBMIT.getValue().equals(actionName) || ActionEnum.UN_SUBMIT.getValue().equals(actionName);
        String tips = "";
        /** 非提交撤提交才升级 并给出提供提示*/
        if (notBussinessLog && !submitOrUnSubmit) {
            tips = ResManager.loadKDString("该日志已升级至核算业务处理日志界面，请知悉。", "CalServiceReExcuteOP_6", "fi-cal-opplugin");
        }

        if (submitOrUnSubmit) {
            tips = ResManager.loadKDString("核算单同步日志已废弃，请查看核算业务处理日志。", "CalServiceReExcuteOP_7", "fi-cal-opplugin");
        }
        if (kd.bos.util.StringUtils.isNotEmpty(tips)) {
            logDyc.set("log", tips);
            logDyc.set("log_tag", tips);
            logDyc.set("success", "1");
            logDyc.set("isclose","1");
        }
    }

    /**
     * 业务同步核算批量处理
     */
    private void batchInvokeCalService(Map<String, List<Long>> submitEntityBillIdMap, int pageInt, String opName) {
        // For each entity, loads the listed bills and calls CalBizService.doService with opName
        // and a null parameter map, in chunks of pageInt bills. Ids whose bill no longer exists
        // drop out of the load.
        for (Map.Entry<String, List<Long>> entry : submitEntityBillIdMap.entrySet()) {
            String bizEntityNumber = entry.getKey();
            List<Long> bizBillIds = entry.getValue();
            DynamicObject[] infos = BusinessDataServiceHelper.load(bizBillIds.toArray(), MetadataServiceHelper.getDataEntityType(bizEntityNumber));
            // Same paging as the unaudit batches: for example, 1000 bills with pageInt 1000 give
            // page 1, so there is one full chunk followed by an empty one that is skipped.
            int page = infos.length / pageInt;
            for (int i = 0; i <= page; i++) {
                List<DynamicObject> list = new ArrayList(pageInt);
                int start = i * pageInt;
                int end = start + pageInt;
                for (int j = start; j < end && j < infos.length; j++) {
                    list.add(infos[j]);
                }
                if (!list.isEmpty()) {
                    DispatchServiceHelper.invokeBizService("fi", "cal",
                            "CalBizService", "doService", new Object[]{opName, null, list.toArray(new DynamicObject[0])});
                }
            }

        }
    }
}
