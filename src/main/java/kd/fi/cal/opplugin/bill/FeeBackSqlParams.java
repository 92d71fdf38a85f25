/*
 * Collects, for one fee information bill and its share period, the values needed to roll back a
 * fee allocation: recalculated fee rows for cost records, the amounts to return to each cost
 * element, and the ids of linked opening adjustment and standard cost difference bills. Callers
 * fill it through the add and set methods and read it back through getters. Most getters return a
 * fresh shallow copy of a list or set. The mainBillMap and mainBillFeeParams getters hand out the
 * held objects themselves.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 成本计算——费用分摊回退参数
 */
public class FeeBackSqlParams {

	// 费用信息单id
	private long infoId;

	// 费用信息单费用分摊账期(费用分摊时间)
	private Date feeShareDate = null;

	// 费用信息单 InfoBillNo
	private String infoBillNo = null;

	// 账期范围内分摊明细EntryId列表
	private List<Object> entryIdObj = new ArrayList<>();

	// 账期范围内的回退参数列表[费用, 单位费用, 累计分摊费用, entryid, 成本核算单id]
	private List<Object[]> backFeeshareParams = new ArrayList<>();

	// 费用信息单,账期范围内的调整金额行汇总参数[调整金额, entryId]
	private List<Object[]> costAdjustObj = new ArrayList<>();

	// 费用信息单,账期范围内的结转金额行汇总参数[调整金额, entryId]
	private List<Object[]> stdCostDiffBillObj = new ArrayList<>();

	// 费用信息单,账期范围内的月初调整单id列表[月初调整单id]
	private Set<Long> costAdjustBillIdSet = new HashSet<>();

	// 费用信息单,账期范围内的结转差异调整单id列表[结转差异调整单id]
	private Set<Long> stdCostDiffBillIdSet = new HashSet<>();

	// 费用信息单,账期范围内的月初调整单EntryId列表
	private List<Object[]> costAdjustBillEntryIdList = new ArrayList<>();

	// 费用信息单,账期范围内的结转差异调整单EntryId列表
	private List<Object[]> stdCostDiffBillEntryIdList = new ArrayList<>();

	// 费用信息单,主单分摊列表[FeeShareBillEntryId, FeeShareBillNo]
	private Map<Long, String> mainBillMap = new HashMap<>();

	// 当期计算分摊结果记录（主）
	private Object[] mainBillFeeParams = null;

	// 主单id
	private Long mainBillId = 0L;

	// -------------------------成本回退---start--------------------------------//
	// 费用信息单,当期受影响的[成本核算单Id]
	private List<Long> costAccountIdList = new ArrayList<>();

	// [回退金额, entryId, 成本项目]
	private List<Object[]> costRecordDetailList = new ArrayList<>();

	// [月初调整单id]
	private List<Object[]> iCostAdjustBillIdList = new ArrayList<>();

	// [结转差异调整单id]
	private List<Object[]> iStdCostDiffBillIdList = new ArrayList<>();
	// -------------------------成本回退---end--------------------------------//

	public FeeBackSqlParams(long infoId, Date feeShareDate) {
		this.infoId = infoId;
		// The date is cloned so later changes to the caller's Date do not shift the stored period;
		// a null date throws NullPointerException here.
		this.feeShareDate = (Date) feeShareDate.clone();
	}

	public List<Object[]> getiCostAdjustBillId() {

		// Returns a new list holding the same row arrays, so adding or removing rows on the result
		// leaves this object unchanged, though each Object[] row is still shared.
		List<Object[]> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.iCostAdjustBillIdList);
		return unmodifiableList;
	}

	public void addiCostAdjustBillId(Long id) {
		iCostAdjustBillIdList.add(new Object[] { id });
	}

	public List<Object[]> getiStdCostDiffBillId() {

		List<Object[]> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.iStdCostDiffBillIdList);
		return unmodifiableList;
	}

	public void addiStdCostDiffBillId(Long id) {
		iStdCostDiffBillIdList.add(new Object[] { id });
	}

	public List<Object[]> getCostRecordDetailList() {

		List<Object[]> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.costRecordDetailList);
		return unmodifiableList;
	}

	public List<Object[]> getCostAdjustBillEntryId() {

		List<Object[]> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.costAdjustBillEntryIdList);
		return unmodifiableList;
	}

	public List<Object[]> getStdCostDiffBillEntryId() {

		List<Object[]> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.stdCostDiffBillEntryIdList);
		return unmodifiableList;
	}

	public Set<Long> getCostAdjustBillId() {

		// A copy of the set; duplicate ids were already dropped on insertion by
		// addCostAdjustBillIdSet.
		Set<Long> unmodifiableList = new HashSet<>();
		unmodifiableList.addAll(this.costAdjustBillIdSet);
		return unmodifiableList;
	}

	public Set<Long> getStdCostDiffBillId() {

		Set<Long> unmodifiableList = new HashSet<>();
		unmodifiableList.addAll(this.stdCostDiffBillIdSet);
		return unmodifiableList;
	}

	public List<Object[]> getCostAdjustObj() {

		List<Object[]> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.costAdjustObj);
		return unmodifiableList;
	}

	public void setCostAdjustObj(long entryId, BigDecimal adjustAmt) {
		// Row layout is [adjustment amount, entry id], amount first even though the parameter
		// order puts entryId first.
		Object[] costAdjustFee = new Object[2];
		costAdjustFee[0] = adjustAmt;
		costAdjustFee[1] = Long.valueOf(entryId);
		// Appends rather than replaces despite the set prefix, so repeated calls accumulate rows,
		// including more than one row for the same entry.
		this.costAdjustObj.add(costAdjustFee);
	}

	public List<Object[]> getStdCostDiffBillObj() {

		List<Object[]> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.stdCostDiffBillObj);
		return unmodifiableList;
	}

	public void setStdCostDiffBillObj(long entryId, BigDecimal adjustAmt) {
		Object[] costAdjustFee = new Object[2];
		costAdjustFee[0] = adjustAmt;
		costAdjustFee[1] = Long.valueOf(entryId);
		this.stdCostDiffBillObj.add(costAdjustFee);
	}

	public List<Long> getCostAccountIdList() {

		List<Long> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.costAccountIdList);
		return unmodifiableList;
	}

	public void setCostAccountIdSet(List<Long> costAccountIdList) {
		// Appends to the existing list instead of replacing it, keeping ids already added by
		// addCostAccountId; duplicates are kept because this is a list.
		this.costAccountIdList.addAll(costAccountIdList);
	}

	public Date getFeeShareDate() {
		return (Date) this.feeShareDate.clone();
	}

	public void setFeeShareDate(Date feeShareDate) {
		this.feeShareDate = (Date) feeShareDate.clone();
	}

	public long getInfoId() {
		return this.infoId;
	}

	public void setInfoId(long infoId) {
		this.infoId = infoId;
	}

	public Map<Long, String> getMainBillMap() {

		// Hands back the live map, so a caller's puts change this object's state directly.
		return this.mainBillMap;
	}

	public void setMainBillMap(Map<Long, String> mainBillMap) {

		// Stores the caller's map itself, so later addMainBillMap calls write into that same map.
		this.mainBillMap = mainBillMap;
	}

	public void addCostAccountId(long id) {
		this.costAccountIdList.add(Long.valueOf(id));
	}

	public void addCostAdjustBillIdSet(long id) {
		this.costAdjustBillIdSet.add(Long.valueOf(id));
	}

	public void addStdCostDiffBillIdSet(long id) {
		this.stdCostDiffBillIdSet.add(Long.valueOf(id));
	}

	public void addCostAdjustBillEntryId(long id) {
		this.costAdjustBillEntryIdList.add(new Object[] { Long.valueOf(id) });
	}

	public void addStdCostDiffBillEntryId(long id) {
		this.stdCostDiffBillEntryIdList.add(new Object[] { Long.valueOf(id) });

	}

	public void addMainBillMap(long billEntryId, String mainBillTable) {
		// A repeated entry id overwrites the bill number stored earlier.
		this.mainBillMap.put(Long.valueOf(billEntryId), mainBillTable);

	}

	public void addBackFeeShareParams(DynamicObject costRecord, DynamicObject feeShareDetail) {

		BigDecimal sharedetailamt = feeShareDetail.getBigDecimal("shareamount");
		BigDecimal realshareamount = feeShareDetail.getBigDecimal("realshareamount");
		// The fee loses this share and the accumulated share fee loses the real share, e.g.
		// entry.fee 100 minus shareamount 30 gives 70, and totalsharefee 50 minus realshareamount
		// 20 gives 30.
		BigDecimal fee = costRecord.getBigDecimal("entry.fee").subtract(sharedetailamt);
		BigDecimal totalShareFee = costRecord.getBigDecimal("entry.totalsharefee").subtract(realshareamount);

		// Unit fee keeps 10 decimal places with rounding mode 4 (HALF_UP): 70 over baseqty 3 gives
		// 23.3333333333; a zero baseqty throws ArithmeticException.
		BigDecimal unitFee = fee.divide(costRecord.getBigDecimal("entry.baseqty"), 10, 4);
		long entryId = feeShareDetail.getLong("entryid");
		long costrecordid = feeShareDetail.getLong("costrecordid");

		// Element order must stay [fee, unit fee, accumulated share fee, entry id, cost record
		// id], matching the layout documented on backFeeshareParams.
		Object[] backFeeParam = {fee, unitFee, totalShareFee, Long.valueOf(entryId), Long.valueOf(costrecordid)};

		// entryIdObj and backFeeshareParams grow together here, so index i of one matches index i
		// of the other unless addEntryIdObj is also called.
		this.entryIdObj.add(Long.valueOf(entryId));
		this.backFeeshareParams.add(backFeeParam);
	}

	public void addBackEstFeeShareParams(DynamicObject costRecord) {
		// The estimated variant reads shareamount from the cost record row itself and has no real
		// share amount, so the accumulated share fee slot is fixed at zero.
		BigDecimal sharedetailamt = costRecord.getBigDecimal("shareamount");
		BigDecimal fee = costRecord.getBigDecimal("entry.fee").subtract(sharedetailamt);
		BigDecimal unitFee = fee.divide(costRecord.getBigDecimal("entry.baseqty"), 10, 4);

		long entryId = costRecord.getLong("entry.id");
		long costrecordid = costRecord.getLong("costrecordid");

		Object[] backFeeParam = {fee, unitFee, BigDecimal.ZERO,Long.valueOf(entryId), Long.valueOf(costrecordid)};

		this.entryIdObj.add(Long.valueOf(entryId));
		this.backFeeshareParams.add(backFeeParam);
	}

	/**
	 * 当期费用分摊金额回退到成本核算单
	 * 
	 * @param returnMap
	 * @param costRecordCollection
	 * @param feeShareDetailMap
	 */
	public void setCostDetailList(Map<String, Object> returnMap, DynamicObjectCollection costRecordCollection,
			Map<Long, DynamicObject> feeShareDetailMap) {
		// Each cost record is paired with its share detail by entry id, so every entry id must be
		// present in feeShareDetailMap or addCostDetailList receives null.
		for (DynamicObject costRecord : costRecordCollection) {
			long entryId = costRecord.getLong("entry.id");
			DynamicObject feeShareDetail = feeShareDetailMap.get(Long.valueOf(entryId));
			addCostDetailList(returnMap, costRecord, feeShareDetail);
		}
	}

	public void setEstCostDetailList(Map<String, Object> returnMap, DynamicObjectCollection costRecordCollection) {
		for (DynamicObject costRecord : costRecordCollection) {
			// The cost record serves as its own share detail, so shareamount and expenseitem.id
			// are read from the record row.
			addCostDetailList(returnMap, costRecord, costRecord);
		}
	}

	/**
	 * 不按成本项目核算：回退到默认材料成本项目；按成本项目核算：回退到费用项目对应的成本项目，找不到的回退到默认成本项目
	 * 
	 * @param returnMap
	 * @param costRecord
	 * @param feeShareDetail
	 */
	public void addCostDetailList(Map<String, Object> returnMap, DynamicObject costRecord, DynamicObject feeShareDetail) {
		// 费用项目对应成本项目
		Map<String, Long[]> exitemElementMap = (Map<String, Long[]>) returnMap.get("exitemElementMap");
		long costRecordEntryId = costRecord.getLong("entry.id");
		BigDecimal sharedetailamt = feeShareDetail.getBigDecimal("shareamount");// 分摊金额
		long costTypeId = costRecord.getLong("costaccount.costtype.id"); // 成本类型

		long expenseitemId = feeShareDetail.getLong("expenseitem.id"); // 费用项目

		long elementId = 0;
		// When the cost account's policy calculates by cost element, the element is looked up in
		// exitemElementMap by cost type and expense item, e.g. cost type 5 and item 9 give key
		// 5|9.
		boolean isCostRecordDetail = costRecord.getBoolean("costaccount.calpolicy.calbycostelement");
		if (isCostRecordDetail) {
			// 取配置得到的费用项目对应的成本项目
			Long[] elementIds = exitemElementMap.get(costTypeId + "|" + expenseitemId);
			if (elementIds == null) { // 取默认成本项目
				// returnMap must hold a non-null defaultId on this path; unboxing a missing value
				// throws NullPointerException.
				long defaultId = (long) returnMap.get("defaultId");
				elementId = defaultId;
			} else {
				// Only the first mapped element id is used when several are configured.
				elementId = elementIds[0];
			}
		} else {
			// Without per-element accounting the amount always goes to the first default material
			// element.
			Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
			elementId = defaultElementIds[0];
		}

		// Row layout is [amount to return, cost record entry id, cost element id]; the amount is
		// the full share amount, not the remaining fee.
		this.costRecordDetailList.add(new Object[] {sharedetailamt, Long.valueOf(costRecordEntryId), Long.valueOf(elementId)});
	}

	public List<Object> getEntryIdObj() {

		List<Object> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.entryIdObj);
		return unmodifiableList;
	}

	public List<Object[]> getBackFeeshareParams() {

		List<Object[]> unmodifiableList = new ArrayList<>();
		unmodifiableList.addAll(this.backFeeshareParams);
		return unmodifiableList;
	}

	public void addEntryIdObj(long entryId) {
		// Adds an entry id without a matching row in backFeeshareParams.
		this.entryIdObj.add(Long.valueOf(entryId));
	}

	public String getInfoBillNo() {
		return this.infoBillNo;
	}

	public void setInfoBillNo(String infoBillNo) {
		this.infoBillNo = infoBillNo;
	}

	public Object[] getMainBillFeeParams() {
		return mainBillFeeParams;
	}

	public void setMainBillFeeParams(Object[] mainBillFeeParams) {
		this.mainBillFeeParams = mainBillFeeParams;
	}

	public Long getMainBillId() {
		return mainBillId;
	}

	public void setMainBillId(Long mainBillId) {
		this.mainBillId = mainBillId;
	}
}
