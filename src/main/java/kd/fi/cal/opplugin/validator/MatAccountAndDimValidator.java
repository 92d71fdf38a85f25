/*
 * Stops material and material group rows from being saved when the material, or any material in
 * the group's subtree, already has business data in the same cost accounting range. A first pass
 * over the bills collects, per range, the material ids from the rows, and expands each material
 * group into its member materials. A second pass queries business data per range and adds one
 * combined error to each bill in that range that has a hit.
 */
package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.BizDataExistHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 描述: 校验物料和物料分类是否已发生业务数据
 **/
public class MatAccountAndDimValidator extends AbstractValidator {

    @Override
    public void validate() {

        new CalDbParamServiceHelper();
        // A non-empty result for this parameter skips the whole check.
        Map<String,String> dbParamMap = CalDbParamServiceHelper.getKeyOrgValueMap("ischeckexistdata");
        if(!dbParamMap.isEmpty()){
            return;
        }
        // Bills are kept in a list so the second pass can find the bills that belong to each range
        // after all ranges are collected.
        List<ExtendedDataEntity> entityList = new ArrayList<>(16);
        Map<Long,Set<Long>> calrangeAndMatsMap = new HashMap<>(16);
        Map<Long,Set<Long>> matGroupSonMap = new HashMap<>(16);
        Map<Long,Set<Long>> matGroupandMatMap = new HashMap<>(16);
        for(ExtendedDataEntity dataEntity:dataEntities){
            entityList.add(dataEntity);
            DynamicObject entityDym  = dataEntity.getDataEntity();
            Long calrangeId = entityDym.getDynamicObject("calrange").getLong("id");
            // Bills sharing a range share one set, so that range's materials are queried in a
            // single call; a new set is stored in the map only once a material is added to it.
            Set<Long> calrangeMatSet = calrangeAndMatsMap.get(calrangeId);
            if(calrangeMatSet == null){
                calrangeMatSet = new HashSet<Long>(16);
            }
            // The group expansion is rebuilt for each bill, but group-to-material results
            // accumulate in matGroupandMatMap across all bills.
            matGroupSonMap.clear();
            DynamicObjectCollection entrys = entityDym.getDynamicObjectCollection("entry");
            for(DynamicObject entry:entrys){
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject materialgroup = entry.getDynamicObject("materialgroup");
                // A row with a material is handled only as a material, even if it also has a
                // group.
                if(material != null){
                    Long matId = material.getLong("id");
                    calrangeMatSet.add(matId);
                    calrangeAndMatsMap.put(calrangeId,calrangeMatSet);
                    continue;
                }
                if(materialgroup != null){
                    String matGroupLongNum = materialgroup.getString("longnumber");
                    Long matGroupId = materialgroup.getLong("id");
                    DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
                    GroupProp group = (GroupProp) property;
                    String longNumberDLM = "";
                    if(group instanceof ParentBasedataProp){
                       longNumberDLM=((ParentBasedataProp)group).getLongNumberDLM();
                    }
                    // The like pattern matches only descendant groups whose long number starts
                    // with this group's long number plus the delimiter, so the group itself is
                    // added separately below.
                    QFilter groupFilter = new QFilter("longnumber","like",matGroupLongNum + longNumberDLM + "%");
                    //只获取id和名称
                    DynamicObject[] matGroups = BusinessDataServiceHelper.load("bd_materialgroup","id,name",groupFilter.toArray());
                    Set<Long> matGroupIdSet = new HashSet<Long>(16);
                    for(DynamicObject matGroup:matGroups){
                        matGroupIdSet.add(matGroup.getLong("id"));
                    }
                    matGroupIdSet.add(matGroupId);
                    matGroupSonMap.put(matGroupId,matGroupIdSet);
                }
            }
            List<OrmInput> allMatGroupIOs = new ArrayList<>(16);
            for(Map.Entry<Long,Set<Long>> matGroupEntry:matGroupSonMap.entrySet()){
                Long matGroupId = matGroupEntry.getKey();
                // Each query returns the group's id as a constant column, so every row is credited
                // to the group chosen on the entry rather than to the subgroup that holds it.
                OrmInput matGroupIO=new OrmInput(this.getClass().getName(),"bd_materialgroupdetail",
                        matGroupId+ " as matGroupId,material",new QFilter("group","in",matGroupEntry.getValue()).toArray());
                allMatGroupIOs.add(matGroupIO);
            }
            if(!allMatGroupIOs.isEmpty()){
                Algo algo = Algo.create(this.getClass().getName());
                // One dataset combines the rows of all group queries for this bill.
                DataSet matGroupDataSet = algo.createDataSet(allMatGroupIOs.toArray(new OrmInput[allMatGroupIOs.size()]));
                Long matGroupId;
                Long matId;
                for(Row row:matGroupDataSet){
                    matGroupId = row.getLong("matGroupId");
                    matId = row.getLong("material");
                    Set<Long> matIdS = matGroupandMatMap.get(matGroupId);
                    if(matIdS == null){
                        matIdS = new HashSet<>(16);
                    }
                    matIdS.add(matId);
                    // Expanded materials join the range's set, so a group with used materials is
                    // caught by the same business-data query as directly chosen materials.
                    calrangeMatSet.add(matId);
                    calrangeAndMatsMap.put(calrangeId,calrangeMatSet);
                    matGroupandMatMap.put(matGroupId,matIdS);
                }
                // The dataset is closed after it has been fully read.
                matGroupDataSet.close();
            }
        }
        for(Map.Entry<Long,Set<Long>> calrangeMapEntry : calrangeAndMatsMap.entrySet()){
            Long calrangeId = calrangeMapEntry.getKey();
            QFilter q = new QFilter("calrange","=",calrangeId);
            Set<Long> matsSet = calrangeMapEntry.getValue();
            // A range with no collected materials has nothing to query.
            if(matsSet == null || matsSet.isEmpty()){
                continue;
            }
            q.and("material","in",matsSet);
            // Business data is looked up for the range's materials, and the material values that
            // have data form the hit set.
            Map<String, Set<Object>> bizDataMap = BizDataExistHelper.getBizData(new String[]{"calrange.id","material"}, q);
            if(bizDataMap == null || bizDataMap.isEmpty()){
                continue;
            }
            Set<Object> existMatIdSet = bizDataMap.get("material");
            for(ExtendedDataEntity entity:entityList){
                DynamicObject dataEntity = entity.getDataEntity();
                // Only bills in the current range are matched against its hit set.
                if(calrangeId.compareTo(dataEntity.getLong("calrange.id"))!=0){
                    continue;
                }
                StringBuilder errorMsgBuilder = null,errorMatBuilder = null;
                String matFormat = ResManager.loadKDString("物料:%s","MatAccountAndDimValidator_1", "fi-cal-opplugin");
                StringBuilder errorMatGroupBuilder = null;
                String matGroupformat = ResManager.loadKDString("物料分类:%s","MatAccountAndDimValidator_2", "fi-cal-opplugin");
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
                for(DynamicObject entry:entrys) {
                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject materialgroup = entry.getDynamicObject("materialgroup");
                    if (material != null) {
                        Long matId = material.getLong("id");
                        // Material names with data are joined with commas, one per matching row.
                        if(existMatIdSet.contains(matId)){
                            if(errorMatBuilder == null){
                                errorMatBuilder = new StringBuilder();
                            }else{
                                errorMatBuilder.append(',');
                            }
                            errorMatBuilder.append(material.getLocaleString("name"));
                        }
                        continue;
                    }
                    if (materialgroup == null) {
                        continue;
                    }
                    Long matGroupId = materialgroup.getLong("id");
                    Set<Long> matIdSet = matGroupandMatMap.get(matGroupId);
                    if (matIdSet == null || matIdSet.isEmpty()) {
                        continue;
                    }
                    // A group is reported once per row, at its first member material with data.
                    for(Long matId:matIdSet){
                        if(existMatIdSet.contains(matId)){
                            if(errorMatGroupBuilder == null){
                                errorMatGroupBuilder = new StringBuilder();
                            }else{
                                errorMatGroupBuilder.append(',');
                            }
                            errorMatGroupBuilder.append(materialgroup.getLocaleString("name"));
                            break;
                        }
                    }
                }
                if(errorMatBuilder == null && errorMatGroupBuilder == null){
                    continue;
                }
                // Example: material A on one row and group G on another, where one of G's
                // materials has data, give the header, then "Material:A", a space, and "Material
                // group:G".
                errorMsgBuilder = new StringBuilder();
                errorMsgBuilder.append(ResManager.loadKDString("物料/物料分类已发生业务数据！", "MatAccountAndDimValidator_3", "fi-cal-opplugin"));
                if(errorMatBuilder != null){
                    errorMsgBuilder.append(String.format(matFormat,errorMatBuilder));
                    errorMsgBuilder.append(' ');
                }
                if(errorMatGroupBuilder != null){
                    errorMsgBuilder.append(String.format(matGroupformat,errorMatGroupBuilder));
                }
                addErrorMessage(entity,errorMsgBuilder.toString());
            }
        }
    }
}
