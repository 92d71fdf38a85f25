/*
 * Moves an accounting organization's cost-type relations onto per-storage-organization rows,
 * taking the organization id from the targetcalorgid field of the first data entity. The validator
 * adds an error for each cost account of that organization whose organization neither has org
 * function "05" nor maps to any storage organization. In the transaction, each cost account of the
 * organization that already has relation rows gets its row without a storage organization expired
 * as of now. One new row is then inserted for each mapped storage organization that lacks a row.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本类型与组织对应关系
 */
public class CalCosttypeOrgRelationSynMultifactoryOp extends AbstractOperationServicePlugIn {
	/**
	 * Id of the accounting organization being switched; a blank value makes both the validator and
	 * the transaction do nothing.
	 */
	private static final String TARGET_CALORG_ID = "targetcalorgid";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add(TARGET_CALORG_ID);
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String targetcalorgid = dataEntities[0].getDataEntity().getString(TARGET_CALORG_ID);
				if (StringUtils.isBlank(targetcalorgid)) {
					return;
				}
				QFilter costAccountFilter = new QFilter("calorg", "=", Long.valueOf(targetcalorgid));
				DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,costtype", costAccountFilter.toArray());
				boolean errorFlag = false;
				for (DynamicObject dynamicObject : costAccounts) {
					Long calorgid = dynamicObject.getLong("calorg");
					// An organization with function "05" passes without needing a mapped storage
					// organization.
					boolean storageorgflag = OrgUnitServiceHelper.checkOrgFunction(calorgid, "05");
					if (storageorgflag) {
						continue;
					}
					List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(calorgid);
					if (null != orgList && orgList.size() != 0) {
						continue;
					}
					// 财务组织对应的库存组织不存在
					DynamicObject org = BusinessDataServiceHelper.loadSingle(calorgid, "bos_org");
					// The name stays null when the organization record is not found.
					String name = null;
					if (org != null) {
						name = org.getString("name");
					}
					String msg = String.format(
							ResManager.loadKDString(
									"%1$s核算组织“多工厂核算”修改失败，核算组织不存在对应的库存组织",
									"CalCosttypeOrgRelationSynMultifactoryOp_0", "fi-cal-opplugin",
									new Object[] {}),
							name);
					// Every failing cost account adds its own message rather than stopping at the
					// first.
					addErrorMessage(dataEntities[0], msg);
					errorFlag = true;
				}
				if (errorFlag) {
					return;
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String targetcalorgid = null;
		DynamicObject[] allDatas = e.getDataEntities();
		Date nowTime = TimeServiceHelper.now();
		if (allDatas == null || allDatas.length <= 0) {
			return;
		}
		targetcalorgid = allDatas[0].getString(TARGET_CALORG_ID);
		if (StringUtils.isBlank(targetcalorgid)) {
			return;
		}
		// Matches only the row whose storage organization is 0, as the save operation writes when
		// none is given, and whose dates are the fixed effect and invalid dates also used for the
		// new rows below.
		String updateSql = "update t_cal_costtypeorg set finvaliddate=? where fcostaccountid=? and fcalorgid=? and feffectdate=? and finvaliddate=? and fstorageorgunitid=?";
		// 1.查询账簿数据
		QFilter costAccountFilter = new QFilter("calorg", "=", Long.valueOf(targetcalorgid));
		DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,costtype", costAccountFilter.toArray());
		List<Object[]> updateList = new ArrayList<Object[]>(16);
		List<DynamicObject> insertList = new ArrayList<>(16);
		for (DynamicObject dynamicObject : costAccounts) {
			Long costaccountId = dynamicObject.getLong("id");
			Long calorgid = dynamicObject.getLong("calorg");
			// 根据账簿和核算组织查询已有的成本类型
			QFilter filter = new QFilter("costaccount", "=", costaccountId);
			filter.and("calorg", "=", calorgid);
			DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "costtype",
					filter.toArray());
			// Accounts with no relation row yet are skipped, so neither an expiry nor new rows are
			// made for them.
			if (null == infos || infos.length == 0) {
				continue;
			}
			// 2.执行失效SQL
			updateList.add(new Object[] { nowTime, costaccountId, calorgid,
					DateUtils.getDateByInt(2000, 0, 1, 0, 0, 0), DateUtils.getDateByInt(2999, 11, 31, 23, 59, 59),0L });
			// 3.查询该核算组织对应的库存组织
			List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(calorgid);
			// 4.以成本账簿核算组织库存组织构建数据。
			for (Long storageorgid : orgList) {
				QFilter qFilter = new QFilter("costaccount", "=", costaccountId);
				qFilter.and("calorg", "=", calorgid);
				qFilter.and("storageorgunit", "=", storageorgid);
				// Any existing row for this account, organization and storage organization
				// suppresses the insert, whatever its dates.
				DynamicObject[] reInfo = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "id", qFilter.toArray());
				// 已经存在该库存组织则不需要新增
				if (reInfo != null && reInfo.length > 0) {
					continue;
				}
				DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_bd_costtypeorg");
				info.set("costaccount", costaccountId);
				info.set("calorg", calorgid);
				info.set("storageorgunit", storageorgid);
				// The new row takes the cost type of the first relation row loaded for the account
				// and organization.
				info.set("costtype", infos[0].getDynamicObject("costtype").getPkValue());
				info.set("bizstatus", "1");
				info.set("confirmdate", nowTime);
				info.set("effectdate", DateUtils.getDateByInt(2000, 0, 1, 0, 0, 0));
				info.set("invaliddate", DateUtils.getDateByInt(2999, 11, 31, 23, 59, 59));
				insertList.add(info);
			}
		}
		// Expiry runs before the inserts, and both run within this operation's transaction.
		if (updateList.size() > 0)
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, updateList);
		if (insertList.size() > 0)
			SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));

	}
}
