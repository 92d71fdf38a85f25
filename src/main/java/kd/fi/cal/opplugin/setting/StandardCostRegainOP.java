/*
 * Restores standard cost on cost record details for one cost account and then rebuilds the
 * price-difference adjustment bills affected by it. init reads the setting (only the first data
 * entity) into the filter fields and the amount precision. getCostRecordDS and
 * getMaterialCostInfos load the records and the valid material costs, and handleStandardCost joins
 * them, rewrites the detail rows and fills reCreateDiffBill_CostRecordIds. deleteCostDiffBill and
 * reCreateDiffBill both read that set, so they must run after handleStandardCost and in this order:
 * old bills are unaudited and deleted before new ones are created.
 */
package kd.fi.cal.opplugin.setting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.adjbill.OrderDiffAdjBillCreateHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 全覆盖恢复标准成本
 */
public class StandardCostRegainOP extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(StandardCostRegainOP.class);

    /**
     * 成本账簿
     */
    private DynamicObject filter_CostAccount;

    /**
     * 物料ID
     */
    private Set<Long> filter_MaterialIds = new HashSet<>(16);

    /**
     * 业务单号
     */
    private Set<String> filter_billnos = new HashSet<>(16);

    /**
     * 过滤单据类型
     */
    private String filter_bizEntityObject;

    /**
     * 开始日期
     */
    private Date filter_StartDate;
    /**
     * 结束日期
     */
    private Date filter_EndDate;

    /**
     * Cost type ids of the account's active org cost types, filled in getMaterialCostInfos and
     * used to filter material cost info.
     */
    private Set<Long> costTypeIds = new HashSet<>(16);

    /**
     * Overwritten in init with the amount precision of the account's currency; used to round each
     * computed standard cost.
     */
    private int amtPrecision = 2;

    /**
     * A batch list is replaced only once its size exceeds this value, so each batch can hold up to
     * 1001 rows.
     */
    private static final int BATCH_SIZE = 1000;



    /**
     * Ids of cost records whose difference bills must be rebuilt, filled in handleStandardCost; when
     * it stays empty, deletion and recreation are both skipped.
     */
    private Set<Long> reCreateDiffBill_CostRecordIds = new HashSet<>(16);
    /**
     * 委外入库业务类型对应的单据
     */
    private Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");

    /**
     * Parameters in order: unit standard cost, standard cost, entry id, cost element, cost
     * sub-element.
     */
    private static final String detailUpdateSql = "update t_cal_costrecord_detail set funitstandardcost = ?,fstandardcost = ? where fentryid = ? and fcostelementid = ? and fcostsubelementid = ?";

    /**
     * Writes the same values into the actual columns so standard and actual stay equal for that
     * element row.
     */
    private static final String detailEquUpdateSql = "update t_cal_costrecord_detail set funitstandardcost = ?,fstandardcost = ?, funitactualcost = ?,factualcost = ? where fentryid = ? and fcostelementid = ? and fcostsubelementid = ?";

    /**
     * Zeroes every element row of an entry before the per-element updates, so elements with no
     * matching cost info end up at zero.
     */
    private static final String deleteDetailUpdateSql = "update t_cal_costrecord_detail set funitstandardcost = 0,fstandardcost =0 where fentryid = ?";

    private static final String deleteDetailEquUpdateSql = "update t_cal_costrecord_detail set funitstandardcost = 0,fstandardcost = 0, funitactualcost = 0,factualcost = 0 where fentryid = ?";
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // init
        init(e.getDataEntities()[0]);
        try {
            // 取数
            logger.info("获取核算成本记录和物料成本信息");
            DataSet costRecordDS = getCostRecordDS();
            DataSet materialCostInfoDS = getMaterialCostInfos();

            // 处理
            handleStandardCost(costRecordDS, materialCostInfoDS);

            logger.info("处理成组成本");

            logger.info("删除相关单据生成的差异单");
            // 删除差异单
            deleteCostDiffBill();

            logger.info("重新生成相关单据的差异单");
            reCreateDiffBill();

        } finally {
            // Runs even when a step throws, so datasets opened by the queries and joins are always
            // closed.
            Algo.closeAllDataSet();
        }

    }

    /**
     * 重新生成差异单
     */
    private void reCreateDiffBill(){
        if (reCreateDiffBill_CostRecordIds.isEmpty()) {
            return;
        }
        // 重新生成差异单据
        DynamicObject[] infos = BusinessDataServiceHelper.load(reCreateDiffBill_CostRecordIds.toArray(), MetadataServiceHelper.getDataEntityType("cal_costrecord"));
        logger.info("SyncBizBill4AfterAuditServiceProcess-开始生成订单价差成本调整单：" + System.currentTimeMillis());
        Set<Long> billIdSet = new HashSet<>(16);
        // Collects the source business bill ids of the reloaded records; the helper uses them to
        // fill the two maps below.
        for (DynamicObject info : infos) {
            Long bizbillid = info.getLong("bizbillid");
            billIdSet.add(bizbillid);
        }
        Map<Long, String> tgCalentryIdGroupIdMap = new HashMap<Long, String>(16);
        Map<String, String> groupIdSrcBillValueStrMap = new HashMap<String, String>(16);
        // setCalentryIdGroupIdSrcBillValue fills both maps from the bill ids, and
        // createCostAdjustBill then consumes them, so the calls must stay in this order.
        OrderDiffAdjBillCreateHelper adjBillHelper = new OrderDiffAdjBillCreateHelper(true, infos);
        adjBillHelper.setCalentryIdGroupIdSrcBillValue(billIdSet, tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap);
        adjBillHelper.createCostAdjustBill(tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap);
        logger.info("SyncBizBill4AfterAuditServiceProcess-结束生成订单价差成本调整单：" + System.currentTimeMillis());
    }

    /**
     * 删除差异单
     */
    private void deleteCostDiffBill() {
        if (reCreateDiffBill_CostRecordIds.isEmpty()) {
            return;
        }
        // 查核算成本记录生成的差异单
        QFilter filter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue());
        // Limits the match to bill-sync created adjustment bills whose entries point at the
        // affected cost records with source bill type 0.
        filter.and("entryentity.srcbilltype", "=", Integer.valueOf(0));
        filter.and("entryentity.invbillid", "in", reCreateDiffBill_CostRecordIds);
        DynamicObjectCollection diffBills = QueryServiceHelper.query("cal_costadjust_subentity", "id", filter.toArray());

        Set<Long> diffBillid = new HashSet<>();
        for (DynamicObject bill : diffBills) {
            diffBillid.add(bill.getLong("id"));
        }
        if (diffBillid.isEmpty()) {
            return;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        // 反审核差异单
        OperateOption op = OperateOption.create();
        // Unaudit runs with write-off reversal and the permission check skipped, through these
        // option variables.
        op.setVariableValue("unwriteoff", "true");
        op.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", diffBillid.toArray(), op);
        // On failure, every error and validation message plus the overall message is joined into
        // one exception, which stops the method before any bill is deleted.
        if (!result.isSuccess()) {
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            StringBuilder errorMsg = new StringBuilder();
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                errorMsg.append(operror.getMessage());
                errorMsg.append('\n');
            }
            errorMsg.append(result.getMessage());
            throw new KDBizException(errorMsg.toString());
        }
        // 删除差异单
        DeleteServiceHelper.delete(dataEntityType, diffBillid.toArray());

    }

    /**
     * 处理标准成本
     *
     * @param costRecordDS
     * @param materialCostInfoDS
     */
    private void handleStandardCost(DataSet costRecordDS, DataSet materialCostInfoDS){
        // Batches are kept as a list of lists; the current list is swapped for a new one when it
        // grows past BATCH_SIZE.
        List<Object[]> updateList = new ArrayList<>(BATCH_SIZE);
        List<List<Object[]>> updateLists = new ArrayList<>(16);
        updateLists.add(updateList);
        Set<Long> deleteSet = new HashSet<>(16);

        List<Object[]> updateEquList = new ArrayList<>(BATCH_SIZE);
        List<List<Object[]>> updateEquLists = new ArrayList<>(16);
        updateEquLists.add(updateEquList);
        Set<Long> deleteEquSet = new HashSet<>(16);


        // Every entry touched by an update, used at the end to re-sum record totals.
        Set<Long> entryIds = new HashSet<>(16);

        // Cost info with storage org 0 applies to every org and joins on material only, while
        // org-specific info also joins on storage org. Both branches keep a row only when the
        // audit date falls inside the material cost window [effectdate, expdate) and the org cost
        // type window [cteffectdate, ctinvaliddate). A record can therefore pick up rows from both
        // branches, one per element and sub-element.
        DataSet costRecordMatCostInfoDS = costRecordDS.copy().join(materialCostInfoDS.copy().where("storageorgunit == 0"),
                        JoinType.INNER).on("material", "material")
                .select(new String[]{"id", "biztype", "bizentityobject", "entryid", "material", "baseqty", "standardcost", "actualcost", "auditdate"},
                    new String[]{"element", "subelement", "unitstandardcost", "effectdate", "expdate", "cteffectdate", "ctinvaliddate"}).finish()
                .where("effectdate <= auditdate and expdate > auditdate and cteffectdate <= auditdate and ctinvaliddate > auditdate")
                .union(costRecordDS.join(materialCostInfoDS.where("storageorgunit <> 0"), JoinType.INNER)
                        .on("material", "material")
                        .on("storageorgunit", "storageorgunit")
                        .select(new String[]{"id", "biztype", "bizentityobject", "entryid", "material", "baseqty", "standardcost", "actualcost", "auditdate"},
                            new String[]{"element", "subelement", "unitstandardcost", "effectdate", "expdate", "cteffectdate", "ctinvaliddate"}).finish()
                        .where("effectdate <= auditdate and expdate > auditdate and cteffectdate <= auditdate and ctinvaliddate > auditdate"));

        for (Row row : costRecordMatCostInfoDS) {
            Long crId = row.getLong("id");
            String bizEntityObject = row.getString("bizentityobject");
            BigDecimal baseqty = row.getBigDecimal("baseqty");
            BigDecimal unitStandCost = row.getBigDecimal("unitstandardcost");
            Long entryid = row.getLong("entryid");
            Long element = row.getLong("element");
            Long subelement = row.getLong("subelement");
            BigDecimal recordStandardcost = row.getBigDecimal("standardcost");
            BigDecimal recordActualcost = row.getBigDecimal("actualcost");
            // For example, a unit cost of 2.345 and a base quantity of 3 give 7.035, which becomes
            // 7.04 at precision 2 with HALF_UP.
            BigDecimal standardCost = unitStandCost.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP);
            entryIds.add(entryid);
            // 采购入库、委外入库
            if ("im_purinbill".equals(bizEntityObject) || omInBills.contains(bizEntityObject)) {
                reCreateDiffBill_CostRecordIds.add(crId);
                if (updateList.size() > BATCH_SIZE) {
                    updateList = new ArrayList<>();
                    updateLists.add(updateList);
                }
                updateList.add(new Object[]{unitStandCost, standardCost, entryid, element, subelement});
                deleteSet.add(entryid);
            } else {
                // 实际成本=标准成本
                if (recordStandardcost.compareTo(recordActualcost) == 0) {
                    if (updateEquList.size() > BATCH_SIZE) {
                        updateEquList = new ArrayList<>();
                        updateEquLists.add(updateEquList);
                    }
                    updateEquList.add(new Object[]{unitStandCost, standardCost , unitStandCost, standardCost, entryid, element, subelement});
                    deleteEquSet.add(entryid);
                    // 实际成本<>标准成本
                } else {
                    reCreateDiffBill_CostRecordIds.add(crId);
                    if (updateList.size() > BATCH_SIZE) {
                        updateList = new ArrayList<>();
                        updateLists.add(updateList);
                    }
                    updateList.add(new Object[]{unitStandCost, standardCost, entryid, element, subelement});
                    deleteSet.add(entryid);
                }

            }

        }

        // Zeroing runs before the update batches so the new values are not wiped. An entry's
        // branch depends only on its own fields, so it lands in just one of the two delete sets.
        if (!deleteSet.isEmpty()) {
            List<Object[]> list = new ArrayList<>(16);
            for (Long entryid : deleteSet) {
                Object[] obj = new Object[1];
                obj[0] = entryid;
                list.add(obj);
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), deleteDetailUpdateSql, list);
        }
        if (!deleteEquSet.isEmpty()) {
            List<Object[]> list = new ArrayList<>(16);
            for (Long entryid : deleteEquSet) {
                Object[] obj = new Object[1];
                obj[0] = entryid;
                list.add(obj);
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), deleteDetailEquUpdateSql, list);
        }


        // Each batch is sent as one executeBatch call; empty lists occur only when nothing was
        // added.
        for (List<Object[]> list : updateLists) {

            if (!list.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, list);
            }
        }

        for (List<Object[]> list : updateEquLists) {

            if (!list.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailEquUpdateSql, list);
            }
        }
        // 重新汇总核算成本记录
        if (!entryIds.isEmpty()) {
            // Recomputes the record-level cost totals from the rewritten detail rows for every
            // touched entry.
            CostElementHelper.calCostRecordAllCost(entryIds.toArray(new Long[0]));
        }
    }

    /**
     * 获取物料成本信息
     *
     */
    private DataSet getMaterialCostInfos() {
        // Selects org cost types of this account that are active (bizstatus 1) and whose validity
        // overlaps the requested date range.
        QFilter orgCostTypeFilter = new QFilter("costaccount", "=", filter_CostAccount.getPkValue());
        orgCostTypeFilter.and("effectdate", "<=", filter_EndDate);
        orgCostTypeFilter.and("invaliddate", ">", filter_StartDate);
        orgCostTypeFilter.and("bizstatus", "=", "1");
        DataSet orgCostTypeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costtypeorg",
                "costaccount,storageorgunit,costtype,effectdate as cteffectdate,invaliddate as ctinvaliddate",
                orgCostTypeFilter.toArray(), null);
        // Iterates a copy so orgCostTypeDS is still available for the join below.
        for (Row row : orgCostTypeDS.copy()) {
            costTypeIds.add(row.getLong("costtype"));
        }
        QFilter matCostInfoFilter = new QFilter("costtype", "in", costTypeIds);
        if (!filter_MaterialIds.isEmpty()) {
            matCostInfoFilter.and("material", "in", filter_MaterialIds);
        }
        // Keeps cost info whose validity overlaps the range; the exact audit-date check happens
        // later in handleStandardCost.
        matCostInfoFilter.and("effectdate", "<=", filter_EndDate);
        matCostInfoFilter.and("expdate", ">", filter_StartDate);
        DataSet materialInfoDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_matcostinfo",
                "costtype,material,entryentity.element as element,entryentity.subelement as subelement,"
                        + "entryentity.standardcost as unitstandardcost,effectdate,expdate",
                matCostInfoFilter.toArray(), null);

        // The join gives, per storage org and cost type window, each material's unit standard cost
        // by element and sub-element.
        return orgCostTypeDS.join(materialInfoDS, JoinType.INNER)
                .on("costtype", "costtype")
                .select(new String[]{"costaccount", "storageorgunit", "cteffectdate", "ctinvaliddate"},
                        new String[]{"material", "element", "subelement", "unitstandardcost", "effectdate", "expdate"})
                .finish();
    }

    /**
     * 获取核算成本记录信息
     * @return
     */
    private DataSet getCostRecordDS() {
        // The audit date must fall in [start, end), so the end date itself is excluded.
        QFilter filter = new QFilter("costaccount", "=", filter_CostAccount.getPkValue());
        filter.and("auditdate", ">=", filter_StartDate);
        filter.and("auditdate", "<", filter_EndDate);
        if (!filter_MaterialIds.isEmpty()) {
            filter.and("entry.material", "in", filter_MaterialIds);
        }
        // Only entries using the standard cost account type are loaded.
        filter.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());

        if (!filter_billnos.isEmpty()) {
            filter.and("billno", "in", filter_billnos);
        }
        if (StringUtils.isNotEmpty(filter_bizEntityObject)) {
            filter.and("bizentityobject", "=", filter_bizEntityObject);
        }
        // Split-created records are excluded, except sales outbound bills, which are kept whether
        // split or not.
        filter.and(new QFilter("issplitcreate", "=", false)
                .or("bizentityobject", "=", "im_saloutbill"));
        // One row per entry, carrying the record header fields needed for the join and for branch
        // selection.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,storageorgunit,bizentityobject,biztype, entry.id as entryid,entry.material as material,entry.baseqty as baseqty, entry.standardcost as standardcost, entry.actualcost as actualcost, auditdate",
                filter.toArray(), null);
    }

    private void init(DynamicObject setting) {
        filter_CostAccount = setting.getDynamicObject("costaccount");
        String billnos = setting.getString("billnos");
        if (!StringUtils.isEmpty(billnos)) {
            // Bill numbers may be separated by whitespace, line breaks or semicolons; the empty
            // tokens left by adjacent separators are skipped.
            for (String billno : billnos.split("[\\s\\n\\r\\;]")) {
                if (!StringUtils.isEmpty(billno)) {
                    filter_billnos.add(billno);
                }
            }
        }
        DynamicObject bizentityobject = setting.getDynamicObject("bizentityobject");
        if (bizentityobject != null) {
            // The id of the chosen business entity is used as the entity number when filtering
            // cost records.
            this.filter_bizEntityObject = bizentityobject.getString("id");
        }

        DynamicObjectCollection materials = (DynamicObjectCollection) setting.get("materials");
        // Materials come from a multi-select base data field, where each entry holds the material
        // in fbasedataid.
        for (DynamicObject material : materials) {
            filter_MaterialIds.add(material.getDynamicObject("fbasedataid").getLong("id"));
        }
        this.filter_StartDate = setting.getDate("startdate");
        this.filter_EndDate = setting.getDate("enddate");

        // Reads the amount precision through the account's calculation policy currency.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.amtprecision",
                new QFilter("id", "=", filter_CostAccount.getPkValue()).toArray());

        this.amtPrecision = costAccount.getInt("calpolicy.currency.amtprecision");
    }
}
