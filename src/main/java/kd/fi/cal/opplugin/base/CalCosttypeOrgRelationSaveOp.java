/*
 * Validates and saves the rows of a cost-type relation entry, where each row links a cost account,
 * an accounting organization, an optional storage organization and a cost type, with a status and
 * dates. Only the first data entity is read, and its entry rows and its updateids text drive both
 * phases. The validator stops at the first failing row. It checks that the account is enabled,
 * that a storage organization is given under multi-factory accounting, and that the account and
 * organization combination is unique. Inside the transaction, listed stored rows are rewritten by
 * direct SQL and rows without an id are inserted through the save service.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本类型对应关系保存 的操作插件
 */
public class CalCosttypeOrgRelationSaveOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(CalCosttypeOrgRelationSaveOp.class);
	
	
	private static final String ID = "id";
	
	private static final String COST_TYPE = "costtype";
	
	private static final String COST_ACCOUNT = "costaccount";
	
	private static final String CAL_ORG = "calorg";
	
	private static final String STORAGE_ORG = "storageorgunit";
	
	private static final String BIZ_STATUS = "bizstatus";
	
	private static final String CONFIRM_DATE = "confirmdate";
	
	private static final String EFFECT_DATE = "effectdate";
	
	private static final String INVALID_DATE = "invaliddate";
	
	private static final String ENTRY_ENTITY = "entryentity";
	
	/**
	 * Holds the ids of stored rows that were edited; a row is treated as edited when this text
	 * contains its id.
	 */
	private static final String UPDATE_IDS = "updateids";
	
	
	/**
	 * Adds every field that the validator and the transaction phase read, so each one is loaded on
	 * the data entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		e.getFieldKeys().add(ID);
		e.getFieldKeys().add(COST_TYPE);
		e.getFieldKeys().add(COST_ACCOUNT);
		e.getFieldKeys().add(CAL_ORG);
		e.getFieldKeys().add(STORAGE_ORG);
		e.getFieldKeys().add(BIZ_STATUS);
		e.getFieldKeys().add(EFFECT_DATE);
		e.getFieldKeys().add(INVALID_DATE);
		e.getFieldKeys().add(CONFIRM_DATE);
		e.getFieldKeys().add(UPDATE_IDS);
	}
	
	
	
	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
        	@Override
        	public void validate(){
        		// Only the first data entity is read; its entry collection carries every row to
        		// check.
        		String updateIds = dataEntities[0].getDataEntity().getString(UPDATE_IDS);
        		DynamicObjectCollection coll =dataEntities[0].getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        		// Collects the account_org[_storage] keys already accepted in this save, so two
        		// new or changed rows with the same combination clash before either is stored.
        		Set<String> unionSet = new HashSet<>();
        		for(DynamicObject data:coll) {
        			String id = data.getString(ID);
        			// A non-blank id other than "0" marks a stored row. Such a row is checked only
        			// when updateids names it, and its uniqueness only when its account or
        			// organizations differ from the stored record.
        			if( !StringUtils.isBlank(id) && !"0".equals(id)) {
        				logger.info("-----onAddValidators-------updateIds="+updateIds);
                		if( !StringUtils.isBlank(updateIds) && updateIds.contains(id) ) {
        					if(!checkCostaccountEnable(data)){
        						addErrorMessage(dataEntities[0],ResManager.loadKDString("保存失败，账簿已禁用。", "CalCosttypeOrgRelationSaveOp_2", "fi-cal-opplugin", new Object[] {}));
        						// Each failure adds one message and ends validation, so later rows
        						// go unchecked.
        						return;
        					}else if(!checkMultifactoryaccount(data)){
        						addErrorMessage(dataEntities[0],ResManager.loadKDString("成本账簿已经启用多工厂核算，必须录入对应的库存组织。", "CalCosttypeOrgRelationSaveOp_1", "fi-cal-opplugin", new Object[] {}));
        						return;
        					}else if(checkValueChanged(data)){
        						if(!checkOrgCostaccountUnique(data,unionSet)) {
        							showOrgCostaccountUniqueMsg(data);
                					return;
                				}
                			}
        				}
        			}else {
						// New rows always get all three checks, uniqueness included.
						if(!checkCostaccountEnable(data)){
							addErrorMessage(dataEntities[0],ResManager.loadKDString("保存失败，账簿已禁用。", "CalCosttypeOrgRelationSaveOp_2", "fi-cal-opplugin", new Object[] {}));
							return;
						}else if(!checkMultifactoryaccount(data)){
    						addErrorMessage(dataEntities[0],ResManager.loadKDString("成本账簿已经启用多工厂核算，必须录入对应的库存组织。", "CalCosttypeOrgRelationSaveOp_1", "fi-cal-opplugin", new Object[] {}));
    						return;
    					}else if(!checkOrgCostaccountUnique(data,unionSet)) {
							showOrgCostaccountUniqueMsg(data);
        					return;
        				}
					}
        		}
        		unionSet.clear();
        	}
        	 
        	// Builds the duplicate message from names loaded for the accounting organization and
        	// the cost account. The storage organization name is added only when the accounting
        	// organization uses multi-factory accounting and the row has a storage organization.
        	private void showOrgCostaccountUniqueMsg(DynamicObject data) {
        			 DynamicObject calorg = data.getDynamicObject(CAL_ORG);//核算组织
         			 Long calorgid = calorg.getLong(ID);
         			 DynamicObject org = BusinessDataServiceHelper.loadSingle(calorgid, "bos_org");
         			 DynamicObject costAccount = data.getDynamicObject(COST_ACCOUNT);
         			 Long costAccountid = costAccount.getLong(ID);
         			 DynamicObject costAccountDB = BusinessDataServiceHelper.loadSingle(costAccountid, "cal_bd_costaccount");
         			if(checkOpenMultifactory(data) && data.getDynamicObject(STORAGE_ORG) != null){
         				DynamicObject storageorg = data.getDynamicObject(STORAGE_ORG);
        				Long storageorgid = storageorg.getLong(ID);
        				DynamicObject sorg = BusinessDataServiceHelper.loadSingle(storageorgid, "bos_org");
        				String content = String.format(ResManager.loadKDString("已存在核算组织【%1$s】成本账簿【%2$s】库存组织【%3$s】的成本类型对应关系。", "CalCosttypeOrgRelationSaveOp_4", "fi-cal-opplugin", new Object[] {}),
           				 		org.getString("name") ,costAccountDB.getString("name"),sorg.getString("name"));
						addErrorMessage(dataEntities[0], content);
         			}else {
         				String content = String.format(ResManager.loadKDString("已存在核算组织【%1$s】成本账簿【%2$s】的成本类型对应关系。", "CalCosttypeOrgRelationSaveOp_5", "fi-cal-opplugin", new Object[] {}),
           				 		org.getString("name") ,costAccountDB.getString("name"));
						addErrorMessage(dataEntities[0], content);
         			}
        	 }
		});
    }
	
	
	 /**
	  * Reads the multi-factory accounting parameter of the row's accounting organization; a row
	  * without one counts as not enabled.
	  */
	 private boolean checkOpenMultifactory(DynamicObject data) {
		// 核算组织是否启用多工厂核算 
		 DynamicObject calorg = data.getDynamicObject(CAL_ORG);
		 if(calorg != null){
			 return ParamsHelper.getMultifactoryaccountByCalOrg(calorg.getLong("id"));
		 }
		 return false;
	 }



	
	
	/**
	 * Stored rows named in updateids are updated with one batched SQL statement, and rows with a
	 * null or "0" id are inserted through the save service. Any other row is left as stored.
	 */
	@Override
	public void beginOperationTransaction(
			BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] infos = e.getDataEntities();
		if(infos!=null && infos.length>0) {
			String updateSql = "update t_cal_costtypeorg set fcostaccountid=?,fcosttypeid=?,fcalorgid=?,fstorageorgunitid=? where fid = ?";
			List<Object[]> updateList = new ArrayList<Object[]>();
			List<DynamicObject> insertList = new ArrayList<>();
			DynamicObjectCollection coll =infos[0].getDynamicObjectCollection(ENTRY_ENTITY);
			String updateIds = infos[0].getString(UPDATE_IDS);
			
			for(DynamicObject data:coll) {
				String id = data.getString(ID);
				DynamicObject info =setCalCosttypeorgRelation(data);
				if( id !=null && !"0".equals(id)) {
					if( !StringUtils.isBlank(updateIds) && updateIds.contains(id)) {
						// With no storage organization the column is written as 0 rather than
						// null; the multi-factory sync operation matches on that 0 when it expires
						// old rows.
						if(null == info.get(STORAGE_ORG)) {
							updateList.add(new Object[] { info.get(COST_ACCOUNT),info.get(COST_TYPE),info.get(CAL_ORG),0L,Long.parseLong(id)});
						}else {
							updateList.add(new Object[] {info.get(COST_ACCOUNT),info.get(COST_TYPE),info.get(CAL_ORG),info.get(STORAGE_ORG),Long.parseLong(id) });
						}
					}
				}else {
					insertList.add(info);
				}
			}
			// Updates run before inserts, and each step is skipped when its list is empty.
			if(updateList.size() >0)
				DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql,updateList);
			if(insertList.size()>0)
				SaveServiceHelper.save(insertList.toArray(new DynamicObject[ insertList.size()]));
		}

	}
	
	
	/**
	 * Copies the row's values onto a new cal_bd_costtypeorg object, storing primary keys for
	 * reference fields. Cost account, accounting organization and cost type must be set, while a
	 * missing storage organization leaves that field unset.
	 */
	private DynamicObject setCalCosttypeorgRelation(DynamicObject dynamic) {
		DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_bd_costtypeorg");
		info.set("costaccount",dynamic.getDynamicObject("costaccount").getPkValue());
		info.set("calorg",dynamic.getDynamicObject("calorg").getPkValue());
		
		if(dynamic.getDynamicObject("storageorgunit") !=null) {
			info.set("storageorgunit",dynamic.getDynamicObject("storageorgunit").getPkValue());
		}
		info.set("costtype",dynamic.getDynamicObject("costtype").getPkValue());
		info.set("bizstatus", dynamic.getString("bizstatus"));
		info.set("confirmdate",dynamic.getDate("confirmdate"));
		info.set("effectdate",dynamic.getDate("effectdate"));
		info.set("invaliddate",dynamic.getDate("invaliddate"));
		return info;
	}
	
	
	/**
	 * Returns false when an earlier row of this save, or another stored row with any id but this
	 * row's, has the same account and accounting organization, plus the same storage organization
	 * when one is set. Rows missing the account or the accounting organization pass unchecked.
	 */
	private boolean checkOrgCostaccountUnique(DynamicObject dynamic,Set<String> unionSet) {
		if(dynamic.getDynamicObject("costaccount")==null || dynamic.getDynamicObject("calorg")==null) {
			return true;
		}
		// Builds the in-save key. For example, account 10, organization 20 and storage
		// organization 30 give "10_20_30", and without a storage organization the key is just
		// "10_20".
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(dynamic.getDynamicObject("costaccount").getPkValue().toString());
		stringBuilder.append("_");		
		stringBuilder.append(dynamic.getDynamicObject("calorg").getPkValue().toString());
		QFilter filter = new QFilter("costaccount", "=", dynamic.getDynamicObject("costaccount").getPkValue());
		filter.and(new QFilter("calorg", "=", dynamic.getDynamicObject("calorg").getPkValue()));
		filter.and(new QFilter(ID, "!=", dynamic.getLong(ID)));
		// Without a storage organization the query does not filter on it, so any stored row for
		// the same account and organization counts as a clash.
		if(dynamic.getDynamicObject("storageorgunit") !=null) {
			stringBuilder.append("_");
			stringBuilder.append(dynamic.getDynamicObject("storageorgunit").getPkValue().toString());
			filter.and(new QFilter("storageorgunit", "=", dynamic.getDynamicObject("storageorgunit").getPkValue()));
		}
		DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "id",new QFilter[] {filter});
		if(infos !=null && infos.length>0) {
			return false;
		}else {
			if(unionSet.contains(stringBuilder.toString())) {
				return false;
			}
			// Only a row that passes records its key, so the first row with a combination wins and
			// later rows with it fail.
			unionSet.add(stringBuilder.toString());
		}
		return true;
		
	}
	
	//校验是否启用多工厂核算
	private boolean checkMultifactoryaccount(DynamicObject data) {
		//失效日期
		Date invaliddate = data.getDate(INVALID_DATE);
		//当前时间
		Date nowTime = TimeServiceHelper.now();
		//如果当前日期大于成本类型关系失效日期，则不需要校验
		if (nowTime.compareTo(invaliddate) > 0) {
			// A relation already past its invalid date is not held to the storage-organization
			// rule.
			return true;
		}
		//核算组织是否启用多工厂核算 
		if(checkOpenMultifactory(data)) {
			// When multi-factory accounting is enabled, the row must name a storage organization.
			DynamicObject storageorg = data.getDynamicObject(STORAGE_ORG);
			if(null == storageorg) {
				return false;
			}
		}
		return true;
	}

	
	
	/**
	 * Fails only when the stored account's enable value is non-blank and not "1"; a row without an
	 * account, or with an account that is not found, passes.
	 */
	private boolean checkCostaccountEnable(DynamicObject data) {
		DynamicObject costaccount = data.getDynamicObject(COST_ACCOUNT);
		if(costaccount !=null) {
			DynamicObject costaccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "enable", new QFilter("id", "=", costaccount.getPkValue()).toArray());
			if(costaccountDy !=null) {
				String enable = costaccountDy.getString("enable");
				if( !StringUtils.isBlank(enable) && !"1".equals(enable) ) {
					return false;
				}
			}
		}
		return true;
	}
	
	
	//判断核算组织和账簿字段是否发生变更
	private boolean checkValueChanged(DynamicObject data ) {
		// Loads the stored version of the row by its id to compare it with the edited values.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(data.getString(ID), "cal_bd_costtypeorg");
    	DynamicObject costaccountdb = dynamicObject.getDynamicObject(COST_ACCOUNT);
    	DynamicObject calorgdb = dynamicObject.getDynamicObject(CAL_ORG);
    	DynamicObject storageorgdb = dynamicObject.getDynamicObject(STORAGE_ORG);
    	DynamicObject costaccount = data.getDynamicObject(COST_ACCOUNT);
		DynamicObject calorg = data.getDynamicObject(CAL_ORG);
		DynamicObject storageorg = data.getDynamicObject(STORAGE_ORG);
		//核算组织和账簿字段是否发生变更
		if(costaccountdb!= null && calorgdb !=null && costaccount!=null && calorg !=null) {
			// Account and accounting organization are compared only when both sides have both
			// values set.
			if(costaccountdb.getPkValue().equals(costaccount.getPkValue()) == false  || calorgdb.getPkValue().equals(calorg.getPkValue()) == false ) {
				return true;
			}
		}
		//库存组织字段是否发生变更
		if(storageorg !=null) {
			// A storage organization that was added, removed or replaced counts as a change, while
			// both empty counts as no change.
			return storageorgdb==null ? true : storageorg.getPkValue().equals(storageorgdb.getPkValue()) == false;
		}else {
			if(storageorgdb!=null) {
				return true;
			}
		}
		return false;
	}
}
