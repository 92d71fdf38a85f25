/*
 * Prepares standard cost difference bills for saving. Validators run first: an import validator
 * when any bill in the batch was imported, a check that each bill has at least one entry, and
 * MTOValidator. Inside the transaction every bill gets its period from its book date and cost
 * account, and imported bills also take the cost account's currency. Imported bills then have
 * their material categories handled and their no-update calculation fields looked up by storage
 * org and material, and their difference amounts are rolled up from sub-entries to entries.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.opplugin.validator.MTOValidator;
import kd.fi.cal.opplugin.validator.StdCostDiffBillImportValidator;

/**
 * 调整单保存时的操作事务类
 *
 */
public class StdCostDiffBillSaveOp extends AbstractOperationServicePlugIn {
	/**
	 * Maps cost account id to currency id, filled lazily for imported bills so that each cost
	 * account's currency is queried once per plugin instance.
	 */
	private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);
	
	/**
	 * The thirteen sub-entry difference fields summed into sub_adjustamt; each pairs with the
	 * entry field of the same letter without the leading d, set below.
	 */
	private static final String SUB_AMT_FIELDS[]= {"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r",
	        "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Loads fields read later in onAddValidators and beginOperationTransaction, such as
		// billcretype and costaccount.
		e.getFieldKeys().add("entryentity.assist");
		e.getFieldKeys().add("createtype");
		e.getFieldKeys().add("billcretype");
		e.getFieldKeys().add("costaccount");
		e.getFieldKeys().add("currency");
		e.getFieldKeys().add("billno");
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		// 若有单据为导入，则加入导入校验（只校验导入的单据）
		for (DynamicObject bill : e.getDataEntities()) {
			// The validator is added at most once per batch, so the loop stops at the first
			// imported bill; a batch with no imported bill does not get it.
			if ("import".equals(bill.getString("billcretype"))) {
				e.addValidator(new StdCostDiffBillImportValidator());
				break;
			}
		}

		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] billInfos = getDataEntities();
				for (ExtendedDataEntity billInfo : billInfos) {
					DynamicObject bill = billInfo.getDataEntity();
					DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
					int size = entrys.size();
					// An empty entryentity collection yields an error on that bill only; each
					// other bill in the batch is judged on its own entries.
					if (size == 0) {
						addErrorMessage(billInfo, ResManager.loadKDString("单据必须至少有一条分录", "CostAdjustBillSaveOp_0",
								"fi-cal-opplugin"));
					}
				}
			}
		});
		e.addValidator(new MTOValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] costAdjustBill = e.getDataEntities();
		for (DynamicObject info : costAdjustBill) {
			// costaccount may arrive as a bare id or as a loaded object; any other shape,
			// including null, leaves the id at 0.
			long costAccountId = 0;
			Object costAccount = info.get("costaccount");
			if (costAccount instanceof Long) {
				costAccountId = (Long) costAccount;
			}
			if (costAccount instanceof DynamicObject) {
				costAccountId = ((DynamicObject) costAccount).getLong("id");
			}
			Date bookdate = info.getDate("bookdate");
			// The period that contains the book date under that cost account becomes period_id, so
			// the stored period follows the book date on every save.
			info.set("period_id", PeriodHelper.getPeriodByDate(bookdate, costAccountId).getLong("id"));
			info.set("bookdate", bookdate);

			String billCreType = info.getString("billcretype");
			// 若单据创建类型为导入，则需要取成本账簿的本位币赋值成单据的本位币
			if ("import".equals(billCreType)) {
				// Currency comes from the cost account's calculation policy through
				// calpolicy.currency; the map avoids repeat queries when imported bills share a
				// cost account, e.g. five bills on one account need one query.
				Long currency = costAccountCurrencyMap.get(costAccountId);
				if (currency == null) {
					DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount",
							"calpolicy.currency", new QFilter("id", "=", costAccountId).toArray());
					currency = costAccountDy.getLong("calpolicy.currency");
					costAccountCurrencyMap.put(costAccountId, currency);
				}
				info.set("currency_id", currency);
			}
		}
		
		//获得导入类型的单据
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject info : costAdjustBill) {
			String billCreType = info.getString("billcretype");
			if ("import".equals(billCreType)) {
				list.add(info);
			}
		}
		// Only imported bills go to the material category and no-update field helpers; other bills
		// keep the values they already have.
		DynamicObject[] importBills = list.toArray(new DynamicObject[0]);
		//处理物料类别
		MaterialCategoryHandle.handle4Bill(importBills);
		//取各物料不更新的核算字段
        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        // The first map links a storage-org-and-material key to an id, and the second links that
        // id to the text stored in noupdatecalfields.
        Map<String, Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(importBills);
        Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId,
                "cal_costadjust_subentity", "entryentity");
        for (DynamicObject info : costAdjustBill) {
            String billCreType = info.getString("billcretype");
            if ("import".equals(billCreType)) {
                for(DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                    DynamicObject material = entry.getDynamicObject("material");
                    long materialId = material.getLong("id");
                    
                    DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                    long storageOrgId = storageorgunit.getLong("id");
                    // The key joins storage org id and material id with "#", e.g. storage org 100
                    // and material 200 give "100#200"; it has to match the keys that
                    // getStorageOrgMaterialAndInvInfoMap produces for the lookup to find an id.
                    String curUnionKey = storageOrgId + "#" + materialId;
                    Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                    String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                    entry.set("noupdatecalfields", noUpdateStr);
                    
                    // Per-entry running totals, one per difference field, reset for each entry and
                    // starting at zero, so an entry without sub-entries ends with all zeros.
                    BigDecimal diff_g = BigDecimal.ZERO;;
                    BigDecimal diff_h = BigDecimal.ZERO;;
                    BigDecimal diff_k = BigDecimal.ZERO;;
                    BigDecimal diff_p = BigDecimal.ZERO;;
                    BigDecimal diff_q = BigDecimal.ZERO;;
                    BigDecimal diff_r = BigDecimal.ZERO;;
                    BigDecimal diff_m = BigDecimal.ZERO;;
                    BigDecimal diff_s = BigDecimal.ZERO;;
                    BigDecimal diff_t = BigDecimal.ZERO;;
                    BigDecimal diff_c = BigDecimal.ZERO;;
                    BigDecimal diff_x = BigDecimal.ZERO;
                    BigDecimal diff_w = BigDecimal.ZERO;;
                    BigDecimal diff_y = BigDecimal.ZERO;
                    
                	//更新每条分录明细的差异金额，并汇总到分录上
                	DynamicObjectCollection subentryentitys = entry.getDynamicObjectCollection("subentryentity");
                	for(DynamicObject subentryentity : subentryentitys) {
                		
                	    //更新成本调整单分录明细差异金额
                	    BigDecimal subTotalAmt = BigDecimal.ZERO;
                	    // sub_adjustamt is the sum of all thirteen fields of this sub-entry, e.g.
                	    // ddiff_g 10 and ddiff_h 5 with the rest zero give 15.
                	    for(String field:SUB_AMT_FIELDS) {
                	        subTotalAmt = subTotalAmt.add(subentryentity.getBigDecimal(field));
                	    }
                	    subentryentity.set("sub_adjustamt", subTotalAmt);
                	    
                		//汇总各差异金额
                		if( subentryentity.getBigDecimal("ddiff_g")!=null) {
                			diff_g = diff_g.add(subentryentity.getBigDecimal("ddiff_g"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_h")!=null) {
                			diff_h = diff_h.add(subentryentity.getBigDecimal("ddiff_h"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_k")!=null) {
                			diff_k = diff_k.add(subentryentity.getBigDecimal("ddiff_k"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_p")!=null) {
                			diff_p = diff_p.add(subentryentity.getBigDecimal("ddiff_p"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_q")!=null) {
                			diff_q = diff_q.add(subentryentity.getBigDecimal("ddiff_q"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_r")!=null) {
                			diff_r = diff_r.add(subentryentity.getBigDecimal("ddiff_r"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_m")!=null) {
                			diff_m = diff_m.add(subentryentity.getBigDecimal("ddiff_m"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_s")!=null) {
                			diff_s = diff_s.add(subentryentity.getBigDecimal("ddiff_s"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_t")!=null) {
                			diff_t = diff_t.add(subentryentity.getBigDecimal("ddiff_t"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_c")!=null) {
                			diff_c = diff_c.add(subentryentity.getBigDecimal("ddiff_c"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_x")!=null) {
                			diff_x = diff_x.add(subentryentity.getBigDecimal("ddiff_x"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_w")!=null) {
                			diff_w = diff_w.add(subentryentity.getBigDecimal("ddiff_w"));
                		}
                		if( subentryentity.getBigDecimal("ddiff_y")!=null) {
                			diff_y = diff_y.add(subentryentity.getBigDecimal("ddiff_y"));
                		}

                	}
                    //当前分录的调整金额合计
                	BigDecimal totalAdjustamt = BigDecimal.ZERO;
                    // The entry's adjustamt is the sum of the thirteen field totals, which equals
                    // the sum of its sub-entries' sub_adjustamt when no field is null; e.g.
                    // sub-entries of 15 and 3 give 18.
                    totalAdjustamt = diff_g.add(diff_h).add(diff_k).add(diff_p).add(diff_q).add(diff_r)
                            .add(diff_m).add(diff_s).add(diff_t).add(diff_c).add(diff_x).add(diff_w).add(diff_y);

                    
                    //再设置外层的总金额
                	entry.set("diff_g", diff_g);
                	entry.set("diff_h", diff_h);
                	entry.set("diff_k", diff_k);
                	entry.set("diff_p", diff_p);
                	entry.set("diff_q", diff_q);
                	entry.set("diff_r", diff_r);
                	entry.set("diff_m", diff_m);
                	entry.set("diff_s", diff_s);
                	entry.set("diff_t", diff_t);
                	entry.set("diff_c", diff_c);
                	entry.set("diff_x", diff_x);
                	entry.set("diff_w", diff_w);
                	entry.set("diff_y", diff_y);
                	// Written last, so adjustamt agrees with the diff_ values just set on the
                	// entry.
                	entry.set("adjustamt", totalAdjustamt);
                }
            }
        }
	}
}
