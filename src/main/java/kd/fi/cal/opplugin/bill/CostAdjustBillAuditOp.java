/*
 * Audits cost adjustment bills in two phases. Before the transaction commits, it normalizes header
 * and entry fields and derives the period, calculation range and account type. It copies dates,
 * business type and extension fields from source cost records, rejects bills whose valuation
 * method conflicts with the difference type, assigns queue types and fills missing cost element
 * details. After the transaction, it either hands entries to the real-time calculation pool or
 * runs move and FIFO calculation, then updates the balance tables. It can also write balance cost
 * adjust records and check quantity/amount sign consistency. The isNewBalance field picks the
 * balance model in every balance-touching step.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.FIFOCalculate;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CostAdjustBillAuditValidator;

/**
 * 成本调整单审核
 */
public class CostAdjustBillAuditOp extends AbstractOperationServicePlugIn {

	private final static Log logger = LogFactory.getLog(CostAdjustBillAuditOp.class);

	/**
	 * Header fields handed to CostTypeHelper.getCostTypeByBill in getParamsByMaterial to resolve
	 * each bill's cost type.
	 */
	private static String[] costtypeFields = new String[] { "auditdate", "costaccount", "calorg", "storageorgunit",
			"accounttype" };

	/**
	 * Evaluated once per plugin instance. It selects the old balance model (BalanceCalculator
	 * under a distributed lock) or the new one (BalanceOpInvoker) in updateBal, updateBalDel and
	 * the choice of insertBalanceCostAdjust overload.
	 */
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

	/**
	 * Declares every header and entry field that the later phases read or write, so the loaded
	 * bills carry them. A field read later but not listed here cannot be relied on to be present
	 * on the entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("costaccount.id");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("bizdate");
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("costaccount");
		e.getFieldKeys().add("calorg");
		e.getFieldKeys().add("difftype");
		e.getFieldKeys().add("createtype");
		e.getFieldKeys().add("storageorgunit");
		e.getFieldKeys().add("lastupdateuser");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("lastupdatetime");
		e.getFieldKeys().add("entryentity.lot");
		e.getFieldKeys().add("entryentity.adjustamt");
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
		e.getFieldKeys().add("entryentity.invbiztype");
		e.getFieldKeys().add("entryentity.transtype");
		e.getFieldKeys().add("entryentity.costdomainkey");
		e.getFieldKeys().add("entryentity.ecalstatus");
		e.getFieldKeys().add("entryentity.entrystatus");
		e.getFieldKeys().add("entryentity.tracknumber");
		e.getFieldKeys().add("entryentity.configuredcode");
		e.getFieldKeys().add("entryentity.productline");
		e.getFieldKeys().add("entryentity.noupdatecalfields");
		e.getFieldKeys().add("entryentity.stocktype");
		e.getFieldKeys().add("srcsys");
		e.getFieldKeys().add("calstatus");
		// Configured extension fields are requested as entry fields so that
		// handleInvDateAndExField can overwrite them with values from the source cost record
		// entries.
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		for (String entryField : exFieldSet) {
			e.getFieldKeys().add("entryentity." + entryField);
		}

	}

	/**
	 * Registers CostAdjustBillAuditValidator so its checks run before either transaction hook.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostAdjustBillAuditValidator());
	}

	/**
	 * The order matters. Period and calculation range come first, because checkNullCalRange and
	 * the account type helper depend on them. Account types must be set before the difference-type
	 * checks read accountType. Queue types and material categories are assigned before cost
	 * elements are generated. Any KDBizException thrown here aborts the whole audit batch.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] costAdjustBill = e.getDataEntities();
		CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
		// 获取并设置核算期间
		helper.handleBillPeriod(costAdjustBill);
		// Fills calrange on entries; entries left with a null or "0" calrange are reported by
		// checkNullCalRange below.
		helper.handleBillCalRange(costAdjustBill);

		// Normalizes dates and statuses and pulls source cost record fields before account types
		// are derived from the calculation range.
		handleInvDateAndExField(costAdjustBill);

		AccountType4CostAdjustHelper accountTypeHelper = new AccountType4CostAdjustHelper(costAdjustBill);
		accountTypeHelper.handleCalRangeAccountType();

		// Throws one exception listing every bill number and row that has no calculation range, so
		// no later step sees such entries.
		checkNullCalRange(costAdjustBill);
		Set<String> materialNames = new HashSet<>(16);
		Set<String> notStandardMaterialNames = new HashSet<>(16);
		Set<DynamicObject> needInsertSubentryInfos = new HashSet<>(16);
		for (DynamicObject dynamicObject : costAdjustBill) {
			String diffType = dynamicObject.getString("difftype");
			String createType = dynamicObject.getString("createtype");
			DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
			// Renumbers entry seq from 1 in collection order, e.g. three entries become 1, 2, 3.
			int seq = 1;
			for (DynamicObject entry : entrys) {
				entry.set("seq", seq);
				seq++;
			}
			// 检查子分录是否为空，为空则生成成本要素
			DynamicObjectCollection subentryentity = entrys.get(0).getDynamicObjectCollection("subentryentity");
			// Only the first entry's cost element details are inspected. If they are empty, the
			// whole bill is queued for cost element generation after the parameter list is built.
			if (subentryentity == null || subentryentity.size() <= 0) {
				needInsertSubentryInfos.add(dynamicObject);
			}
			// Difference type "B" bills adjust actual cost. Only those created by hand or as
			// end-balance bills are checked for standard-cost entries. Every other difference type
			// is checked for entries that are not standard cost.
			if ("B".equals(diffType)) {
				// 计价方法是标准成本法的物料，不允许生成调整实际成本的成本调整单
				if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType)
						|| CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType)) {
					DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
					for (DynamicObject entryInfo : entry) {
						String accountType = entryInfo.getString("accountType");
						if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
							// Material names are wrapped in brackets and collected in a set across
							// all bills, so each material is reported once however many entries
							// share it.
							materialNames.add("【" + entryInfo.getString("material.name") + "】");
						}
					}
				}
			} else {
				// 计价方法是非标准成本法的物料，不允许手工新增计价方法是非标准成本法的标准成本差异单
				DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
				for (DynamicObject entryInfo : entry) {
					String accountType = entryInfo.getString("accountType");
					String invBillNum = entryInfo.getString("invbillnum");
					// An entry with an inventory bill number is exempt; only entries without a
					// source bill are treated as manually added here.
					if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
							&& StringUtils.isEmpty(invBillNum)) {
						notStandardMaterialNames.add("【" + entryInfo.getString("material.name") + "】");
					}
				}
			}
		}
		// All violations from all bills are gathered first, so one exception reports every
		// offending material before any queue or cost element work happens.
		if (!materialNames.isEmpty()) {
			String errorMsg = String.format(
					ResManager.loadKDString("存在计价方法是标准成本法的物料%1$s，不允许生成调整实际成本的成本调整单", "CostAdjustBillAuditOp_2",
							"fi-cal-opplugin", new Object[0]),
					String.join(",", materialNames));
			throw new KDBizException(errorMsg);
		}
		if (!notStandardMaterialNames.isEmpty()) {
			String errorMsg = String.format(
					ResManager.loadKDString("存在计价方法是非标准成本法的物料%1$s，不允许手工新增计价方法是非标准成本法的标准成本差异单",
							"CostAdjustBillAuditOp_3", "fi-cal-opplugin", new Object[0]),
					String.join(",", notStandardMaterialNames));
			throw new KDBizException(errorMsg);
		}
		// 指派队列类型
		QueueTypeHelper.assingQueueType4CostAdjust(costAdjustBill, false, null);
		// Dates and source fields are derived again after the first queue assignment, and queue
		// types are then assigned once more on the operation's data entities.
		handleInvDateAndExField(costAdjustBill);
		QueueTypeHelper.assingQueueType4CostAdjust(e.getDataEntities(), false, null);
		// 明细参数优先取操作选项中传入的，否则按物料成本要素生成
		List<Object[]> paramList = new ArrayList<>();
		// Each parameter row is {adjustAmt, entryId, costSubElementId, costElementId}, in the
		// order of the four placeholders in updateCostElement. A present but empty
		// CostAdjustDetailParms option falls back to the material-based rows, just like an absent
		// one.
		if (getOption().containsVariable("CostAdjustDetailParms")) {
			String params = getOption().getVariableValue("CostAdjustDetailParms");
			if (StringUtils.isNotEmpty(params)) {
				List<CostAdjustDetailParams> costAdjustDetailParams = SerializationUtils.fromJsonStringToList(params,
						CostAdjustDetailParams.class);
				for (CostAdjustDetailParams param : costAdjustDetailParams) {
					paramList.add(new Object[] { param.getAdjustAmt(), param.getEntryid(), param.getCostSubElementId(),
							param.getCostElementId() });
				}
			} else {
				paramList = getParamsByMaterial(costAdjustBill);
			}
		} else {
			paramList = getParamsByMaterial(costAdjustBill);
		}
		MaterialCategoryHandle.handle4Bill(costAdjustBill);

		// 成本要素为空时生成成本要素并更新明细及分录金额
		if (!needInsertSubentryInfos.isEmpty()) {
			// Cost elements are generated only for bills flagged earlier; bills that already had
			// details are left untouched here.
			CostElementHelper.insertCostElements(needInsertSubentryInfos.toArray(new DynamicObject[0]));
			// 只更新新生成成本要素的单据的明细
			Set<Long> needInsertEntryIds = new HashSet<>(16);
			for (DynamicObject info : needInsertSubentryInfos) {
				for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
					needInsertEntryIds.add(entry.getLong("id"));
				}
			}
			// Keeps only rows whose entry id belongs to a flagged bill. For example, rows for
			// entries 11 (a bill with details) and 21 (a flagged bill) leave just the row for 21,
			// so existing detail amounts are not increased again.
			paramList.removeIf(params -> !needInsertEntryIds.contains(params[1]));
			// Detail amounts are increased first; the entry amounts are then recalculated from
			// those details, so this order must be kept.
			updateCostElement(paramList);
			updateBillEntryAdjustAmt(paramList);
		}

	}

	/**
	 * Works in two passes over the bills. The first pass normalizes each bill and stamps inventory
	 * dates on entries that do not come from cost records, collecting the cost record ids of those
	 * that do. The second pass copies the looked-up cost record values onto those entries. Bills
	 * created as CAL_OUT_BEFORE_PERIOD keep their entry dates, seq and source fields.
	 */
	private void handleInvDateAndExField(DynamicObject[] costAdjustBills) {
		Set<Long> costRecordEntryIds = new HashSet<>(16);
		Set<Long> costRecordIds = new HashSet<>(16);
		Set<Long> costAccountIds = new HashSet<>(16);
		// The current user is loaded once and used as the fallback last-update user for every bill
		// lacking one.
		DynamicObject userDyc = BusinessDataServiceHelper
				.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
		for (DynamicObject info : costAdjustBills) {
			// Business and book dates are truncated to the start of their day before being copied
			// into entries.
			info.set("bizdate", DateUtils.getDayStartTime(info.getDate("bizdate")));
			info.set("bookdate", DateUtils.getDayStartTime(info.getDate("bookdate")));
			info.set("calstatus", "A");
			String srcsys = info.getString("srcsys");
			if (StringUtils.isEmpty(srcsys)) {
				info.set("srcsys", "A");
			}
			if (null == info.get("lastupdateuser")) {
				info.set("lastupdateuser_id", userDyc.getPkValue());
				info.set("lastupdatetime", new Date());
			}
			// A non-empty auditor_id option other than "0" overrides both auditor and last-update
			// user, even when a last-update user was already set.
			if (getOption().containsVariable("auditor_id")) {
				String auditor_id = getOption().getVariableValue("auditor_id");
				if (!StringUtils.isEmpty(auditor_id) && !"0".equals(auditor_id)) {
					info.set("auditor_id", auditor_id);
					info.set("lastupdateuser_id", auditor_id);
				}
			}
			// A blank difference type defaults to "B", so such bills take the actual-cost path in
			// both transaction hooks.
			String difftype = info.getString("difftype");
			if (StringUtils.isEmpty(difftype)) {
				info.set("difftype", "B");
			}
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryinfo : entrys) {
				entryinfo.set("ecalstatus", "A");
				entryinfo.set("entrystatus", "C");
			}
			String createType = info.getString("createtype");
			if (CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
				continue;
			}
			// Collected cost account ids restrict the cost record query to the same accounts as
			// the bills.
			costAccountIds.add(info.getDynamicObject("costaccount").getLong("id"));
			// The bill's book date, not bizdate, becomes invbizdate for entries that have no cost
			// record source.
			Date bizDate = info.getDate("bookdate");
			Date auditDate = info.getDate("auditdate");
			int count = 1;
			for (DynamicObject entryinfo : entrys) {
				String invbizentityobject = entryinfo.getString("invbizentityobject");
				Long invbillentryid = entryinfo.getLong("invbillentryid");
				Long invbillid = entryinfo.getLong("invbillid");
				// Both cal_costrecord and cal_costrecord_subentity sources are resolved against
				// cal_costrecord_subentity by entry id in the second pass.
				if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null
						&& ("cal_costrecord".equals(invbizentityobject)
								|| "cal_costrecord_subentity".equals(invbizentityobject))) {
					costRecordEntryIds.add(invbillentryid);
					costRecordIds.add(invbillid);
				} else {
					entryinfo.set("invbizdate", bizDate);
					entryinfo.set("invauditdate", auditDate);
				}
				entryinfo.set("seq", count++);

			}
		}
		// No cost record sources means the query and the second pass are skipped entirely.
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
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
		MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
		// An extension field is copied only when both entity types define it at entry level. It is
		// aliased to its own name so row.get(field) and entryinfo.set(field, …) use one key.
		for (String exField : exFields) {
			IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
			IDataEntityProperty costrecordField = costRecordEntityType.findProperty(exField);
			if (costadjustField != null && costrecordField != null
					&& costadjustField.getParent() instanceof EntryType
					&& costrecordField.getParent() instanceof EntryType) {
				fields.add(exField);
				selectFields.append(",entry.");
				selectFields.append(exField);
				selectFields.append(" as ");
				selectFields.append(exField);
			}
		}

		// Rows must match on entry id, bill id and cost account together.
		QFilter q = new QFilter("entry.id", "in", costRecordEntryIds);
		q.and("id", "in", costRecordIds);
		q.and("costaccount", "in", costAccountIds);
		// Keys are "<entryId>-<field>", e.g. "1001-invbizdate" and "1001-transtype" for cost
		// record entry 1001.
		Map<String, Object> costRecordFieldMap = new HashMap<>(costRecordEntryIds.size());
		// 取来源核算成本记录的日期、业务类型及扩展字段
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"cal_costrecord_subentity", selectFields.toString(), q.toArray(), null)) {
			for (Row row : dataSet) {
				Long entryId = row.getLong("entry.id");
				// The cost record's book date is what ends up in the adjustment entry's
				// invbizdate.
				Date bizdate = row.getDate("bookdate");
				Date auditdate = row.getDate("auditdate");
				Object biztype = row.get("biztype");
				Object transtype = row.get("transtype");
				costRecordFieldMap.put(entryId + "-" + "invbizdate", bizdate);
				costRecordFieldMap.put(entryId + "-" + "invauditdate", auditdate);
				costRecordFieldMap.put(entryId + "-" + "invbiztype", biztype);
				costRecordFieldMap.put(entryId + "-" + "transtype", transtype);
				for (String field : fields) {
					costRecordFieldMap.put(entryId + "-" + field, row.get(field));
				}
			}
		}

		for (DynamicObject info : costAdjustBills) {
			String createType = info.getString("createtype");
			if (CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
				continue;
			}
			Date bizDate = info.getDate("bookdate");
			Date auditDate = info.getDate("auditdate");
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryinfo : entrys) {
				String invbizentityobject = entryinfo.getString("invbizentityobject");
				Long invbillentryid = entryinfo.getLong("invbillentryid");
				if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null
						&& ("cal_costrecord".equals(invbizentityobject)
								|| "cal_costrecord_subentity".equals(invbizentityobject))) {
					Object invBookDate = costRecordFieldMap.get(invbillentryid + "-" + "invbizdate");
					Object invAuditDate = costRecordFieldMap.get(invbillentryid + "-" + "invauditdate");
					// When the cost record row was not found, the dates fall back to the bill's
					// book and audit dates. invbiztype, transtype and extension fields then get
					// null because the map has no key for that entry.
					if (invBookDate == null) {
						invBookDate = bizDate;
						invAuditDate = auditDate;
					}
					entryinfo.set("invbizdate", invBookDate);
					entryinfo.set("invauditdate", invAuditDate);
					entryinfo.set("invbiztype", costRecordFieldMap.get(invbillentryid + "-" + "invbiztype"));
					entryinfo.set("transtype", costRecordFieldMap.get(invbillentryid + "-" + "transtype"));
					for (String field : fields) {
						entryinfo.set(field, costRecordFieldMap.get(invbillentryid + "-" + field));
					}
				}
			}
		}

	}

	/**
	 * Collects bill and entry ids by difference type and creation type. It then follows one of
	 * three branches: the ignoreop early return, the real-time pool path, or direct move/FIFO
	 * calculation. Afterwards it optionally records balance cost adjustments and reverses
	 * end-balance bills in pool mode. It throws when any end-balance bill left balances with
	 * opposite quantity and amount signs.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		BalanceCalculator calculator = new BalanceCalculator();
		ArrayList<Object> calBalanceEntryIds = new ArrayList<Object>(16);
		Set<Long> actCostBillIdSet = new HashSet<Long>(32);
		DynamicObject[] costAdjustBill = e.getDataEntities();
		Map<Long, Set<Long>> costAccountMap = new HashMap<>(16);
		Set<Long> allBillIds = new HashSet<Long>(16);
		Map<Long, Set<Long>> endAdjIdEntryIdsMap = new HashMap<Long, Set<Long>>(16);
		Map<Long, Map<String, String>> adjIdAndMaterialInfo = new HashMap<>(16);
		for (int i = 0; i < costAdjustBill.length; i++) {
			DynamicObject info = costAdjustBill[i];
			String diffType = info.getString("difftype");
			allBillIds.add(info.getLong("id"));
			String createType = info.getString("createtype");
			boolean isEndBalBill = CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType);
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				// For end-balance bills each entry id is kept per bill. The material name and
				// number are overwritten per entry, so the last entry's material is the one named
				// in the error message.
				if (isEndBalBill) {
					Set<Long> endBalAdjEntryIds = endAdjIdEntryIdsMap.computeIfAbsent(info.getLong("id"),
							k -> new HashSet<>(16));
					Map<String, String> materialInfo = adjIdAndMaterialInfo.computeIfAbsent(info.getLong("id"),
							k -> new HashMap<>());
					endBalAdjEntryIds.add((Long) entry.getPkValue());
					materialInfo.put("name", entry.getDynamicObject("material").getString("name"));
					materialInfo.put("number", entry.getDynamicObject("material").getString("number"));
				}
			}
			// Actual-cost bills also go to move calculation and are grouped by cost account. For
			// example, bills 1 and 2 on account 9 give {9: {1, 2}}, which becomes one
			// FIFOCalculate run.
			if ("B".equals(diffType)) {
				actCostBillIdSet.add(info.getLong("id"));
				for (DynamicObject entry : entrys) {
					calBalanceEntryIds.add(entry.getPkValue());
				}
				long costAccountId = info.getLong("costaccount.id");
				Set<Long> idSet = costAccountMap.get(costAccountId);
				if (idSet != null) {
					idSet.add(info.getLong("id"));
				} else {
					idSet = new HashSet<Long>(16);
					idSet.add(info.getLong("id"));
					costAccountMap.put(costAccountId, idSet);
				}
			} else {
				for (DynamicObject entry : entrys) {
					calBalanceEntryIds.add(entry.getPkValue());
				}
			}
		}
		// With ignoreop set, no calculation runs and no balance cost adjust records are written.
		// Only the new balance model is updated before returning.
		if (getOption().containsVariable("ignoreop")) {
			if (isNewBalance) {
				Object[] entryIds = calBalanceEntryIds.toArray();
				updateBal(calculator, allBillIds, entryIds);
			}
			return;
		}
		if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
			IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_costadjust_subentity",
					ActionEnum.AUDIT.getValue(), false);
			// 放入即时核算池
			handle.insertIntoPool();
			// Entries the pool did not accept still need a direct balance update, so they are
			// gathered with their bills below.
			Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
			Set<Long> billids = handle.getBillids();
			// 去除不在即时核算的调整单
			endAdjIdEntryIdsMap.keySet().retainAll(billids);

			Set<Long> notInPoolBillIds = new HashSet<>(16);
			Set<Long> notInPoolEntryIds = new HashSet<>(16);
			for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()) {
				notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
				notInPoolEntryIds.addAll(noInPoolBillIdEntryIdEnt.getValue());
			}
			// End-balance bills handled by the pool are added to the direct update set as well. In
			// the new balance model this update runs under a TX.requiresNew handle closed right
			// after it.
			notInPoolBillIds.addAll(endAdjIdEntryIdsMap.keySet());
			for (Set<Long> entryIds : endAdjIdEntryIdsMap.values()) {
				notInPoolEntryIds.addAll(entryIds);
			}
			Object[] entryIds = notInPoolEntryIds.toArray();
			if (isNewBalance && endAdjIdEntryIdsMap.size() > 0) {
				try (TXHandle handler = TX.requiresNew()) {
					updateBal(calculator, notInPoolBillIds, entryIds);
				}
			} else {
				updateBal(calculator, notInPoolBillIds, entryIds);
			}
		} else {
			// Without the real-time pool, calculation runs synchronously: move calculation for
			// actual-cost bills, then FIFO per cost account, then the balance update for every
			// entry.
			if (!actCostBillIdSet.isEmpty()) {
				handleMoveAdd(actCostBillIdSet);
			}
			for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
				long costAccountId = entry.getKey();
				FIFOCalculate fifoCal = new FIFOCalculate(entry.getValue().toArray(new Long[0]),
						"cal_costadjustbill", "1", costAccountId);
				fifoCal.calculate();
			}
			Object[] entryIds = calBalanceEntryIds.toArray();
			updateBal(calculator, allBillIds, entryIds);
		}

		Map<Long, Set<Long>> errorCostAdjEntryidMap = new HashMap<Long, Set<Long>>(16);
		// 生成余额表成本调整记录
		if (getOption().containsVariable("cal_balance_costadjust") && !isNewBalance) {
			// The old model reads balances through BalanceCalculator; the new model joins the
			// sp/tp tables. Both return bills whose balances ended with inconsistent signs.
			errorCostAdjEntryidMap = insertBalanceCostAdjust(costAdjustBill, calculator);
		}
		if (getOption().containsVariable("cal_balance_costadjust") && isNewBalance) {
			DynamicObject[] costAdjustBills = e.getDataEntities();
			errorCostAdjEntryidMap = insertBalanceCostAdjust(costAdjustBills);
		}

		// 回传数量金额方向不一致的调整单及分录
		getOption().setVariableValue("errorcostadjentryidmap",
				SerializationUtils.toJsonString(errorCostAdjEntryidMap));
		// 期末生成调整单反写余额表
		Set<Long> allEndAdjEntryIds = new HashSet<>(16);
		// In pool mode the reverse balance operation is applied to the end-balance bills kept
		// after retainAll, using their entry ids.
		for (Set<Long> endAdjEntryIds : endAdjIdEntryIdsMap.values()) {
			allEndAdjEntryIds.addAll(endAdjEntryIds);
		}
		if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
			// 更新余额表
			updateBalDel(calculator, endAdjIdEntryIdsMap.keySet(), allEndAdjEntryIds.toArray());
		}

		// Only end-balance bills contribute material text; others are skipped. The exception is
		// still thrown when the text ends up empty.
		if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
			logger.info("exception sum export audit fail{}", errorCostAdjEntryidMap);
			// 报错信息
			Set<Long> costAdjustIds = errorCostAdjEntryidMap.keySet();
			StringBuilder sb = new StringBuilder();
			for (Long costAdjustId : costAdjustIds) {
				Map<String, String> materialInfo = adjIdAndMaterialInfo.get(costAdjustId);
				if (materialInfo == null || materialInfo.isEmpty()) {
					// 非期末调整单
					continue;
				}

				String name = materialInfo.get("name") == null ? "" : materialInfo.get("name");
				String number = materialInfo.get("number") == null ? "" : materialInfo.get("number");
				sb.append(name).append(":").append(number).append(" ");
			}

			String exceptionInfo = String.format(
					ResManager.loadKDString(
							"出单失败：物料%1$s出单后造成余额表中存在数量和金额方向不一致的数据.", "ExceExportBillTask_7",
							"fi-cal-formplugin", new Object[0]),
					sb.toString());
			throw new KDBizException(exceptionInfo);
		}
	}

	/**
	 * In the old model, not_update_bal skips the update and the work runs under a reentrant lock
	 * keyed by account id. The lock is released by a commit listener when the surrounding
	 * transaction ends, so concurrent updates on the same account wait until commit or rollback.
	 * The new model works from bill ids alone; entryIds and calculator are unused there.
	 */
	private void updateBal(BalanceCalculator calculator, Set<Long> notInPoolBillIds, Object[] entryIds) {
		if (!isNewBalance) {
			if (getOption().containsVariable("not_update_bal")) {
				return;
			}
			// 按账套加锁后更新余额表
			String acctId = CacheKeyUtil.getAcctId();
			String lockKey = "fi-cal-billsynclock_updatebal" + acctId;
			DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
			try {
				dlock.lock();
				calculator.updateBalance4CostAdjust(entryIds);
				// 更新差异
				new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(entryIds);
			} finally {
				// 事务结束后释放锁
				CommitListener commitListener = new CommitListener() {
					@Override
					public void onEnded(boolean rollbacked) {
						// The lock is closed outside any transaction so the release does not join
						// the one that just ended.
						try (TXHandle txHandle = TX.notSupported()) {
							dlock.close();
						}
					}
				};
				TX.addCommitListener(commitListener);
			}
		} else {
			BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
			balanceOpInvoker.setEntity("cal_costadjust_subentity");
			balanceOpInvoker.invokeBalOp(notInPoolBillIds, null);
		}
	}

	// 更新余额表
	private void updateBalDel(BalanceCalculator calculator, Set<Long> billIds, Object[] entryIds) {
		// Mirror of updateBal for the reverse direction: old model by entry ids with the same
		// not_update_bal skip but no lock, new model by bill ids through invokeBalReverseOp.
		if (!isNewBalance) {
			if (getOption().containsVariable("not_update_bal")) {
				return;
			}
			calculator.updateBalance4CostAdjustDel(entryIds);
			// 更新差异
			new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(entryIds);
		} else {
			BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
			balanceOpInvoker.setEntity("cal_costadjust_subentity");
			balanceOpInvoker.invokeBalReverseOp(billIds, null);
		}
	}

	/**
	 * 更新调整单的分录金额（通过更新明细金额方式）
	 */
	private void updateBillEntryAdjustAmt(List<Object[]> paramList) {
		// params[1] must be a Long; duplicate entry ids collapse so each entry's amount is
		// recalculated once.
		Set<Long> entryIds = new HashSet<>(16);
		for (Object[] params : paramList) {
			entryIds.add((Long) params[1]);
		}
		if (!entryIds.isEmpty()) {
			CostElementHelper.calCostAdjustCost(entryIds.toArray(new Long[0]));
		}
	}

	/**
	 * 调用移动计算处理调整单
	 */
	private void handleMoveAdd(Set<Long> set) {
		// Move calculation is run over the actual-cost bill ids as one array.
		CalMoveInvoker invoker = new CalMoveInvoker();
		invoker.doCalAdjBill(set.toArray(new Long[0]), "cal_costadjustbill", "1");
	}

	private void updateCostElement(List<Object[]> paramList) {
		// Only adds to existing detail rows matched by entry, sub-element and element; a row with
		// no match changes nothing and no row is inserted.
		String updateSql = "update t_cal_costadjust_detail set fadjustamt = fadjustamt+? where fentryid = ? and fcostsubelementid = ? and fcostelementid = ?";
		DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
	}

	/**
	 * 特殊处理： 根据物料获取该物料的成本要素 填充明细
	 */
	private List<Object[]> getParamsByMaterial(DynamicObject[] infos) {
		// Builds one parameter row per entry. When the cost account enables cost elements, the
		// material's pair is looked up under "<costType>|<materialId>", e.g. "5|300". Otherwise,
		// or when that key is missing, the default material elements are used (index 0
		// sub-element, index 1 element). A bill with no resolved cost type uses 0.
		Map<String, Long[]> materialCostElementMap = CostElementHelper.getMaterialCostElement(infos);
		List<Object[]> paramList = new ArrayList<>(16);
		Map<Long, Long> bill2CosttypeMap = CostTypeHelper.getCostTypeByBill(infos, costtypeFields);
		Long[] costElementIds = CostElementHelper.getDefaultMaterialElements();
		for (DynamicObject info : infos) {
			long costType = bill2CosttypeMap.get(info.getLong("id")) == null ? 0
					: bill2CosttypeMap.get(info.getLong("id"));
			// 按成本账簿参数决定是否取物料的成本要素，否则取默认材料成本要素
			boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(info.getLong("costaccount_id"));
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				long materialId = entry.getLong("material_id");
				BigDecimal adjustAmt = entry.getBigDecimal("adjustamt");
				long entryId = entry.getLong("id");
				long materialCostSubElement = 0;
				long materialCostElement = 0;
				if (calByCostElement) {
					materialCostSubElement = materialCostElementMap.get(costType + "|" + materialId) == null
							? costElementIds[0]
							: materialCostElementMap.get(costType + "|" + materialId)[0];
					materialCostElement = materialCostElementMap.get(costType + "|" + materialId) == null
							? costElementIds[1]
							: materialCostElementMap.get(costType + "|" + materialId)[1];
				} else {
					materialCostSubElement = costElementIds[0];
					materialCostElement = costElementIds[1];
				}
				paramList.add(new Object[] { adjustAmt, entryId, materialCostSubElement, materialCostElement });
			}
		}
		return paramList;
	}

	/**
	 * 生成余额表成本调整记录，并返回余额数量金额方向不一致的调整单及分录
	 */
	private Map<Long, Set<Long>> insertBalanceCostAdjust(DynamicObject[] costAdjustBills,
			BalanceCalculator calculator) {
		// Old-model variant: each data set row becomes an unsaved cal_balance_costadjust record
		// with exportflag true. The rows also build a map balance → bill → entry ids used to trace
		// sign failures back to bills. Records are saved only after the duplicate check passes,
		// even when sign failures are found.
		Set<Long> calBalanceIds = new HashSet<>(16);

		Set<Long> set = new HashSet<Long>(32);
		for (int i = 0; i < costAdjustBills.length; i++) {
			set.add(costAdjustBills[i].getLong("id"));
		}

		Set<DynamicObject> billSet = new HashSet<DynamicObject>(16);
		Set<Long> balanceIds = new HashSet<Long>(16);
		boolean exportflag = true;
		Map<Long, Map<Long, Set<Long>>> balIdAndAdjustIdAndEntryId = new HashMap<>(16);

		// 调整单内部调整对期末余额表影响
		try (DataSet dataSet = calculator.getCostAdjustsBalance(set.toArray());) {
			for (Row row : dataSet) {
				final DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_balance_costadjust");
				Long balId = row.getLong("balanceid");
				info.set("balanceid", balId);
				balanceIds.add(balId);
				info.set("costadjustbillid", row.get("costadjustbillid"));
				info.set("costadjustbillno", row.get("costadjustbillno"));
				info.set("adjustamt", row.get("adjustamt"));
				info.set("exportflag", exportflag);
				billSet.add(info);
				calBalanceIds.add(balId);
				// 期末余额表 的 期末调整单集合
				Long costAdjustId = row.getLong("costadjustbillid");
				Long costAdjustEntryId = row.getLong("entryid");
				// Nested map example: rows (bal 7, bill 3, entry 31) and (bal 7, bill 3, entry 32)
				// give {7: {3: {31, 32}}}.
				if (!balIdAndAdjustIdAndEntryId.containsKey(balId)) {
					Map<Long, Set<Long>> adjIdAndEntryId = new HashMap<>();
					Set<Long> entryIds = new HashSet<>();
					entryIds.add(costAdjustEntryId);
					adjIdAndEntryId.put(costAdjustId, entryIds);
					balIdAndAdjustIdAndEntryId.put(balId, adjIdAndEntryId);
				} else {
					Map<Long, Set<Long>> adjIdAndEntryId = balIdAndAdjustIdAndEntryId.get(balId);
					if (!adjIdAndEntryId.containsKey(costAdjustId)) {
						Set<Long> entryIds = new HashSet<>();
						entryIds.add(costAdjustEntryId);
						adjIdAndEntryId.put(costAdjustId, entryIds);
					} else {
						Set<Long> entryIds = adjIdAndEntryId.get(costAdjustId);
						entryIds.add(costAdjustEntryId);
					}
				}

			}
		} finally {
			// All open data sets are closed even if building a record throws.
			Algo.closeAllDataSet();
		}

		QFilter qF = new QFilter("balanceid", "in", calBalanceIds);
		// Any existing record for these balances means they were already exported, so the audit
		// fails before anything is saved.
		boolean exists = QueryServiceHelper.exists("cal_balance_costadjust", qF.toArray());
		if (exists) {
			throw new KDBizException(ResManager.loadKDString("出单失败：数据已出单请刷新后再操作", "ExceExportBillTask_6",
					"fi-cal-formplugin", new Object[0]));
		}

		Map<Long, Set<Long>> failCostAdjustIdAndEntryId = checkBalQtyAmtDC(balanceIds, balIdAndAdjustIdAndEntryId);

		SaveServiceHelper.save(billSet.toArray(new DynamicObject[0]));
		return failCostAdjustIdAndEntryId;
	}

	/**
	 * New-model variant: balance ids come from the sp and tp tables joined to t_cal_bal on key
	 * column and period, matched to adjustment details by detail id. One record is created per
	 * balance and entry, carrying that entry's adjust amount, or zero when it has none.
	 */
	private Map<Long, Set<Long>> insertBalanceCostAdjust(DynamicObject[] costAdjustBills) {
		Set<Long> calBalanceIds = new HashSet<>(16);
		Set<Long> costAdjustIdSet = new HashSet<>(32);
		for (int i = 0; i < costAdjustBills.length; i++) {
			costAdjustIdSet.add(costAdjustBills[i].getLong("id"));
		}
		Set<Long> balIds = new HashSet<>(16);
		// 从 sp、tp 表关联余额表取调整单对应的余额id
		String selectSql = "select t2.fid as fbalanceid,t1.fbillid as fbillid,t1.fentryid as fdetailid "
				+ " from t_cal_bal_sp t1 " + " inner join t_cal_bal t2 "
				+ " on t1.fkeycol = t2.fkeycol and t1.fperiod = t2.fperiod" + " where t1.fbillid in "
				+ DBUtil.getInStringFromSet2(costAdjustIdSet);
		// Both queries share the same SQL text with only the table name swapped, and their rows
		// are combined before the join.
		DataSet balanceDataSet = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), selectSql)
				.union(DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(),
						selectSql.replace("t_cal_bal_sp", "t_cal_bal_tp")));
		Map<Long, Map<Long, Set<Long>>> balAndAdjustIdAndEntryId = new HashMap<>(16);
		Map<Long, BigDecimal> entryIdAndAmt = new HashMap<>();
		Map<Long, String> idAndBillno = new HashMap<>();
		String costAdjustSql = "id,billno,entryentity.id as entryid,entryentity.adjustamt as adjustamt,entryentity.subentryentity.id as detailid";
		DataSet costAdjust = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
				costAdjustSql, new QFilter[] { new QFilter("id", "in", costAdjustIdSet) }, null);
		// The join keeps fbalanceid from the balance side and bill id, entry id, bill number and
		// adjust amount from the adjustment side.
		DataSet balanceAndAdj = balanceDataSet.join(costAdjust).on("fdetailid", "detailid")
				.select(new String[] { "fbalanceid" }, new String[] { "id", "entryid", "billno", "adjustamt" })
				.finish();
		for (Row row : balanceAndAdj) {
			Long balanceId = row.getLong("fbalanceid");
			Long costAdjId = row.getLong("id");
			Long entryid = row.getLong("entryid");
			String billNo = row.getString("billno");
			BigDecimal adjustamt = row.getBigDecimal("adjustamt");
			// Amounts are keyed by entry id, so an entry matched through several details keeps one
			// amount and gets one record per balance.
			entryIdAndAmt.put(entryid, adjustamt);
			idAndBillno.put(costAdjId, billNo);
			// 期末余额表 的 期末调整单集合
			Map<Long, Set<Long>> adjIdAndEntryId = balAndAdjustIdAndEntryId.get(balanceId);
			if (adjIdAndEntryId == null) {
				adjIdAndEntryId = new HashMap<Long, Set<Long>>();
				Set<Long> entryIds = new HashSet<Long>();
				entryIds.add(entryid);
				adjIdAndEntryId.put(costAdjId, entryIds);
				balAndAdjustIdAndEntryId.put(balanceId, adjIdAndEntryId);
			}
			Set<Long> entryIds = adjIdAndEntryId.get(costAdjId);
			if (entryIds == null) {
				entryIds = new HashSet<Long>();
				entryIds.add(entryid);
				adjIdAndEntryId.put(costAdjId, entryIds);
			} else {
				entryIds.add(entryid);
			}
		}
		Algo.closeAllDataSet();
		Set<DynamicObject> billSet = new HashSet<DynamicObject>();
		// For example, balance 7 with bill 3 entries {31, 32} yields two records, each carrying
		// its own entry's amount and bill 3's number.
		for (Map.Entry<Long, Map<Long, Set<Long>>> entry : balAndAdjustIdAndEntryId.entrySet()) {
			Long balanceId = entry.getKey();
			Map<Long, Set<Long>> entryIds = entry.getValue();
			for (Map.Entry<Long, Set<Long>> costAdjEntry : entryIds.entrySet()) {
				Long costAdjustId = costAdjEntry.getKey();
				Set<Long> costAdjEntryIds = costAdjEntry.getValue();
				for (Long costAdjustEntryId : costAdjEntryIds) {
					DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_balance_costadjust");
					info.set("balanceid", balanceId);
					info.set("costadjustbillid", costAdjustId);
					info.set("costadjustbillno", idAndBillno.get(costAdjustId));
					info.set("adjustamt", entryIdAndAmt.get(costAdjustEntryId) == null ? BigDecimal.ZERO
							: entryIdAndAmt.get(costAdjustEntryId));
					info.set("exportflag", Boolean.TRUE);
					billSet.add(info);
					balIds.add(balanceId);
					calBalanceIds.add(balanceId);
					Map<Long, Set<Long>> adjustIdAndEntryId = balAndAdjustIdAndEntryId.get(balanceId);
					if (adjustIdAndEntryId == null) {
						adjustIdAndEntryId = new HashMap<Long, Set<Long>>();
						Set<Long> entryId = new HashSet<Long>();
						entryId.add(costAdjustEntryId);
						adjustIdAndEntryId.put(costAdjustId, entryId);
						balAndAdjustIdAndEntryId.put(balanceId, adjustIdAndEntryId);
					}
					Set<Long> entryId = adjustIdAndEntryId.get(costAdjustId);
					if (entryId == null) {
						entryId = new HashSet<Long>();
						entryId.add(costAdjustEntryId);
						adjustIdAndEntryId.put(costAdjustId, entryId);
					} else {
						entryId.add(costAdjustEntryId);
					}
				}

			}

		}
		QFilter qF = new QFilter("balanceid", "in", calBalanceIds);
		boolean exists = QueryServiceHelper.exists("cal_balance_costadjust", qF.toArray());
		if (exists) {
			throw new KDBizException(ResManager.loadKDString("出单失败：数据已出单请刷新后再操作", "ExceExportBillTask_6",
					"fi-cal-formplugin", new Object[0]));
		}
		Map<Long, Set<Long>> failCostAdjustIdAndEntryIds = checkBalQtyAmtDC(balIds, balAndAdjustIdAndEntryId);
		SaveServiceHelper.save(billSet.toArray(new DynamicObject[0]));
		return failCostAdjustIdAndEntryIds;
	}

	// 判断余额表中是否存在数量和金额方向不一致，存在则返回报错单据和分录ids
	private Map<Long, Set<Long>> checkBalQtyAmtDC(Set<Long> balanceIds,
			Map<Long, Map<Long, Set<Long>>> balanceIdAndAdjust) {
		// Returns bill id → entry ids for every balance with opposite quantity and cost signs. The
		// check runs only when the checkBalQtyAmtDc option is present; otherwise, or with no
		// balance ids, the result is empty.
		Map<Long, Set<Long>> result = new HashMap<>(16);
		if (balanceIds.isEmpty()) {
			return result;
		}
		if (getOption().containsVariable("checkBalQtyAmtDc")) {
			QFilter qfilter = new QFilter("id", "in", balanceIds);
			String balName = "cal_balance";
			String selectProperties = "periodendqty, periodendactualcost";
			String periodEndQtyField = "periodendqty";
			String periodEndActualCostField = "periodendactualcost";
			boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
			// The new model reads cal_bal's baseqty_bal and actualcost_bal instead of
			// cal_balance's period-end fields.
			if (isNewBalance) {
				balName = "cal_bal";
				selectProperties = "id,baseqty_bal, actualcost_bal";
				periodEndQtyField = "baseqty_bal";
				periodEndActualCostField = "actualcost_bal";
			}
			DynamicObject[] dys = BusinessDataServiceHelper.load(balName, selectProperties, new QFilter[] { qfilter });
			for (DynamicObject dy : dys) {
				Long balanceId = dy.getLong("id");
				BigDecimal periodendqty = dy.getBigDecimal(periodEndQtyField);
				BigDecimal periodendactualcost = dy.getBigDecimal(periodEndActualCostField);

				// A zero quantity or zero cost is never flagged. For example, quantity -2 with
				// cost 50 is flagged, while quantity 0 with cost -10 is not.
				Boolean isNegQtyPosAmt = (periodendqty.compareTo(BigDecimal.ZERO) < 0)
						&& (periodendactualcost.compareTo(BigDecimal.ZERO) > 0);
				Boolean isPosQtyNegAmt = (periodendqty.compareTo(BigDecimal.ZERO) > 0)
						&& (periodendactualcost.compareTo(BigDecimal.ZERO) < 0);
				if (isNegQtyPosAmt || isPosQtyNegAmt) {
					logger.info("exception sum export director error balance id {}", balanceId);
					logger.info("exception sum export director error qty{}", periodendqty);
					logger.info("exception sum export director error amt{}", periodendactualcost);

					// Entry sets of bills sharing a flagged balance are merged per bill in the
					// result.
					Map<Long, Set<Long>> curMap = balanceIdAndAdjust.get(balanceId);
					for (Map.Entry<Long, Set<Long>> entry : curMap.entrySet()) {
						Long curKey = entry.getKey();
						Set<Long> curValues = entry.getValue();
						if (result.containsKey(curKey)) {
							Set<Long> values = result.get(curKey);
							values.addAll(curValues);
						} else {
							result.put(curKey, curValues);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Also resets seq to the 1-based row position. It collects the rows whose calrange is null or
	 * "0" and throws once with one CRLF-terminated line per affected bill. Row numbers come from a
	 * set, so e.g. rows 2 and 10 may be listed in either order.
	 */
	private void checkNullCalRange(DynamicObject[] costAdjustBill) {
		StringBuilder msg = new StringBuilder();
		for (DynamicObject info : costAdjustBill) {
			String billnum = info.getString("billno");
			Set<String> seqs = new HashSet<>(16);
			DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject entryRow = entry.get(i);
				int rowNum = i + 1;
				Object calrangeid = entryRow.get("calrange");
				entryRow.set("seq", rowNum);
				if (calrangeid == null || "0".equals(calrangeid.toString())) {
					seqs.add(rowNum + "");
				}
			}

			if (!seqs.isEmpty()) {
				final String msgTemplate = ResManager.loadKDString("单据编号：【%1$s】第【%2$s】行分录未找到核算范围。",
						"CostAdjustBillSubmitOp_23", "fi-cal-opplugin", new Object[0]);
				String errorMsg = String.format(msgTemplate + "\r\n", billnum, String.join(",", seqs));
				msg.append(errorMsg);
			}
		}
		if (msg.length() > 0) {
			throw new KDBizException(msg.toString());
		}

	}

}
