/*
 * Blocks the start operation on stop/start settings while cost update apply bills with status A or
 * B exist for the same accounting organization or organization-and-material pair. validate queries
 * those bills once for the whole batch and indexes their bill numbers in two maps. It then checks
 * each setting being operated on against the map that matches its level.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 停启用校验
 */
public class StopSyncBillSetStartValidator extends AbstractValidator {

    /**
     * The query is not filtered by the batch's organizations, so one query serves every setting
     * checked in the loop below.
     */
    @Override
    public void validate() {
        //过滤条件为，单据状态为A或者B的单据
        QFilter q = new QFilter("billstatus","in",new String[]{"A","B"});
        //过滤出符合条件的单据
        DataSet applyBillDataSet = QueryServiceHelper.
                queryDataSet(this.getClass().getName(),
                        "cal_costupdateapplybill",
                        "calorg,entryentity.material,billno",
                        q.toArray(),null);
        //以核算组织为key，将查询出的billno封装成Map<String, Set<String>>类型
        Map<String, Set<String>> orgBillnoMap = new HashMap<>(16);
        //以核算组织和物料联合为key，将查询出的billno封装成Map<String, Set<String>>类型
        Map<String, Set<String>> orgMaterialBillnoMap = new HashMap<>(128);
        // Each row is one entry line, so a bill with three materials yields three rows. The sets
        // keep each bill number only once, both per organization and per organization-material
        // key.
        for (Row row : applyBillDataSet) {
            String calorg = row.getString("calorg");
            String material = row.getString("entryentity.material");
            String billno = row.getString("billno");
            //以核算组织为key，将查询出的billno封装成Map<String, Set<String>>类型

            Set<String> orgBillnos = orgBillnoMap.get(calorg);
            if(orgBillnos == null){
                orgBillnos = new HashSet<>(16);
                orgBillnos.add(billno);
                orgBillnoMap.put(calorg,orgBillnos);
            } else {
                orgBillnos.add(billno);
            }
            //以核算组织和物料联合为key，将查询出的billno封装成Map<String, Set<String>>类型
            String key = calorg + "_" + material;
            Set<String> orgMaterialBillnos = orgMaterialBillnoMap.get(key);
            if(orgMaterialBillnos == null){
                orgMaterialBillnos = new HashSet<>(128);
                orgMaterialBillnos.add(billno);
                orgMaterialBillnoMap.put(key,orgMaterialBillnos);
            }else{
                orgMaterialBillnos.add(billno);
            }

        }
        // The dataset is closed once every row has been copied into the maps, and the checks below
        // use only the maps.
        applyBillDataSet.close();
        //校验，取到当前的正在操作设置启动状态的单据，获取单据上的信息，比如核算组织，物料，停启用类型，停启用标识
        ExtendedDataEntity[] settings = getDataEntities();
        for (ExtendedDataEntity setting : settings) {
            DynamicObject settingInfo = setting.getDataEntity();
            String stoptype = settingInfo.getString("stoptype");
            DynamicObject calorg = settingInfo.getDynamicObject("calorg");
            DynamicObject material = settingInfo.getDynamicObject("material");
            boolean isfinish = settingInfo.getBoolean("isfinish");
            //取到当前的正在操作设置启动状态的单据的停启用终止状态，若为已终止
            if(isfinish){
                // A setting whose isfinish flag is true gets this error. The continue skips its
                // bill check, so it gets one message at most.
                String msg = ResManager.loadKDString("状态为已停止才允许启动服务。",
                        "StopSyncBillSetStartValidator_0",
                        "fi-cal-opplugin");
                addErrorMessage(setting,msg);
                continue;
            }
            //取到当前的正在操作设置启动状态的单据的停启用类型，若为inv类型，不进行校验
            if("inv".equals(stoptype)){
                continue;
            }
            //取到当前的正在操作设置启动状态的单据的停启用类型，若为核算组织级别，即判断单据的物料字段为空
            Set<String> billnos = null;
            // A setting with no material is checked at organization level, so any pending bill in
            // that organization blocks it. Otherwise only bills that have a line for that material
            // count.
            if(material == null){
                String calorgid = calorg.getString("id");
                billnos = orgBillnoMap.get(calorgid);
            }else{
                //不空，即物料级别
                String calorgid = calorg.getString("id");
                String materialid = material.getString("id");
                String key = calorgid + "_" + materialid;
                billnos = orgMaterialBillnoMap.get(key);
            }
            if(billnos != null && !billnos.isEmpty()){
                //存在未审核的成本更新申请单
                String errorMsg = ResManager.loadKDString("存在未审核的成本更新申请单：%1$s，不能启动服务，请稍后再试。",
                        "StopSyncBillSetStartValidator_1",
                        "fi-cal-opplugin");
                // The bill numbers are joined with commas into %1$s, for example {"B1","B2"} gives
                // "B1,B2". A HashSet keeps no fixed order, so the order may vary.
                errorMsg = String.format(errorMsg,String.join(",",billnos));
                addErrorMessage(setting,errorMsg);
            }


        }


    }
}
