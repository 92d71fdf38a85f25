/*
 * Confirms a cost estimate bill and pushes its shared expense amounts into costing data.
 * Validators first check that the bill has result rows and that each expense row's amount and tax
 * amount equal the sums spread across the result rows. They also check that the one upstream
 * payable estimate bill exists, is audited and has no allocated entry. Inside the transaction,
 * analyseResults does the work for each matched cost record entry and expense item. It either
 * writes the share back into the entry or builds a cost adjustment bill or standard cost
 * difference bill, then saves and audits those bills. It also fills the two per-entry flag maps,
 * which updateCostRecordDetail reads afterwards, so it must run first. After the transaction, the
 * source payable entries are marked as fully allocated in a separate transaction.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostEstCostDetailHelper;
import kd.fi.cal.common.helper.ExpenseItemSubElementHelper;
import kd.fi.cal.common.helper.FeeShareHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本暂估确认保存事务
 *
 */
public class CostEstimateBillSavePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Resolves the cost sub-element, and the element that owns it, for each generated adjustment
	 * or difference entry. The two maps declared below are filled by analyseResults for every
	 * entry of every loaded cost record, and are read by updateCostRecordDetail.
	 */
	private ExpenseItemSubElementHelper helper = new ExpenseItemSubElementHelper();
	//key是costrecordentryid
	private Map<Long,Boolean> entryCostElementMap = new HashMap<>(16);
	//key是costrecordentryid
	private Map<Long,Boolean> entryHasTaxMap = new HashMap<>(16);
    /**
     * Read once when the plugin instance is built; updateBalance uses it to choose between the
     * balance operation and the older calculator path.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();


	/**
	 * Registers two checks: the amount validator below, and an inline check against the upstream
	 * payable estimate bill.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		// Rejects a bill that has no result rows, or whose per-expense shares do not add up to the
		// expense amounts.
		e.addValidator(new CostEsBillAmtValidator());

		//校验暂估应付单是否已经分摊
		e.addValidator(new AbstractValidator(){

			@Override
			public void validate() {
				// Only the first data entity is examined, in the same way that the transaction
				// handlers below work only on the first bill.
				ExtendedDataEntity[] datas = this.getDataEntities();
				DynamicObject bill = datas[0].getDataEntity();

				Long apBillId = null;

				// The link service returns source bill ids keyed by entity name. When several
				// payable ids are linked, the first in the set's iteration order is used.
				Map<String, HashSet<Long>> apBillIdMap = BFTrackerServiceHelper.findSourceBills("cal_costestimatebill",new Long[] {bill.getLong("id")});
				if(apBillIdMap!=null && !apBillIdMap.isEmpty()) {
					Set<Long> apIds = apBillIdMap.get("ap_busbill");
					if(apIds!=null && !apIds.isEmpty()) {
						apBillId = new ArrayList<>(apIds).get(0);
					}
				}

				// No link, or an id of 0, means there is no upstream bill. It returns early
				// because the load below needs a real id.
				if(apBillId == null || apBillId.equals(0L)) {
					addFatalErrorMessage(datas[0],ResManager.loadKDString("上游暂估应付单已不存在", "CostEstimateBillSavePlugin_17", "fi-cal-opplugin", new Object[]{}));
					return;
				}

				// Only the status and the per-entry allocation flag are needed for these checks.
				DynamicObject apBusBill = BusinessDataServiceHelper.loadSingle("ap_busbill", "id,billstatus,entry.isallocate",new QFilter("id","=",apBillId).toArray());
				// Status "C" is required. The error is recorded, but the allocation check still
				// runs, so both messages can appear together.
				if (!"C".equals(apBusBill.getString("billstatus"))) {
					addFatalErrorMessage(datas[0],ResManager.loadKDString("上游暂估应付单非审核状态", "CostEstimateBillSavePlugin_18", "fi-cal-opplugin", new Object[]{}));
				}

				DynamicObjectCollection entry = apBusBill.getDynamicObjectCollection("entry");
				// Stops at the first allocated entry so that the message is added at most once.
				for(DynamicObject entryRow:entry) {
					boolean isallocate = entryRow.getBoolean("isallocate");
					if(isallocate) {
						addFatalErrorMessage(datas[0],ResManager.loadKDString("上游暂估应付单已经做过分摊", "CostEstimateBillSavePlugin_27", "fi-cal-opplugin", new Object[]{}));
						break;
					}
				}


			}

		});
	}

	/**
	 * Runs in this order: stamp the modifier, find the writable cost records, analyse results
	 * (write-back, adjustment bills, flag maps), update the cost record detail rows, then update
	 * balances. Any exception thrown here rolls back the whole operation.
	 */
	@Override
	public void beginOperationTransaction(
			BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// Record lookup and write-back use only the first bill, while the modifier stamp below is
		// applied to every entity.
		DynamicObject bill = e.getDataEntities()[0];
		DynamicObject[] dataEntities = e.getDataEntities();

		//提交时记录最后修改人和修改时间
		DynamicObject currentUser = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
		for (DynamicObject dataEntity : dataEntities) {
			// Modifier and time are set only for the submit operation; a plain save leaves them
			// untouched.
			if("submit".equals(e.getOperationKey())) {
				dataEntity.set("lastupdateuser", currentUser);
				dataEntity.set("lastupdatetime", new Date());
			}
		}

		//查询成本记录并查找出可回写的成本记录
		Set<Long> calentryids = new HashSet<>();
		//key是calentryid
		Map<Object,DynamicObject> resultmap = new HashMap<>();
		DynamicObjectCollection resultcol = bill.getDynamicObjectCollection("resultentity");
		Set<Object>costRecords = new HashSet<>(16);
		// Result rows are keyed by calentryid. If two rows share a calentryid, the later row
		// replaces the earlier one in the map.
		for(DynamicObject result : resultcol){
			resultmap.put(result.getLong("calentryid"), result);
			calentryids.add(result.getLong("calentryid"));
			DynamicObject costrecordEntry = result.getDynamicObject("costdetail");
			// A result row without a cost detail still adds its calentryid, but adds no parent
			// record id.
			if (costrecordEntry != null) {
				costRecords.add(costrecordEntry.getDynamicObject("parent").getPkValue());
			}
		}
		// Turns the parent cost record ids into their business bill ids. These ids limit the main
		// filter to records from the same business bills.
		DynamicObjectCollection collection = QueryServiceHelper.query("cal_costrecord", "bizbillid", new QFilter("id", QCP.in, costRecords).toArray());
		Set<Long> bizbillids = new HashSet<>(16);
		for (DynamicObject dynamicObject : collection) {
			bizbillids.add(dynamicObject.getLong("bizbillid"));
		}
		// A record qualifies only if an entry carries one of the calentryids, it is not
		// split-created, its cost account is enabled, it is neither a charge-off nor charged off,
		// and its business bill is in the set. For example, a record with a matching calentryid
		// from another business bill is left out.
		QFilter recordFilter = new QFilter("entry.calentryid",QCP.in, calentryids);
		//不做费用分摊生成的
		boolean isSplitCreate =false;
		recordFilter.and("issplitcreate",QCP.equals, isSplitCreate);
		recordFilter.and("costaccount.enable",QCP.equals,"1");
		recordFilter.and("ischargeoff",QCP.equals,false);
		recordFilter.and("ischargeoffed",QCP.equals,false);
		recordFilter.and("bizbillid",QCP.in,bizbillids);
		// This first load brings back ids only. The records are reloaded below with the full
		// entity type, because entries, amounts and sub-entries are all changed and saved later.
		DynamicObject[] costrecordarr = BusinessDataServiceHelper.load("cal_costrecord", "id", recordFilter.toArray());
		//从cal_costrecord 中取
		Set<Object> costRecordIdSet = new HashSet<>(32);
        for (DynamicObject costRecord : costrecordarr) {
            costRecordIdSet.add(costRecord.getPkValue());
        }
        costrecordarr = BusinessDataServiceHelper.load(costRecordIdSet.toArray(), MetadataServiceHelper.getDataEntityType("cal_costrecord"));

        // With no qualifying records, nothing can be confirmed, so the transaction is aborted with
        // an error.
        if (costrecordarr == null || costrecordarr.length < 1) {
            throw new KDBizException(ResManager.loadKDString("确认暂估失败：找不到有效的核算成本记录，请确认对应核算成本记录的数据是否正确。",
                    "CostEstimateBillSavePlugin_13", "fi-cal-opplugin", new Object[]{}));
        }

        // Must run before updateCostRecordDetail. It fills entryCostElementMap and entryHasTaxMap,
        // and it returns the [entry id, expense id] pairs that went to adjustment or difference
        // bills.
        List<Long[]> entryIds = analyseResults(bill, resultmap, costrecordarr);
		updateCostRecordDetail(bill, costrecordarr, entryIds);
		// Balances are recomputed only after analyseResults has saved the changed cost records.
		updateBalance(costrecordarr);
		//更新CostEstimateBill状态为审核通过
		bill.set("billstatus", 'C');
	}

	/**
	 * Turns a failed operation result into one exception, so that the enclosing transaction rolls
	 * back. Each error message is followed by a newline; for example, errors "A" and "B" give
	 * "A\nB\n".
	 */
	private void dealOPResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        StringBuilder exceptionSb = new StringBuilder();
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            exceptionSb.append(errorInfo.getMessage()).append('\n');
        }
        throw new KDBizException(exceptionSb.toString());
	}

	/**
	 * Collects every entry id and record id of the given records. The new model passes only record
	 * ids to the balance operation, while the older calculator also receives the entry ids.
	 */
	protected void updateBalance(DynamicObject[] costrecordarr) {
        final BalanceCalculator calculator = new BalanceCalculator();
        Set<Object> entryIdSet = new HashSet<>(16);
        Set<Long> idSet = new HashSet<>(costrecordarr.length);
        for (DynamicObject record : costrecordarr) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                entryIdSet.add(entry.getPkValue());
            }
            idSet.add(record.getLong("id"));
        }

        // 新余额模型走余额操作，否则按旧方式更新余额
        if (isNewBalance) {
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.FEE_ESTIMATE);
        } else {
            calculator.updateBalance4Others(entryIdSet.toArray(), BalanceSourceEnum.FEE_ESTIMATE, idSet);
        }
    }

	/**
	 * Rebuilds the detail amounts of cost record entries from each result row's sub-results. It
	 * does this through two batch SQL updates, actual cost and unit actual cost, followed by a
	 * cost price source update.
	 */
	private void updateCostRecordDetail(DynamicObject bill, DynamicObject[] costrecordarr, List<Long[]> entryIds) {
		List<Object> exitemAndEntryIdList = CostEstCostDetailHelper.getExitemMaterialIdEntryId(costrecordarr);
		// The fourth element of the helper's list is used as a map from cost record entry id to
		// cost type id.
		Map<Long, Long> entryCostTypeMap = (Map<Long, Long>) exitemAndEntryIdList
				.get(3);
		// The returned map supplies "exitemElementMap" and "defaultId", both used when an entry is
		// costed by cost element.
		Map<String, Object> returnMap = CostEstCostDetailHelper.getElementMap(exitemAndEntryIdList);
		Map<String, Long[]> exitemElementMap = (Map<String, Long[]>) returnMap.get("exitemElementMap");

		List<Object[]> costRecordDetailList = new ArrayList<>(16);
		List<Object[]> costRecordDetailUnitCostList = new ArrayList<>(16);
		DynamicObjectCollection resultEntitys = bill.getDynamicObjectCollection("resultentity");
		// Only the first default material element is passed on, for entries not costed by cost
		// element.
		Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();//默认材料要素
		Set<Long> costpricesourceIdSet = new HashSet<>(16);
		for (DynamicObject resultEntity : resultEntitys) {
			DynamicObject costRecordEntry = resultEntity.getDynamicObject("costdetail");
			// A result row with no cost detail gets entry id 0. It is then skipped by the map
			// check below, because the maps hold only real entry ids.
			long entryId = costRecordEntry == null ? 0L : costRecordEntry.getLong("id");
			// The expense items of this entry that were routed to an adjustment or difference
			// bill, rather than written back.
			Set<Long> exitems = getCostAdjustBillExitem(entryId, entryIds);
			long costTypeId = (entryCostTypeMap.get(entryId) == null ? 0L :entryCostTypeMap.get(entryId));
			// entryCostElementMap holds an entry only if its record passed the filter in
			// beginOperationTransaction, so rows for other records are ignored.
			if (!entryCostElementMap.containsKey(entryId)) {
				continue;//成本记录不在可回写的成本记录中，未做暂估
			}
			boolean calByCostElement = entryCostElementMap.get(entryId);
			// Both maps are filled together in analyseResults, so an entry found in one is also in
			// the other, and the unboxing gets a value.
			boolean hasTax = entryHasTaxMap.get(entryId);
			DynamicObjectCollection subresultentity = resultEntity.getDynamicObjectCollection("subresultentity");
			// The by-element path maps each expense item to an element through exitemElementMap,
			// with defaultId as a fallback. The material path puts everything on the default
			// material element.
			if (calByCostElement) {//按成本要素核算
				long defaultId = (long) returnMap.get("defaultId");
				CostEstCostDetailHelper.buildCostRecordDetailExitem(costTypeId, entryId, subresultentity,
						exitemElementMap, costRecordDetailList, costRecordDetailUnitCostList, true, defaultId,exitems,hasTax);
			} else {//不按成本要素核算
				CostEstCostDetailHelper.buildCostRecordDetailMaterial(entryId, subresultentity,
						costRecordDetailList, costRecordDetailUnitCostList, true, defaultElementIds[0],exitems,hasTax);
			}
		}
		// If no detail rows were built, neither the batch updates nor the price source update run.
		if (costRecordDetailList.isEmpty()) {
			return;
		}
		// Both batches use the costing database route. The two statements take the parameter rows
		// built for them above.
		DB.executeBatch(CommonUtils.getCalDBRouteKey(),
				CostEstCostDetailHelper.getUpdateCostRecordDetailActualCostSql(),
				costRecordDetailList);
		DB.executeBatch(CommonUtils.getCalDBRouteKey(),
				CostEstCostDetailHelper.getUpdateCostRecordDetailUnitActualCostSql(),
				costRecordDetailUnitCostList);

		//更新成本来源
		updateCostPriceSource(costRecordDetailList, costpricesourceIdSet);
	}

	/**
	 * Marks every updated entry's cost price source with the fee estimate type. For each entry,
	 * the current source value is read, the enum helper combines it with FEE_TEMP_SPECIFICATION,
	 * and the result is written back with that type's designated flag in one batch.
	 */
	private void updateCostPriceSource(List<Object[]> costRecordDetailList, Set<Long> costpricesourceIdSet) {
		//更新成本来源
		for (int i=0;i<costRecordDetailList.size();i++){
			Object entryIdOb = costRecordDetailList.get(i)[1];
			// Parsing via String.valueOf accepts the id whether the row holds a Long, a long or a
			// string. The set removes duplicate entries.
			Long entryId = Long.parseLong(String.valueOf(entryIdOb));
			costpricesourceIdSet.add(entryId);
		}
		if(!costpricesourceIdSet.isEmpty()){
			List<Object[]> sqlParams = new ArrayList<>(16);
			QFilter pricesourceqf = new QFilter("entry.id", QCP.in, costpricesourceIdSet);
			// The DataSet is closed by try-with-resources, even when the batch update throws.
			try(DataSet pricesourceds  = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
					"entry.id as entryid,entry.costpricesource as costpricesource",
					pricesourceqf.toArray(), null)){
				for(Row priceSourceRow : pricesourceds){
					Long entryid =  priceSourceRow.getLong("entryid");
					String oldcostpricesource = priceSourceRow.getString("costpricesource");
					String newcostpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(oldcostpricesource, CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getValue());
					sqlParams.add(new Object[]{newcostpricesource,CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getDesignated(),entryid});
				}
				if(sqlParams.size()>0){
					DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
				}
			}
		}
	}

	/**
	 * Gathers every expense item paired with one cost record entry. For pairs [101,7], [101,9] and
	 * [102,7] and entry 101, the result is {7,9}. The decimal strings of two longs are equal only
	 * when the values are equal.
	 */
	private Set<Long> getCostAdjustBillExitem(long entryId, List<Long[]> entryIds) {
		//会有一条费用对应多个成本记录分录的现象
		Set<Long> exitems = new HashSet<>();
		for(Long[] entryIdAndExitem:entryIds){
            long recordEntryId = entryIdAndExitem[0];
			if(String.valueOf(entryId).compareTo(String.valueOf(recordEntryId))==0){
				exitems.add(entryIdAndExitem[1]);
			}
		}
		return exitems;
	}

	/**
	 * Runs once the operation's main transaction has ended, and updates the upstream payable
	 * entries.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		DynamicObject bill = e.getDataEntities()[0];
		writeBackUpBill(bill);
	}

	/**
	 * Follows the link from each expense row of the first bill back to its source payable entry.
	 * Each matched entry's unallocated amount moves into the allocated amount and the entry is
	 * flagged as allocated; for example, unallocated 300 becomes allocated 300 and unallocated 0.
	 * With no links, nothing is changed.
	 */
	private void writeBackUpBill(DynamicObject bill) {
		DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentity");
		Long[] entryIdArr = new Long[expenseEntrys.size()];
		for(int i=0;i<expenseEntrys.size();i++) {
			entryIdArr[i] = expenseEntrys.get(i).getLong("id");
		}
		List<BFRow> list = BFTrackerServiceHelper.loadSourceRowIds("cal_costestimatebill", "expenseentity", entryIdArr);
		if(list==null || list.isEmpty()) {
			return;
		}

		Set<Long> sourceEntryIdSet = new HashSet<>(32);
		for(BFRow row:list) {
			sourceEntryIdSet.add(row.getSId().getEntryId());
		}

		// A new, independent transaction. Any failure marks it for rollback and is rethrown;
		// otherwise it commits when the handle closes.
		try(TXHandle h = TX.requiresNew()){
			try {
				 // Loads every payable bill holding one of the source entries. Only entries whose
				 // ids are in the set are changed.
				 DynamicObject[] busbills = BusinessDataServiceHelper.load("ap_busbill", "entry.id,entry.isallocate,entry.e_allocatedamt,entry.e_unallocatedamt", new QFilter("entry.id", QCP.in, sourceEntryIdSet).toArray());
				 boolean isallocate = true;
				 for(DynamicObject busbill:busbills) {
					 for(DynamicObject entry:busbill.getDynamicObjectCollection("entry")) {
						 if(sourceEntryIdSet.contains(entry.getLong("id"))) {
							 BigDecimal unallocatedAmt = entry.getBigDecimal("e_unallocatedamt");
							 entry.set("e_allocatedamt", unallocatedAmt);
							 entry.set("e_unallocatedamt", BigDecimal.ZERO);
							 entry.set("isallocate", isallocate);
						 }
					 }
				 }
				 SaveServiceHelper.save(busbills);
			}catch (Exception ex) {
				h.markRollback();
				throw ex;
			}
		}
	}

	/**
	 *
	 * @param bill 暂估确认单
	 * @param resultmap 暂估确认结果，key是calentryid
	 */
    protected List<Long[]> analyseResults(DynamicObject bill, Map<Object, DynamicObject> resultmap, DynamicObject[] costrecordarr) {
        // One timestamp is shared by every result row stamped in this run.
        Date currentdate = new Date();
        // Converts bill amounts into each cost record's local currency, using the bill's standard
        // currency and exchange rate table at the estimate date.
        StandardAmtExchange exchange =
                new StandardAmtExchange(bill.getDynamicObject("standardcurrency"), (Long) bill.getDynamicObject("exratetable").getPkValue());
        Date estimatedate = bill.getDate("estimatedate");
        String billno = bill.getString("billno");

        Long apBillId = null;
        // Looks up the upstream payable estimate bill in the same way as the validator, taking the
        // first linked id.
        Map<String, HashSet<Long>> apBillIdMap = BFTrackerServiceHelper.findSourceBills("cal_costestimatebill",new Long[] {bill.getLong("id")});
        if(apBillIdMap != null && !apBillIdMap.isEmpty()) {
            Set<Long> apIds = apBillIdMap.get("ap_busbill");
            if(apIds!=null && !apIds.isEmpty()) {
                apBillId = new ArrayList<>(apIds).get(0);
            }
        }

        DynamicObject apBusBill = BusinessDataServiceHelper.loadSingle("ap_busbill", "id,bizdate,bookdate",new QFilter("id","=",apBillId).toArray());
        // The payable's book date decides whether the same-period write-back applies, and it is
        // one of the candidates for the adjustment bill dates.
        Date apBookDate = apBusBill.getDate("bookdate");
        DynamicObjectCollection resultcol = bill.getDynamicObjectCollection("resultentity");
        // Caches each costing organization's current-period maximum date, so that
        // isSatisfyCondition queries it once per organization.
        Map<Long, Date> datecache = new HashMap<>();

        // 要回写的成本记录和调整单
        List<DynamicObject> costAdjustList = new LinkedList<>();
        List<CostAdjustDetailParams> paramsList = new ArrayList<>();

        //标准差异单相关
        List<DynamicObject> stdCostDiffBillList = new LinkedList<>();
        List<CostAdjustDetailParams> stdCostDiffBillParamsList = new ArrayList<>();

        //成本记录分录ID跟费用项目ID,成本记录的颗粒度最细，所以比较准确
        List<Long[]> costRecordEntryIdSet = new LinkedList<>();

        boolean isdirect = false;
        // Keeps one new result row per cost record entry, so that several sub-results for that
        // entry become sub-rows of one row. It is cleared after each entry.
        Map<Object, DynamicObject> newResultMap = new HashMap<>();

        Set<Long> costAccountIds = new HashSet<>(16);
        // Policy flags for all cost accounts are fetched in one query and then looked up per
        // record.
        for(DynamicObject costrecord : costrecordarr) {
        	costAccountIds.add(costrecord.getLong("costaccount_id"));
        }
		DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy.calbycostelement,calpolicy.supporttaxamt",
				new QFilter("id", "in", costAccountIds).toArray());
        Map<Long,Boolean> calByCostElementMaps = new HashMap<>(16);
        Map<Long,Boolean> supportTaxAmtMaps = new HashMap<>(16);
		// For each cost account id, stores whether it costs by cost element and whether
		// tax-inclusive amounts are used.
		for (DynamicObject dynamicObject : costAccounts) {
			Long id = dynamicObject.getLong("id");
			Boolean calByCostElement = dynamicObject.getBoolean("calpolicy.calbycostelement");
			Boolean supportTaxAmt = dynamicObject.getBoolean("calpolicy.supporttaxamt");
			calByCostElementMaps.put(id, calByCostElement);
			supportTaxAmtMaps.put(id, supportTaxAmt);
		}

        for(DynamicObject costrecord : costrecordarr) {
        	Long costAccountId = costrecord.getDynamicObject("costaccount").getLong("id");
        	boolean calbycostelement = calByCostElementMaps.get(costAccountId);
        	boolean supportTaxAmt = supportTaxAmtMaps.get(costAccountId);

	        DynamicObject result = null;
	        Long calentryid = null;
	        // The record's local currency is the target of the conversion below, and the currency
	        // of any new result row.
	        DynamicObject sourcecurrency = costrecord.getDynamicObject("localcurrency");
	        DynamicObject costtype = costrecord.getDynamicObject("costaccount").getDynamicObject("costtype");
	        Boolean enablestandardcost = costrecord.getDynamicObject("costaccount").getBoolean("enablestandardcost");
	        Long costTypeId = costtype == null ? null : costtype.getLong("id");
	        // The flags are stored for every entry before the result lookup, so entries without a
	        // result row are still in the maps.
	        for(DynamicObject costrecordentry:costrecord.getDynamicObjectCollection("entry")) {
	        	Long entryid = costrecordentry.getLong("id");
	        	entryHasTaxMap.put(entryid, supportTaxAmt);
	        	entryCostElementMap.put(entryid, calbycostelement);

	        	calentryid = costrecordentry.getLong("calentryid");
	            // Entries whose calentryid has no result row on the bill are skipped.
	            result = resultmap.get(calentryid);
	            if(result == null)
	            	continue;

	            // Each sub-result row is one expense item's share of this result.
	            for(DynamicObject resultentry:result.getDynamicObjectCollection("subresultentity")) {
	            	Long expenseId = resultentry.getDynamicObject("sharedetailexitem").getLong("id");
	                Object costRecordEntryId = costrecordentry.getPkValue();
	                //源币
	                BigDecimal sharedetailAmount = resultentry.getBigDecimal("sharedetailamount");
	                BigDecimal sharedetailTaxAmount = resultentry.getBigDecimal("sharedetailtaxamount");

	                //本位币
	                BigDecimal sharedetailAmt = exchange.exchangeToSourceAmt(sharedetailAmount, sourcecurrency, estimatedate);
	                BigDecimal sharedetailTaxAmt = exchange.exchangeToSourceAmt(sharedetailTaxAmount, sourcecurrency, estimatedate);

	                //分录就是暂估结果对应的成本记录分录时直接更新结果，否则按分录新增暂估结果
	                if(costRecordEntryId.equals(result.getDynamicObject("costdetail").getPkValue())) {
	                    result.set("createdate", currentdate);
	                    result.set("estimatebillno", billno);
	                } else {
	                    DynamicObject newresult = newResultMap.get(costRecordEntryId);
	                    if(newresult == null){
	                        newresult = resultcol.addNew();
	                        newresult.set("costdetail", costrecordentry);
	                        newresult.set("currency", sourcecurrency);
	                        newresult.set("shareamt", sharedetailAmt);
	                        newresult.set("shareamount", result.get("shareamount"));
	                        newresult.set("sharetaxamt", sharedetailTaxAmt);
	                        newresult.set("sharetaxamount", result.get("sharetaxamount"));
	                        newresult.set("isdirect", isdirect);
	                        newresult.set("calentryid", costrecordentry.get("calentryid"));
	                        newresult.set("createdate", currentdate);
	                        newresult.set("estimatebillno", billno);

	                        newResultMap.put(costRecordEntryId, newresult);
	                    }
	                    DynamicObjectCollection newresultentrys = newresult.getDynamicObjectCollection("subresultentity");
	                    DynamicObject newresultentry = newresultentrys.addNew();
	                    newresultentry.set("sharedetailamount", sharedetailAmount);
	                    newresultentry.set("sharedetailamt", sharedetailAmt);
	                    newresultentry.set("sharedetailtaxamount", sharedetailTaxAmount);
	                    newresultentry.set("sharedetailtaxamt", sharedetailTaxAmt);
	                    newresultentry.set("sharedetailexitem", resultentry.get("sharedetailexitem"));
	                    newresultentry.set("exitemseq", resultentry.get("exitemseq"));
	                    newresultentry.set("sharedetailatype", resultentry.get("sharedetailatype"));
	                    newresultentry.set("sharedetailasstact", resultentry.get("sharedetailasstact"));
	                }

	                // When the cost account uses tax-inclusive amounts, the tax amounts are
	                // carried on; otherwise the net amounts are. For example, a share of 100 with
	                // tax 113 carries 113 under the tax policy.
	                String accountType = costrecordentry.getString("accounttype");
	                BigDecimal sharedetailAmountOrTax = BigDecimal.ZERO;
	                BigDecimal sharedetailAmtOrTax = BigDecimal.ZERO;
	                if(supportTaxAmt) {
	                	sharedetailAmountOrTax = sharedetailTaxAmount;
	                	sharedetailAmtOrTax = sharedetailTaxAmt;
	                }else {
	                	sharedetailAmountOrTax = sharedetailAmount;
	                	sharedetailAmtOrTax = sharedetailAmt;
	                }

	                // Becomes true only after a write-back. It is passed to the bill builders so
	                // that written-back pairs are not recorded in costRecordEntryIdSet.
	                boolean needWriteBack = false;
	                // Standard-cost entries never take the write-back or adjustment path. They get
	                // only a fee difference bill, and then the loop moves on to the next
	                // sub-result.
	                if(AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
	                	createStdCostDiffBill(bill,apBookDate, stdCostDiffBillList,stdCostDiffBillParamsList,costRecordEntryIdSet,costrecord,calbycostelement,result, costTypeId,costrecordentry, expenseId, costRecordEntryId,
	                			sharedetailAmtOrTax,CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue(),needWriteBack);
	                	continue;
	                }

	                // Write-back needs the same-period parameter check and then the record
	                // conditions. Failing either one produces an actual-cost adjustment bill
	                // instead.
	                boolean iswriteBack = getIsWriteBack(costrecord, apBookDate);
		            if(iswriteBack) {
		            	iswriteBack = isSatisfyCondition(costrecord,costrecordentry,datecache,expenseId);
		            }
		            if(iswriteBack) {
		            	needWriteBack = true;
		                writeBackCostRecord(bill, costrecord, costrecordentry, resultentry, sharedetailAmountOrTax, sharedetailAmtOrTax);
		            } else {
		            	//生成成本调整单
		            	createCostAdjustBill(bill, apBookDate, costAdjustList,paramsList,costRecordEntryIdSet,costrecord,calbycostelement,result, costTypeId,costrecordentry, expenseId, costRecordEntryId,
	                			sharedetailAmtOrTax,CostAdjustBillDiffTypeEnum.ACT_COST.getValue(),needWriteBack);
		            }

	                // A cost account with standard cost enabled also gets a fee difference
	                // adjustment bill, whether or not the amount was written back.
	                if(enablestandardcost) {
	                	createCostAdjustBill(bill, apBookDate, costAdjustList,paramsList,costRecordEntryIdSet,costrecord,calbycostelement,result, costTypeId,costrecordentry, expenseId, costRecordEntryId,
	                			sharedetailAmtOrTax,CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue(),needWriteBack);
	                }

	            }
	            //清空newResultMap，防止重复保存
	            newResultMap.clear();
	        }
    	}

        // Records are saved first, with their new estimate sub-rows and updated costs, before the
        // adjustment bills are audited.
        SaveServiceHelper.save(costrecordarr);
        // 保存成本调整单并提交
        if(costAdjustList.size() > 0){
        	DynamicObject[] costAdjustArr = costAdjustList.toArray(new DynamicObject[costAdjustList.size()]);
        	// Saving returns the persisted bills, whose primary keys are collected next.
        	costAdjustArr = (DynamicObject[]) SaveServiceHelper.save(costAdjustArr);
        	Set<Long> costAdjustIds = new HashSet<>(costAdjustArr.length);
		    for (DynamicObject costAdjust : costAdjustArr) {
		        costAdjustIds.add((Long) costAdjust.getPkValue());
		    }
		    // 要重新获取一下
		    costAdjustArr = BusinessDataServiceHelper.load(costAdjustIds.toArray(),
		            EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
		    // The audit receives a rights flag and the serialized detail parameters. Each
		    // parameter is tied to an adjustment entry by its pre-generated id.
		    OperateOption option = OperateOption.create();
		    option.setVariableValue("ishasright", "true");
		    option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(paramsList));
		    // A failed audit throws through dealOPResult, which rolls back this whole transaction.
		    OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", costAdjustArr, option);
		    dealOPResult(result);
		    // Post-processing for the audited adjustment bills, identified by their ids.
		    PrevCostAdjustProcessHelper prevCostAdjustProcessHelper = new PrevCostAdjustProcessHelper();
            prevCostAdjustProcessHelper.dealOutAdjustSet(costAdjustIds);
        }

        // 保存标准差异单并提交
        if(stdCostDiffBillList.size() > 0){
        	DynamicObject[] stdCostDiffBillArr = stdCostDiffBillList.toArray(new DynamicObject[0]);
        	stdCostDiffBillArr = (DynamicObject[]) SaveServiceHelper.save(stdCostDiffBillArr);
        	Set<Long> stdCostDiffBillIds = new HashSet<>(stdCostDiffBillArr.length);
		    for (DynamicObject stdCostDiffBill : stdCostDiffBillArr) {
		        stdCostDiffBillIds.add((Long) stdCostDiffBill.getPkValue());
		    }
		    // 要重新获取一下
		    stdCostDiffBillArr = BusinessDataServiceHelper.load(stdCostDiffBillIds.toArray(),
		            EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"));
		    OperateOption option = OperateOption.create();
		    option.setVariableValue("ishasright", "true");
		    option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(stdCostDiffBillParamsList));
		    OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", stdCostDiffBillArr, option);
		    dealOPResult(result);
        }

        // updateCostRecordDetail uses these pairs to find, per entry, the expense items that did
        // not go through write-back.
        return costRecordEntryIdSet;
    }

	/**
	 * 生成成本调整单
	 * @param bill 确认暂估单
	 * @param costAdjustList 要生成的成本调整单
	 * @param costRecordEntryIdSet 成本记录分录ID跟费用项目ID,成本记录的颗粒度最细，所以比较准确
	 * @param costrecord
	 * @param result 核算结果
	 * @param costTypeId 成本类型ID
	 * @param costrecordentry 成本记录分录
	 * @param expenseId 费用项目
	 * @param costRecordEntryId 成本记录分录ID
	 * @param sharedetailamt  分摊到该费用该记录分录上的本位币金额
	 */
	private void createCostAdjustBill(DynamicObject bill, Date apBookDate,List<DynamicObject> costAdjustList,List<CostAdjustDetailParams> paramsList,
			List<Long[]> costRecordEntryIdSet, DynamicObject costrecord, boolean calbycostelement,DynamicObject result,
			Long costTypeId, DynamicObject costrecordentry, Long expenseId,Object costRecordEntryId,BigDecimal sharedetailamt,
			String diffType,boolean needWriteBack) {

		// The pair is recorded only when the amount was not already written back into the cost
		// record.
		if(!needWriteBack) {
			costRecordEntryIdSet.add(new Long[] {(Long) costRecordEntryId, expenseId});
		}

		// Builds one adjustment bill with one entry for a single entry and expense share. It is
		// only added to costAdjustList; saving and auditing happen in analyseResults.
		DynamicObject costAdjust = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");

		//业务日期取当前期间开始日期、成本记录日期和应付单记账日期中的最大值
		Long costAccountId = costrecord.getDynamicObject("costaccount").getLong("id");
        // A cost account with no current period has not finished initialization, so confirmation
        // is refused.
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod == null) {
			String content = String.format(ResManager.loadKDString("确认暂估失败：成本账簿【%1$s】尚未结束初始化",
					"CostEstimateBillSavePlugin_20", "fi-cal-opplugin", new Object[] {}),
					costrecord.getDynamicObject("costaccount").getString("name"));
			throw new KDBizException(content);
        }
        Date currentPeriodDate = currentPeriod.getDate("begindate");
		Date bizDate = costrecord.getDate("bizdate");
		// All three dates must be non-null, because Collections.max compares them naturally. For
		// example, if the period begins on day 1, the record falls in an earlier period and the
		// payable is booked on day 15, the bill is dated day 15.
		Date maxDate = Collections.max(Arrays.asList(currentPeriodDate,bizDate,apBookDate));
		// The period is looked up from the chosen business date, not the book date.
		DynamicObject bizPeriod = PeriodHelper.getPeriodByDate(maxDate,costAccountId);
		costAdjust.set("bizdate", maxDate);
		Date bookDate = costrecord.getDate("bookdate");
		// The book date uses the same maximum rule, with the record's own book date in place of
		// its business date.
		Date maxBookDate = Collections.max(Arrays.asList(currentPeriodDate,bookDate,apBookDate));
		costAdjust.set("bookdate",maxBookDate);
		costAdjust.set("period", bizPeriod.getLong("id"));

		String calbilltype = costrecord.getString("calbilltype");
		String csType = "";
		// IN maps to biztype A with supplier partners, and OUT maps to B with customer partners.
		// Any other value passes through unchanged, with an empty partner type.
		if ("IN".equals(calbilltype)) {
			calbilltype = "A";
			csType = "bd_supplier";
		} else if ("OUT".equals(calbilltype)) {
			calbilltype = "B";
			csType = "bd_customer";
		}
		//往来单位取费用暂估单第一行费用分录的往来单位
		costAdjust.set("custsupplier", bill.getDynamicObjectCollection("expenseentity").get(0).get("asstact"));
		costAdjust.set("biztype", calbilltype);
		costAdjust.set("cstype", csType);
		costAdjust.set("billtype", costrecord.get("billtype"));
		costAdjust.set("difftype", diffType);
		costAdjust.set("createtype", CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue());
		costAdjust.set("currency", costrecord.get("localcurrency"));
		costAdjust.set("costaccount", costrecord.get("costaccount"));
		costAdjust.set("calorg", costrecord.get("calorg"));
		// Created with status B; the audit run afterwards by analyseResults moves it on.
		costAdjust.set("billstatus", "B");

		costAdjust.set("createtime", new Date());
		costAdjust.set("creator", RequestContext.get().getUserId());
		costAdjust.set("modifytime", new Date());
		costAdjust.set("modifier",RequestContext.get().getUserId());
		costAdjust.set("adminorg", costrecord.get("adminorg"));

		DynamicObject costAdjustEntry = costAdjust.getDynamicObjectCollection("entryentity").addNew();

		Long materialId = costrecordentry.getDynamicObject("material").getLong("id");
		// The entry id is generated before saving, so that the detail parameter below can refer to
		// this entry before it exists in the database.
		long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
		costAdjustEntry.set("id", costAdjustEntryId);
		costAdjustEntry.set("material", materialId);
		costAdjustEntry.set("storageorgunit", costrecord.get("storageorgunit"));
		costAdjustEntry.set("lot", costrecordentry.get("lot"));
		costAdjustEntry.set("adjustamt", sharedetailamt);
		costAdjustEntry.set("warehouse", costrecordentry.get("warehouse"));
		costAdjustEntry.set("ownertype", costrecordentry.get("ownertype"));
		costAdjustEntry.set("owner", costrecordentry.get("owner"));
		costAdjustEntry.set("ecostcenter", costrecordentry.get("ecostcenter"));
		costAdjustEntry.set("assist", costrecordentry.get("assist"));
		costAdjustEntry.set("project", costrecordentry.get("project"));

		costAdjustEntry.set("invbizdate", costrecord.get("bookdate"));
		costAdjustEntry.set("invtype", costrecordentry.get("invtype"));
		costAdjustEntry.set("invstatus", costrecordentry.get("invstatus"));
		costAdjustEntry.set("baseunit", costrecordentry.get("baseunit"));
		costAdjustEntry.set("location", costrecordentry.get("location"));
		costAdjustEntry.set("feeprojectid", expenseId);
		// The inv* fields tie the adjustment entry back to the cost record and entry it adjusts.
		costAdjustEntry.set("invbillid", costrecord.get("id"));
		costAdjustEntry.set("invbilltype", costrecord.getDynamicObject("billtype"));
		costAdjustEntry.set("invbillentryid", costrecordentry.get("id"));
		costAdjustEntry.set("invbizentityobject", "cal_costrecord");
		costAdjustEntry.set("invbillnum", costrecord.get("billno"));

		costAdjustEntry.set("inventryseq", costrecordentry.getInt("seq"));

		// The src* fields point at the estimate bill and at the matched result row, even when a
		// separate result row was added for this entry.
		costAdjustEntry.set("srcbillid", bill.get("id"));
		costAdjustEntry.set("srcbillentryid", result.getLong("id"));
		costAdjustEntry.set("srcbizentityobject", "cal_costestimatebill");
		costAdjustEntry.set("srcbilltype", 986033862553422848L);
		costAdjustEntry.set("srcentryseq", result.get("seq"));
		costAdjustEntry.set("srcbillnum", bill.get("billno"));
		costAdjustEntry.set("accounttype", costrecordentry.get("accounttype"));
		costAdjustEntry.set("caldimension", costrecordentry.get("caldimension"));
		costAdjustEntry.set("calrange", costrecordentry.get("calrange"));
		costAdjustEntry.set("mversion", costrecordentry.get("mversion"));
		costAdjustEntry.set("tracknumber", costrecordentry.get("tracknumber"));
		costAdjustEntry.set("configuredcode", costrecordentry.get("configuredcode"));
		costAdjustEntry.set("noupdatecalfields", costrecordentry.get("noupdatecalfields"));
		costAdjustEntry.set("stocktype", costrecordentry.get("stocktype"));

		// The sub-element depends on cost type, material, the by-element policy and the expense
		// item. Its parent element goes into the detail parameter.
		Long subElement = this.helper.getSubElement(costTypeId, materialId, calbycostelement,expenseId);
		DynamicObject element = helper.getElementBySubId(subElement);

		// Carries the amount and cost element for this entry to the audit operation, through the
		// serialized option.
		CostAdjustDetailParams param = new CostAdjustDetailParams();
		param.setAdjustAmt(sharedetailamt);
		param.setEntryid(costAdjustEntryId);
		param.setCostElementId(element.getLong("id"));
		param.setCostSubElementId(subElement);
		paramsList.add(param);

		// The bill number is generated for the bill's costing organization.
		String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjust, costrecord.getDynamicObject("calorg").getPkValue().toString());
		costAdjust.set("billno", number);
		costAdjustList.add(costAdjust);
	}

	/**
	 * 生成标准差异单
	 * @param bill 确认暂估单
	 * @param costAdjustList 要生成的标准差异单
	 * @param costRecordEntryIdSet 成本记录分录ID跟费用项目ID,成本记录的颗粒度最细，所以比较准确
	 * @param costrecord
	 * @param result 核算结果
	 * @param costTypeId 成本类型ID
	 * @param costrecordentry 成本记录分录
	 * @param expenseId 费用项目
	 * @param costRecordEntryId 成本记录分录ID
	 * @param sharedetailamt  分摊到该费用该记录分录上的本位币金额
	 */
	private void createStdCostDiffBill(DynamicObject bill,Date apBookDate,List<DynamicObject> costAdjustList,List<CostAdjustDetailParams> paramsList,
			List<Long[]> costRecordEntryIdSet, DynamicObject costrecord, boolean calbycostelement,DynamicObject result,
			Long costTypeId, DynamicObject costrecordentry, Long expenseId,Object costRecordEntryId,BigDecimal sharedetailamt,
			String diffType,boolean needWriteBack) {

		// Same pair rule as in createCostAdjustBill: recorded only when the amount was not written
		// back.
		if(!needWriteBack) {
			costRecordEntryIdSet.add(new Long[] {(Long) costRecordEntryId, expenseId});
		}

		// Builds a standard cost difference bill for a single entry and expense share, with the
		// same header, date and source fields as the adjustment bill.
		DynamicObject costAdjust = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");

		//业务日期取当前期间开始日期、成本记录日期和应付单记账日期中的最大值
		Long costAccountId = costrecord.getDynamicObject("costaccount").getLong("id");
        // Same initialization check as for adjustment bills.
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod == null) {
			String content = String.format(ResManager.loadKDString("确认暂估失败：成本账簿【%1$s】尚未结束初始化",
					"CostEstimateBillSavePlugin_20", "fi-cal-opplugin", new Object[] {}),
					costrecord.getDynamicObject("costaccount").getString("name"));
			throw new KDBizException(content);
        }
        Date currentPeriodDate = currentPeriod.getDate("begindate");
		Date bizDate = costrecord.getDate("bizdate");
		// Business and book dates use the same maximum of period start, record date and payable
		// book date.
		Date maxDate = Collections.max(Arrays.asList(currentPeriodDate,bizDate,apBookDate));
		DynamicObject bizPeriod = PeriodHelper.getPeriodByDate(maxDate,costAccountId);
		costAdjust.set("bizdate", maxDate);
		Date bookDate = costrecord.getDate("bookdate");
		Date maxBookDate = Collections.max(Arrays.asList(currentPeriodDate,bookDate,apBookDate));
		costAdjust.set("bookdate",maxBookDate);
		costAdjust.set("period", bizPeriod.getLong("id"));

		String calbilltype = costrecord.getString("calbilltype");
		String csType = "";
		if ("IN".equals(calbilltype)) {
			calbilltype = "A";
			csType = "bd_supplier";
		} else if ("OUT".equals(calbilltype)) {
			calbilltype = "B";
			csType = "bd_customer";
		}
		//往来单位取费用暂估单第一行费用分录的往来单位
		costAdjust.set("custsupplier", bill.getDynamicObjectCollection("expenseentity").get(0).get("asstact"));
		costAdjust.set("biztype", calbilltype);
		costAdjust.set("cstype", csType);
		costAdjust.set("billtype", costrecord.get("billtype"));

		costAdjust.set("createtype", CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue());
		costAdjust.set("currency", costrecord.get("localcurrency"));
		costAdjust.set("costaccount", costrecord.get("costaccount"));
		costAdjust.set("calorg", costrecord.get("calorg"));
		costAdjust.set("billstatus", "B");

		costAdjust.set("createtime", new Date());
		costAdjust.set("creator", RequestContext.get().getUserId());
		costAdjust.set("modifytime", new Date());
		costAdjust.set("modifier",RequestContext.get().getUserId());
		costAdjust.set("adminorg", costrecord.get("adminorg"));

		DynamicObject costAdjustEntry = costAdjust.getDynamicObjectCollection("entryentity").addNew();

		Long materialId = costrecordentry.getDynamicObject("material").getLong("id");
		// Ids come from the adjustment entry table's id sequence, and are generated before saving
		// so that the parameter can refer to them.
		long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
		costAdjustEntry.set("id", costAdjustEntryId);
		costAdjustEntry.set("material", materialId);
		costAdjustEntry.set("storageorgunit", costrecord.get("storageorgunit"));
		costAdjustEntry.set("lot", costrecordentry.get("lot"));
		costAdjustEntry.set("adjustamt", sharedetailamt);
		// The difference column receives the same amount as adjustamt.
		costAdjustEntry.set("diff_k", sharedetailamt);
		costAdjustEntry.set("warehouse", costrecordentry.get("warehouse"));
		costAdjustEntry.set("ownertype", costrecordentry.get("ownertype"));
		costAdjustEntry.set("owner", costrecordentry.get("owner"));
		costAdjustEntry.set("ecostcenter", costrecordentry.get("ecostcenter"));
		costAdjustEntry.set("assist", costrecordentry.get("assist"));
		costAdjustEntry.set("project", costrecordentry.get("project"));

		costAdjustEntry.set("invbizdate", costrecord.get("bookdate"));
		costAdjustEntry.set("invtype", costrecordentry.get("invtype"));
		costAdjustEntry.set("invstatus", costrecordentry.get("invstatus"));
		costAdjustEntry.set("baseunit", costrecordentry.get("baseunit"));
		costAdjustEntry.set("location", costrecordentry.get("location"));
		costAdjustEntry.set("feeprojectid", expenseId);
		costAdjustEntry.set("invbillid", costrecord.get("id"));
		costAdjustEntry.set("invbilltype", costrecord.getDynamicObject("billtype"));
		costAdjustEntry.set("invbillentryid", costrecordentry.get("id"));
		costAdjustEntry.set("invbizentityobject", "cal_costrecord");
		costAdjustEntry.set("invbillnum", costrecord.get("billno"));

		costAdjustEntry.set("inventryseq", costrecordentry.getInt("seq"));

		costAdjustEntry.set("srcbillid", bill.get("id"));
		costAdjustEntry.set("srcbillentryid", result.getLong("id"));
		costAdjustEntry.set("srcbizentityobject", "cal_costestimatebill");
		costAdjustEntry.set("srcbilltype", 986033862553422848L);
		costAdjustEntry.set("srcentryseq", result.get("seq"));
		costAdjustEntry.set("srcbillnum", bill.get("billno"));
		costAdjustEntry.set("accounttype", costrecordentry.get("accounttype"));
		costAdjustEntry.set("caldimension", costrecordentry.get("caldimension"));
		costAdjustEntry.set("calrange", costrecordentry.get("calrange"));
		costAdjustEntry.set("mversion", costrecordentry.get("mversion"));
		costAdjustEntry.set("tracknumber", costrecordentry.get("tracknumber"));
		costAdjustEntry.set("configuredcode", costrecordentry.get("configuredcode"));
		costAdjustEntry.set("noupdatecalfields", costrecordentry.get("noupdatecalfields"));

		// Element lookup is the same as for adjustment bills.
		Long subElement = this.helper.getSubElement(costTypeId, materialId, calbycostelement,expenseId);
		DynamicObject element = helper.getElementBySubId(subElement);

		CostAdjustDetailParams param = new CostAdjustDetailParams();
		param.setAdjustAmt(sharedetailamt);
		// The parameter carries the amount both as the adjustment and as the difference value.
		param.setDdiff_k(sharedetailamt);
		param.setEntryid(costAdjustEntryId);
		param.setCostElementId(element.getLong("id"));
		param.setCostSubElementId(subElement);
		paramsList.add(param);

		// Numbered for the costing organization, under the difference bill entity.
		String number = BillNoHelper.getBillNo("cal_stdcostdiffbill", costAdjust, costrecord.getDynamicObject("calorg").getPkValue().toString());
		costAdjust.set("billno", number);
		costAdjustList.add(costAdjust);
	}

	/**
	 *  回写成本记录
	 * @param bill 确认暂估单
	 * @param costrecord
	 * @param costrecordentry 成本记录分录
	 * @param resultentry 核算结果分录
	 * @param sharedetailamount 分摊金额
	 * @param sharedetailamt 含税或不含税的本位币金额
	 */
	private void writeBackCostRecord(DynamicObject bill, DynamicObject costrecord,
			DynamicObject costrecordentry, DynamicObject resultentry,
			BigDecimal sharedetailamount, BigDecimal sharedetailamt) {
		// Records this estimate's share as a new estimate sub-row on the cost record entry. The
		// amounts are the tax or net figures chosen by the caller.
		DynamicObjectCollection costrecordestsubentitys = costrecordentry.getDynamicObjectCollection("subentryentityest");
		DynamicObject costrecordestsubentity = costrecordestsubentitys.addNew();
		costrecordestsubentity.set("estimatebillid", bill.getLong("id"));
		costrecordestsubentity.set("sharedetailamount", sharedetailamount);
		costrecordestsubentity.set("sharedetailamt", sharedetailamt);
		costrecordestsubentity.set("sharedetailexitem", resultentry.get("sharedetailexitem"));
		costrecordestsubentity.set("exitemseq", resultentry.get("exitemseq"));
		costrecordestsubentity.set("sharedetailatype", resultentry.get("sharedetailatype"));
		costrecordestsubentity.set("sharedetailasstact", resultentry.get("sharedetailasstact"));

		// Adds the converted share to the entry's fee. The amount is applied again each time this
		// method runs for the same entry.
		costrecordentry.set("fee", costrecordentry.getBigDecimal("fee").add(sharedetailamt));
		//修正单位费用
		BigDecimal baseqty = costrecordentry.getBigDecimal("baseqty");
		// A zero baseqty throws ArithmeticException. For example, a fee of 100 plus a share of 20
		// over a baseqty of 3 gives a unit fee of 40.0000000000, at 10 decimal places rounded half
		// up.
		BigDecimal unitEntryFee = costrecordentry.getBigDecimal("fee").divide(baseqty, 10, RoundingMode.HALF_UP);
		costrecordentry.set("unitfee", unitEntryFee);

		//修正实际成本
		BigDecimal actualCost = costrecordentry.getBigDecimal("materialcost")
				.add(costrecordentry.getBigDecimal("fee"))
				.add(costrecordentry.getBigDecimal("processcost"))
				.add(costrecordentry.getBigDecimal("manufacturecost"))
				.add(costrecordentry.getBigDecimal("resource"));
		BigDecimal unitActualCost = actualCost.divide(baseqty, 10, RoundingMode.HALF_UP);
		costrecordentry.set("actualcost", actualCost);
		costrecordentry.set("unitactualcost", unitActualCost);

		// A negative unit actual cost aborts the confirmation, naming the cost record's bill
		// number.
		if(unitActualCost.compareTo(BigDecimal.ZERO)<0) {
			String content = String.format(ResManager.loadKDString("确认暂估失败：成本记录【%1$s】单位实际成本不能为负数",
					"CostEstimateBillSavePlugin_21", "fi-cal-opplugin", new Object[] {}),
					costrecord.getString("billno"));
			throw new KDBizException(content);
		}

	}

	//校验费用分摊金额及含税金额是否正确
	private static class CostEsBillAmtValidator extends AbstractValidator{

		/**
		 * Checks every data entity, not only the first. A bill can collect one message per failing
		 * expense row and kind of amount.
		 */
		@Override
		public void validate() {
			ExtendedDataEntity[] datas = this.getDataEntities();
			for(ExtendedDataEntity data:datas) {
				DynamicObject bill = data.getDataEntity();
				DynamicObjectCollection expenseentrys = bill.getDynamicObjectCollection("expenseentity");
				DynamicObjectCollection resultentrys = bill.getDynamicObjectCollection("resultentity");
				// With no result rows, the per-row sum checks are skipped for this bill.
				if(resultentrys.isEmpty()) {
					addFatalErrorMessage(data, ResManager.loadKDString("请先点击暂估按钮生成暂估结果后再确认暂估", "CostEstimateBillSavePlugin_9", "fi-cal-opplugin", new Object[]{}));
					continue;
				}

				// Each expense row's seq names a dynamic column on the result rows; for seq 2,
				// these are preshareamount2 and presharetaxamount2.
				for(DynamicObject expense:expenseentrys) {
					int seq = expense.getInt("seq");
					BigDecimal expenseamt = expense.getBigDecimal("estimateamount");
					BigDecimal expensetaxamt = expense.getBigDecimal("estimatetaxamount");
					if(!isAmtRight(resultentrys,seq,expenseamt)) {
						String msg = String.format(ResManager.loadKDString("第%1$s行的费用分摊金额不等于分摊后金额之和，请重新调整分摊后金额", "CostEstimateBillSavePlugin_25", "fi-cal-opplugin", new Object[]{}), seq);
						addFatalErrorMessage(data, msg);
					}
					if(!isTaxAmtRight(resultentrys,seq,expensetaxamt)) {
						String msg = String.format(ResManager.loadKDString("第%1$s行的费用分摊含税金额不等于分摊后含税金额之和，请重新调整分摊后含税金额", "CostEstimateBillSavePlugin_26", "fi-cal-opplugin", new Object[]{}), seq);
						addFatalErrorMessage(data, msg);
					}

				}
			}
		}

		/**
		 * Sums column preshareamount<seq> over all result rows. compareTo ignores scale, so 100.00
		 * equals 100; results of 40 and 60 match an expense amount of 100.
		 */
		private boolean isAmtRight(DynamicObjectCollection resultentrys, int seq, BigDecimal expenseamt) {
			BigDecimal resultamt = BigDecimal.ZERO;
			for(DynamicObject result:resultentrys) {
				resultamt = resultamt.add(result.getBigDecimal("preshareamount"+seq));
			}
			return expenseamt.compareTo(resultamt) == 0;
		}

		/**
		 * Same as isAmtRight, but sums the tax columns presharetaxamount<seq>.
		 */
		private boolean isTaxAmtRight(DynamicObjectCollection resultentrys, int seq, BigDecimal expenseamt) {
			BigDecimal resultamt = BigDecimal.ZERO;
			for(DynamicObject result:resultentrys) {
				resultamt = resultamt.add(result.getBigDecimal("presharetaxamount"+seq));
			}
			return expenseamt.compareTo(resultamt) == 0;
		}

	}

	/**
	 * 判断是否满足回写条件<br>
	 *     <b>满足回写条件</b><br>
	 *     1.非期初单据且未生成凭证<br>
	 *     2.业务日期不早于核算组织当前期间的最大日期<br>
	 *     3.计价方式不是移动平均法或FIN_FOUT，且不是首次暂估<br>
	 *
	 * @param costRecord 成本记录
	 * @param costRecordEntry 成本记录体
	 * @param datecache 核算组织当前期间最大日期缓存
	 * @param expenseId 费用项目ID
	 * @return true 回写成本记录
	 */
	private boolean isSatisfyCondition(DynamicObject costRecord, DynamicObject costRecordEntry,
									   Map<Long, Date> datecache, Long expenseId) {
		// Opening-balance records are never written back.
		if(costRecord.getBoolean("isinitbill")) {
			return false;
		}
		// Records that already have a voucher are never written back.
		if(costRecord.getBoolean("isvoucher")) {
			return false;
		}
		Long calorgid = (Long)costRecord.getDynamicObject("calorg").getPkValue();
		// The maximum date is queried once per costing organization and then read from the cache.
		Date maxdate = datecache.computeIfAbsent(calorgid, k -> AccountingSysHelper.getCurrentPeriodMaxDateByOrg(k));
		Date bizdate = costRecord.getDate("bizdate");
		// A missing maximum date, or a business date earlier than it, means no write-back; the
		// amount then goes to an adjustment bill.
		if(maxdate != null && maxdate.compareTo(bizdate) <= 0) {
			//以下计价方式及首次暂估的分录不回写，改为生成调整单
			if(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(costRecordEntry.getString("accounttype"))) {
				return false;
			}
			// FIN_FOUT entries are adjusted through a bill as well.
			if(AccountTypeEnum.FIN_FOUT.getValue().equals(costRecordEntry.getString("accounttype"))) {
				return false;
			}
			// The first estimate of this expense item on this entry is also routed to an
			// adjustment bill.
			if(FeeShareHelper.isFirstCostEst(costRecordEntry.getLong("id"),expenseId)) {
				return false;
			}
			// Every exclusion has been passed, so the share is written back into the cost record.
			return true;
   		} else {
   			return false;
		}
	}

/**
	 * 判断是否执行回写
	 * 参数为同期间回写(默认)且成本记录与应付单记账日期同期间时回写
	 * @param record 成本记录
	 * @param apBookDate 应付单记账日期
	 */
	private boolean getIsWriteBack(DynamicObject record,Date apBookDate){

		// The parameter is read for the record's costing organization.
		Long calOrgId = record.getDynamicObject("calorg").getLong("id");
		boolean iswriteBack=false;

		// A missing parameter counts as "A", the same-period setting.
		String writeBackMessage = (String)ParamsHelper.getAppParam(calOrgId,"issameperiodwriteback");
		if(writeBackMessage==null) {
			writeBackMessage ="A";
		}

		// Only "A" allows write-back, and then only when the record falls in the same period as
		// the payable's book date. Any other value means no write-back.
		if("A".equals(writeBackMessage)) {
			iswriteBack = PeriodHelper.isSamePeriod(record, apBookDate);
		}

		return iswriteBack;
	}

}
