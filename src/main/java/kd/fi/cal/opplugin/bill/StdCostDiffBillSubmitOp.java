/*
 * Submit-side operation plugin for standard cost difference bills. It declares the bill, entry and
 * sub-entry fields to load. It registers an MTO validator and an inline validator that checks the
 * book date, sub-entry amounts, lot, auxiliary property and location per row. Inside the
 * transaction it fills period and calculation range through the helper, stamps the submitter on
 * submit, marks entries, renumbers rows and rejects rows without a calculation range. Finally it
 * writes the no-update calculation field string onto entries of hand-created bills.
 */
package kd.fi.cal.opplugin.bill;

import java.io.IOException;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.MTOValidator;

/**
 * Stateless apart from the constant field list, so one instance can serve several bills in a
 * batch.
 */
public class StdCostDiffBillSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * Difference amount fields of a sub-entry row, checked by the validator; a material row passes
	 * only if at least one of these is non-null and non-zero in some sub-entry row. The same keys
	 * are requested at the ddiff_ lines of onPreparePropertys.
	 */
	private static final String[] SUB_AMT_FIELDS= new String[]{"ddiff_g","ddiff_h","ddiff_k","ddiff_p","ddiff_q","ddiff_r",
			"ddiff_m","ddiff_s","ddiff_t","ddiff_c","ddiff_x","ddiff_w","ddiff_y"};

	public StdCostDiffBillSubmitOp() {
		super();
	}

	/**
	 * Lists the properties loaded into the bills for this operation; any field read by the
	 * validators or by beginOperationTransaction needs to be requested here.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("costaccount");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("costaccount.id");
		e.getFieldKeys().add("calorg");
		e.getFieldKeys().add("createtype");
		e.getFieldKeys().add("period");
		e.getFieldKeys().add("bizdate");
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("storageorgunit");
		e.getFieldKeys().add("lastupdateuser");
		e.getFieldKeys().add("lastupdatetime");
		e.getFieldKeys().add("entryentity.lot");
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
		e.getFieldKeys().add("entryentity.signnum");
		e.getFieldKeys().add("entryentity.invbillid");
		e.getFieldKeys().add("entryentity.mversion");
		e.getFieldKeys().add("entryentity.adjustamt");
		e.getFieldKeys().add("entryentity.costdomainkey");
		e.getFieldKeys().add("entryentity.noupdatecalfields");
		e.getFieldKeys().add("entryentity.stocktype");

		// Extra entry fields come from common settings, and each is requested under the
		// entryentity path.
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		for(String entryField : exFieldSet){
			e.getFieldKeys().add("entryentity."+entryField);
		}

		e.getFieldKeys().add("entryentity.configuredcode");
		e.getFieldKeys().add("entryentity.tracknumber");

		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("adminorg");
		e.getFieldKeys().add("entryentity.ecostcenter");
		e.getFieldKeys().add("entryentity.entrystatus");
		e.getFieldKeys().add("entryentity.subentryentity");

		// Sub-entry and cost element fields are requested by bare key, without an entity path
		// prefix.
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


	}


	/**
	 * Validators run before beginOperationTransaction; addErrorMessage marks a single bill as
	 * failed, while the KDBizException throws below abort validation for the whole batch.
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new MTOValidator());
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// First pass: groups material ids by storage org so lot settings can be queried
				// once per org rather than once per row.
				ExtendedDataEntity[] billInfos = this.getDataEntities();
				Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);
				Set<Long> materialIds = new HashSet<>(16);
				for (ExtendedDataEntity billInfo : billInfos) {
					DynamicObject bill = billInfo.getDataEntity();
					DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
					if (entrys != null) {
						for (DynamicObject dynamicObject : entrys) {
							Long storageorgunitId = dynamicObject.getLong("storageorgunit.id");
							Long materialId = dynamicObject.getLong("material.id");
							materialIds.add(materialId);
							if (storageorgunitId == null || materialId == null) {
								continue;
							}
							Set<Long> materials = storMaterialsMap.get(storageorgunitId);
							if (materials == null) {
								Set<Long> set = new HashSet<>();
								set.add(materialId);
								storMaterialsMap.put(storageorgunitId, set);
							} else {
								materials.add(materialId);
							}
						}
					}
				}
				// Maps "storageOrgId_materialId" to the material's lot flag; if the query returns
				// several records for one key, the first one wins.
				Map<String, Boolean> enableMap = new HashMap<>();
				for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
					long stoId = entry.getKey();
					Set<Long> matIds = entry.getValue();
					QFilter qFilter = new QFilter("masterid", "in", matIds);
					// One base data query per storage org, limited to that org's materials,
					// returning only id, master id and the lot flag.
					DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stoId, qFilter, "id,masterid,enablelot");
					for (DynamicObject dynamicObject : stockMaterialInfos) {
						Object material = dynamicObject.get("masterid");
						// masterid may come back as a loaded object or as a raw id; normalising to
						// the id keeps the key identical to the one built per row later.
						if (material instanceof DynamicObject) {
							material = ((DynamicObject) material).getLong("id");
						}
						String key = String.valueOf(stoId) + "_" + material;
						boolean enable = dynamicObject.getBoolean("enablelot");
						if (enableMap.get(key) == null) {
							enableMap.put(key, enable);
						}
					}
				}

				List<String> selectKeys = new ArrayList<>(16);
				selectKeys.add("isuseauxpty");
				selectKeys.add("name");
				selectKeys.add("auxptyentry");
				// Only the auxiliary flag, name and auxiliary entries of bd_material are loaded,
				// from cache, for every material id seen.
				MainEntityType subType = EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
				Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), subType);

				// Caches the current period per cost account, so bills sharing an account trigger
				// one period lookup.
				Map<Long, DynamicObject> costAccount2CurPeriodMap = new HashMap<>(16);
				for (ExtendedDataEntity billInfo : billInfos) {
					DynamicObject bill = billInfo.getDataEntity();
					Date bookdate = bill.getDate("bookdate");
					DynamicObject costaccount = bill.getDynamicObject("costaccount");
					Long costaccountId = costaccount.getLong("id");
					DynamicObject period = costAccount2CurPeriodMap.get(costaccountId);
					if (period == null) {
						period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
						costAccount2CurPeriodMap.put(costaccountId, period);
					}
					// No current period means the cost account has not finished initialization;
					// the throw stops validation of every bill, not just this one.
					if (period == null) {
						throw new KDBizException(ResManager.loadKDString("成本账簿未结束初始化", "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]));
					}
					Date beginDate = period.getDate("begindate");
					// A false result raises the error that the book date may not precede the start
					// date of the account's current period.
					boolean compareDate = DateUtils.compareDate(bookdate, beginDate);
					if (!compareDate) {
						/*
						 * 标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期；
						 */
						throw new KDBizException(ResManager.loadKDString("标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期", "CostAdjustBillSubmitOp_8", "fi-cal-opplugin", new Object[0]));
					}

					DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
					int size = entrys.size();

					for (int i = 0; i < size; i++) {
						// rowNumber is 1-based so messages match the row numbers the user sees.
						int rowNumber = i + 1;
						DynamicObject entryInfo = entrys.get(i);
						// Rows without a material are skipped entirely, including the sub-entry
						// amount checks.
						if (entryInfo.getDynamicObject("material") == null) {
							continue;
						}
						DynamicObjectCollection subentryentitys = entryInfo.getDynamicObjectCollection("subentryentity");
						// An empty list also leaves the all-zero flag true below, so such a row
						// gets both the missing-sub-entry and the all-zero message.
						if(null==subentryentitys || subentryentitys.isEmpty()){
							this.addErrorMessage(billInfo,ResManager.loadKDString("单据的物料明细必须至少有一条成本结转明细分录。", "StdCostDiffBillImportValidator_1", "fi-cal-opplugin", new Object[]{}));
						}
						// The break only leaves the field loop of one sub-row; once any amount is
						// non-zero the flag stays false. Example: one sub-row with ddiff_h = 5 and
						// all others 0 gives false, so no error.
						boolean subentryentityAllZero = true;
						for(DynamicObject subentryentity : subentryentitys){
							for(String subamtfield : SUB_AMT_FIELDS){
								BigDecimal amtField = subentryentity.getBigDecimal(subamtfield);
								if(amtField != null&&amtField.compareTo(BigDecimal.ZERO)!=0){
									subentryentityAllZero = false;
									break;
								}
							}
						}
						if(subentryentityAllZero){
							this.addErrorMessage(billInfo,ResManager.loadKDString("单据的全部成本结转明细的金额不能同时为空或者0。", "StdCostDiffBillImportValidator_3", "fi-cal-opplugin", new Object[]{}));
						}

						Object materialID = entryInfo.getDynamicObject("material").getPkValue();
						// Rows without a storage org skip the lot, auxiliary property and location
						// checks, because the lot flag is keyed by org.
						String storageorgunit = entryInfo.getString("storageorgunit.id");
						if (StringUtils.isEmpty(storageorgunit)) {
							continue;
						}
						// Builds the same key as the lot map, e.g. org 100 and material 200 give
						// "100_200"; a missing key is treated as lot not enabled.
						StringBuilder sBuilder = new StringBuilder(32);
						sBuilder.append(storageorgunit);
						sBuilder.append('_');
						sBuilder.append(materialID);
						Boolean enableLot = enableMap.get(sBuilder.toString());
						boolean enablelot = enableLot == null ? false : enableLot.booleanValue();

						Object lot = entryInfo.get("lot");
						Object assist = entryInfo.get("assist");
						DynamicObject materialInfo = materialInfoMap.get(materialID);
						// If the material could not be loaded from cache, the remaining checks for
						// the row are skipped.
						if (materialInfo == null) {
							continue;
						}
						boolean isisuseauxpty = materialInfo.getBoolean("isuseauxpty");
						// The lot value is read as a String; an empty or null lot fails only when
						// the org/material pair has lot management enabled.
						if (enablelot && StringUtils.isEmpty((String) lot)) {
							String msg = String.format(ResManager.loadKDString("第%1$s行 %2$s 物料启用了批号管理,批号不能为空", "CostAdjustBillSubmitOp_11", "fi-cal-opplugin", new Object[0]), rowNumber, materialInfo.getString("name"));
							this.addErrorMessage(billInfo, msg);
						}

						if (isisuseauxpty) {
							DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
							// Auxiliary property values are required only when the material both
							// uses them and defines at least one auxiliary property entry.
							if (auxCol != null && auxCol.size() != 0) {
								if (assist == null) {
									String content = String.format(ResManager.loadKDString("第%1$s行 %2$s 物料启用了辅助属性管理,辅助属性不能为空", "CostAdjustBillSubmitOp_12", "fi-cal-opplugin", new Object[0]), rowNumber, materialInfo.getString("name"));
									this.addErrorMessage(billInfo, content);
								} else {
									// The assist value is a JSON object whose key count must equal
									// the number of auxiliary entries; e.g. three entries but a
									// value with two keys gives the incomplete-input error.
									String auxValue = ((DynamicObject) assist).get("value").toString();
									try {
										Map<String, Object> map = JSONUtils.cast(auxValue, HashMap.class);
										int billAuxSize = map.size();
										if (auxCol.size() != billAuxSize) {
											String content = String.format(ResManager.loadKDString("请完整录入“物料明细”第%1$s行“辅助属性”字段", "CostAdjustBillSubmitOp_13", "fi-cal-opplugin", new Object[0]), rowNumber);
											this.addErrorMessage(billInfo, content);
										}
									} catch (IOException ex) {
										String content = String.format(ResManager.loadKDString("解析辅助属性值是异常%1$s", "CostAdjustBillSubmitOp_14", "fi-cal-opplugin", new Object[0]), ex.getMessage());
										throw new KDBizException(content);
									}
								}
							}
						}

						DynamicObject warehouse = null;
						// A location is required only when the row's warehouse has location
						// management switched on.
						if ((warehouse = entryInfo.getDynamicObject("warehouse")) != null) {
							boolean isopenlocation = warehouse.getBoolean("isopenlocation");
							DynamicObject location = entryInfo.getDynamicObject("location");
							if (isopenlocation && location == null) {
								String content = String.format(ResManager.loadKDString("第%1$s行 仓库启用了仓位管理, 仓位不能为空", "CostAdjustBillSubmitOp_15", "fi-cal-opplugin", new Object[0]), rowNumber);
								this.addErrorMessage(billInfo, content);
							}
						}


					}

				}
			}
		});

	}

	/**
	 * Runs inside the operation's transaction, after validation passed.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		DynamicObject[] costAdjustBill = e.getDataEntities();

		// 处理单据期间和核算范围
		CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
		// Period and calculation range are filled first because the range check below reads
		// calrange from each entry.
		helper.handleBillPeriod(costAdjustBill);
		helper.handleBillCalRange(costAdjustBill);
		// The current user is loaded once and shared by every bill of the batch.
		DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
		for (DynamicObject info : costAdjustBill) {

			// 提交时才产生的参数
			if ("submit".equals(e.getOperationKey())) {
				info.set("lastupdateuser", userDyc);
				info.set("lastupdatetime", new Date());
				info.set("bookdate", info.get("bookdate"));
			}

			// 分录状态
			for (DynamicObject entryDyc : info.getDynamicObjectCollection("entryentity")) {
				// Every entry of every bill is set to status "B".
				entryDyc.set("entrystatus", "B");
			}

		}

		//校验分录核算范围不能为空
		StringBuilder msg = new StringBuilder();
		for (DynamicObject info : costAdjustBill) {
			String billnum = info.getString("billno");//单据编号

			// Row numbers without a range are kept as strings in a HashSet, so the joined list
			// follows set order rather than row order.
			Set<String> seqs = new HashSet<>(16);//序号
			DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
			//校验分录核算范围
			for (int i = 0; i < entry.size(); i++) { //序号
				DynamicObject entryRow = entry.get(i);
				int rowNum = i + 1;//行号
				Object calrangeid = entryRow.get("calrange");
				// seq is rewritten to 1..n in the current row order, so the numbers in messages
				// match the stored sequence.
				entryRow.set("seq", rowNum);
				// A null range or range id "0" both count as no calculation range found.
				if (calrangeid == null || "0".equals(calrangeid.toString())) {
					seqs.add(rowNum + "");
				}
			}
			//校验单据内有未找到核算范围的分录
			if (!seqs.isEmpty()) {
				String s = ResManager.loadKDString("单据编号：【%1$s】第【%2$s】行分录未找到核算范围。", "CostAdjustBillSubmitOp_23", "fi-cal-opplugin", new Object[0]);
				// Example: bill X with rows 2 and 5 lacking a range adds one line naming X and
				// "2,5".
				String errorMsg = String.format(s + "\r\n", billnum, String.join(",", seqs));
				msg.append(errorMsg);
			}
		}

		// Messages from all bills are collected first, so a single exception reports every
		// offending bill and the whole batch is rejected.
		if (msg.length() > 0) {
			throw new KDBizException(msg.toString());
		}

		//生成时机是手工创建才计算不更新字段。
		List<DynamicObject> list = new ArrayList<>();
		// Only bills whose create type equals the HAND value get the no-update calculation fields
		// computed.
		for (DynamicObject bill : costAdjustBill) {
			String createType = bill.getString("createtype");
			if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType)) {
				list.add(bill);
			}


		}
		DynamicObject[] handCreateBills = list.toArray(new DynamicObject[0]);

		//获取不更新计算字段目录列表及关联字段目录。
		MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
		//利用Map获取单据(组织,物料)所关联的组织物料信息表id
		Map<String, Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(handCreateBills);
		//获取不更新计算字段字符串信息
		Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId,
				"cal_costadjust_subentity", "entryentity");
		for (DynamicObject info : costAdjustBill) {
			String createType = info.getString("createtype");
			if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType)) {
				for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
					DynamicObject material = entry.getDynamicObject("material");
					long materialId = material.getLong("id");

					DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
					long storageOrgId = storageorgunit.getLong("id");

					// The key is built with "#" and must match the format used by the helper's
					// map.
					String curUnionKey = storageOrgId + "#" + materialId;
					/*
					noUpdateCalFields字段信息获取入口。
					 */
					Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
					// Whatever string the map holds for that inventory id is written to the entry,
					// replacing the entry's previous value.
					String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
					entry.set("noupdatecalfields", noUpdateStr);
				}
			}
		}
	}
}
