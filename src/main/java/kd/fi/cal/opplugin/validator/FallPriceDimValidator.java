/*
 * Validates fall-price provisioning settings in the current operation against each other and
 * against enabled settings already stored in cal_fallprice_setting. First, each setting's entries
 * must not repeat the same dimension key with overlapping age or expiry ranges. Second, within one
 * setting, material groups or warehouse groups must not nest. Third, across settings that share
 * the same calorg and costaccount key, no material may repeat, and no material group or warehouse
 * group may equal or contain another. validate runs the per-entity pass first, because it fills
 * the instance maps (keyed by data-entity index) and settingIds, which the database query and the
 * cross-setting checks then read.
 */
package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.common.enums.ProvisionWayEnum;

public class FallPriceDimValidator extends AbstractValidator {

    //key:单据序号，val:物料id集合
    private Map<Integer, List<Long>> billMaterialMap = new HashMap<>(16);
    //key：物料id，val:物料数据
    private Map<Long, DynamicObject> materialDycMap = new HashMap<>(16);
    //key：单据序号，val:物料分类集合
    private Map<Integer, List<DynamicObject>> billIndexMatGroupNumMap = new HashMap<>(16);
    //key：单据序号，val:仓库分组集合
    private Map<Integer, List<DynamicObject>> billIndexWareGroupNumMap = new HashMap<>(16);
    //key：单据序号，val:核算组织 + "," + 成本账簿
    private Map<Integer, String> billIndexCalOrgAccountMap = new HashMap<>(16);
    //当前操作中已存在于数据库的方案id
    private List<Long> settingIds = new ArrayList<>(16);

    /**
     * The order matters: checkCurOpSetting must fill billIndexCalOrgAccountMap and settingIds
     * before querySettingDbMap uses them as filters, and the three between-setting checks read
     * both the instance maps and the local maps the query fills.
     */
    @Override
    public void validate() {
        //单据内校验
        checkCurOpSetting();
        //方案间校验
        //key:成本中心+"," + 成本核算维度 , val:{key:方案编码, val:{key:物料id}}
        Map<String, Map<String, List<Long>>> calOrgAcctSettingMatDbMap = new HashMap<>(16);
        //key：方案编码，val:方案名称
        Map<String, String> settingNumNameDbMap = new HashMap<>(16);
        //key:方案编码，val:物料数据
        Map<String, DynamicObject> settingNumMatDycMap = new HashMap<>(16);
        //key:成本中心+"," + 成本核算维度 , val:{key:方案编码, val:{key:物料分类id}}
        Map<String, Map<String, List<DynamicObject>>> calOrgAcctMatSettingGroupDbMap = new HashMap<>(16);
        //key:成本中心+"," + 成本核算维度 , val:{key:方案编码, val:{key:仓库分组id}}
        Map<String, Map<String, List<DynamicObject>>> calOrgAcctSettingWareGroupDbMap = new HashMap<>(16);
        //查询方案，每个方案中的物料，物料分类。按照成本中心+"," + 成本核算维度分组
        querySettingDbMap(calOrgAcctSettingMatDbMap, settingNumMatDycMap, calOrgAcctMatSettingGroupDbMap, calOrgAcctSettingWareGroupDbMap, settingNumNameDbMap);
        //方案间物料校验
        checkMatBetweenSetting(calOrgAcctSettingMatDbMap, settingNumNameDbMap);
        //方案间物料分类校验
        checkMatGroupBetweenSetting(calOrgAcctMatSettingGroupDbMap);
        //方案间仓库分组校验
        checkWareGroupBetweenSetting(calOrgAcctSettingWareGroupDbMap);
    }

    /**
     * Makes one pass over the entities to run the per-setting checks and collect data, then runs
     * the in-setting nesting checks for material groups and warehouse groups, which need every
     * entity collected first.
     */
    private void checkCurOpSetting() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            // This index is later used directly as a position in this.dataEntities to attach
            // errors, so every map keyed by it relies on that index matching the array position.
            Integer dataIndex = entity.getDataEntityIndex();
            //按照维度key分组，ageFrom, ageTo, seq
            Map<String, List<Integer[]>> dimAgeMap = new HashMap<>(16);
            DynamicObject settingDyc = entity.getDataEntity();
            String provisionWay = settingDyc.getString("provisionway");
            //获取单据中成本中心，成本核算维度，方案id，用于方案间校验
            getSettingInfo(dataIndex, settingDyc);
            DynamicObjectCollection entryDycs = settingDyc.getDynamicObjectCollection("entry");
            //不能为空
            if (entryDycs.isEmpty()) {
                addErrorMessage(entity, ResManager.loadKDString("分录不允许为空", "FallPriceDimValidator_0", "fi-cal-opplugin", new Object[0]));
                // Skipping here leaves this setting without material or group data, so it takes no
                // part in the between-setting checks beyond its org key.
                continue;
            }
            checkDimOverlap(entity, dimAgeMap, provisionWay);
            //从分录中获取物料、物料分类、仓库分组，用于本单据内和方案间的校验
            getMatAndGroupInfo(dataIndex, settingDyc, provisionWay);

        }
        //校验物料分类
        validateEntryMaterial();
        //校验仓库分组
        validateEntryWarehouseGroup();
    }

    /**
     * Reports a setting whose own warehouse groups include one group nested under another. Long
     * numbers from all settings are flattened into one list to find nested pairs, and then a pair
     * only counts if one setting holds both numbers, so nesting across different settings is not
     * reported here.
     */
    private void validateEntryWarehouseGroup() {
        String longNumberDLM = FallPriceHelper.getWareGroupDLM();
        // Per-setting lists of long numbers, used to decide which setting owns a nested pair; an
        // entry is removed once its setting has been reported.
        Map<Integer, List<String>> longNumberMap = new HashMap<>(this.billIndexWareGroupNumMap.size());
        List<String> groupLongNumList = new ArrayList<>(16);
        for (Map.Entry<Integer, List<DynamicObject>> billWarehouseGroup : this.billIndexWareGroupNumMap.entrySet()) {
            List<DynamicObject> warehouseGroupList = billWarehouseGroup.getValue();
            Integer key = billWarehouseGroup.getKey();
            if (warehouseGroupList != null && key != null) {
                longNumberMap.put(key, new ArrayList<>(warehouseGroupList.size()));
                for (DynamicObject warehouseGroup : warehouseGroupList) {
                    longNumberMap.get(key).add(warehouseGroup.getString("longnumber"));
                    groupLongNumList.add(warehouseGroup.getString("longnumber"));
                }
            }
        }
        // Compares every ordered pair of positions. Equal long numbers never count as nesting,
        // because the test needs the delimiter after the shorter number; with delimiter D, "A" and
        // "A"+D+"B" match, but "A" and "AB" do not.
        for (int i = 0; i < groupLongNumList.size(); i++) {
            String numberOne = groupLongNumList.get(i);
            for (int j = 0; j < groupLongNumList.size(); j++) {
                if (i != j) {
                    String numberTwo = groupLongNumList.get(j);
                    if (numberOne.startsWith(numberTwo + longNumberDLM) && !numberOne.equals(numberTwo)) {
                        // Finds the first setting holding both numbers. Removing it and breaking
                        // at once means each setting gets this error at most once, and the removal
                        // is safe only because the loop stops right after it.
                        for (Map.Entry<Integer, List<String>> billWarehouseGroup : longNumberMap.entrySet()) {
                            if (billWarehouseGroup.getValue().contains(numberOne) && billWarehouseGroup.getValue().contains(numberTwo)) {
                                this.addErrorMessage(
                                        this.dataEntities[billWarehouseGroup.getKey()],
                                        ResManager.loadKDString("计提方案内仓库分组不允许存在包含关系", "FallPriceDimValidator_8", "fi-cal-opplugin", new Object[0])
                                );
                                longNumberMap.remove(billWarehouseGroup.getKey());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 物料分类校验
     */
    private void validateEntryMaterial() {
        // Same nesting rule as validateEntryWarehouseGroup, applied to material group long numbers
        // with the material-group delimiter; only nesting inside one setting is reported.
        String longNumberDLM = FallPriceHelper.getMatGroupDLM();
        Map<Integer, List<String>> longNumberMap = new HashMap<>(this.billIndexMatGroupNumMap.size());
        List<String> groupLongNumList = new ArrayList<>(16);
        for (Map.Entry<Integer, List<DynamicObject>> billMaterialGroup : this.billIndexMatGroupNumMap.entrySet()) {
            List<DynamicObject> materialGroupList = billMaterialGroup.getValue();
            Integer key = billMaterialGroup.getKey();
            if (materialGroupList != null && key != null) {
                longNumberMap.put(key, new ArrayList<>(materialGroupList.size()));
                for (DynamicObject materialGroup : materialGroupList) {
                    longNumberMap.get(key).add(materialGroup.getString("longnumber"));
                    groupLongNumList.add(materialGroup.getString("longnumber"));
                }
            }
        }
        for (int i = 0; i < groupLongNumList.size(); i++) {
            String numberOne = groupLongNumList.get(i);
            for (int j = 0; j < groupLongNumList.size(); j++) {
                if (i != j) {
                    String numberTwo = groupLongNumList.get(j);
                    if (numberOne.startsWith(numberTwo + longNumberDLM) && !numberOne.equals(numberTwo)) {
                        for (Map.Entry<Integer, List<String>> billMaterialGroup : longNumberMap.entrySet()) {
                            if (billMaterialGroup.getValue().contains(numberOne) && billMaterialGroup.getValue().contains(numberTwo)) {
                                this.addErrorMessage(
                                        this.dataEntities[billMaterialGroup.getKey()],
                                        ResManager.loadKDString("计提方案内物料分类不允许存在包含关系",
                                                "FallPriceDimValidator_1", "fi-cal-opplugin", new Object[0]));
                                // Removing the setting stops repeat messages for its other nested
                                // pairs; the break keeps the removal from disturbing the ongoing
                                // iteration.
                                longNumberMap.remove(billMaterialGroup.getKey());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取方案配置信息成本中心、成本维度
     *
     * @param dataIndex
     * @param settingDyc
     */
    private void getSettingInfo(Integer dataIndex, DynamicObject settingDyc) {
        // Builds the org key that groups settings for the between-setting checks; settings with
        // different keys are never compared.
        DynamicObject calOrgDyc = settingDyc.getDynamicObject("calorg");
        DynamicObject accountDyc = settingDyc.getDynamicObject("costaccount");
        if (calOrgDyc != null) {
            // Key format is calorg pk, a comma, then costaccount pk, for example "100,200", or
            // "100,0" when no costaccount is set. When calorg is null no key is stored for this
            // index.
            String calOrgAccountStr = calOrgDyc.getPkValue() + ",";
            // 未设置成本核算维度时记为0
            if (accountDyc == null) {
                calOrgAccountStr += "0";
            } else {
                calOrgAccountStr += accountDyc.getPkValue();
            }
            this.billIndexCalOrgAccountMap.put(dataIndex, calOrgAccountStr);
        }
        // Only settings already saved get their id recorded; querySettingDbMap excludes these ids
        // so a setting being saved is not compared with its own stored copy.
        if (settingDyc.getDataEntityState().getFromDatabase()) {
            this.settingIds.add((Long) settingDyc.getPkValue());
        }
    }

    /**
     * 物料、仓库分组、物料分类
     *
     * @param dataIndex
     * @param settingDyc
     * @param provisionWay
     */
    private void getMatAndGroupInfo(Integer dataIndex, DynamicObject settingDyc, String provisionWay) {
        // Only the branch matching the setting's provision way collects anything, so each setting
        // fills at most one of the three maps; entries whose reference is null are skipped.
        for (DynamicObject entry : settingDyc.getDynamicObjectCollection("entry")) {
            if (ProvisionWayEnum.MATERIAL.getValue().equals(provisionWay)) {
                DynamicObject materialDyc = entry.getDynamicObject("material");
                if (materialDyc != null) {
                    this.billMaterialMap.putIfAbsent(dataIndex, new ArrayList<>(16));
                    this.billMaterialMap.get(dataIndex).add((Long) materialDyc.getPkValue());
                    // Keeps the full material object so that later duplicate messages can show its
                    // number and name.
                    this.materialDycMap.put((Long) materialDyc.getPkValue(), materialDyc);
                }
            } else if (ProvisionWayEnum.MATERIALGROUP.getValue().equals(provisionWay)) {
                DynamicObject matGroupDyc = entry.getDynamicObject("materialgroup");
                if (matGroupDyc != null) {
                    this.billIndexMatGroupNumMap.putIfAbsent(dataIndex, new ArrayList<>(16));
                    this.billIndexMatGroupNumMap.get(dataIndex).add(matGroupDyc);
                }
            } else if (ProvisionWayEnum.WAREHOUSEGROUP.getValue().equals(provisionWay)) {
                DynamicObject wareGroupDyc = entry.getDynamicObject("warehousegroup");
                if (wareGroupDyc != null) {
                    this.billIndexWareGroupNumMap.putIfAbsent(dataIndex, new ArrayList<>(16));
                    this.billIndexWareGroupNumMap.get(dataIndex).add(wareGroupDyc);
                }
            }
        }
    }

    /**
     * 仓库分组 方案间校验
     *
     * @param calOrgAcctSettingWareGroupNoMatDbMap
     */
    private void checkWareGroupBetweenSetting(Map<String, Map<String, List<DynamicObject>>> calOrgAcctSettingWareGroupNoMatDbMap) {
        // For every warehouse group of every setting in this operation, reports overlaps with
        // other settings in the same operation and org key, and then with stored settings under
        // that key.
        String longNumberDLM = FallPriceHelper.getWareGroupDLM();
        for (Map.Entry<Integer, List<DynamicObject>> billWareGroupNoMat : this.billIndexWareGroupNumMap.entrySet()) {
            List<DynamicObject> warehouseGroupDycs = billWareGroupNoMat.getValue();
            // Looks up the key of the current setting; the stored-settings map is looked up by it
            // further down.
            String calOrgAcctStr = this.billIndexCalOrgAccountMap.get(billWareGroupNoMat.getKey());
            for (DynamicObject warehouseGroupDyc : warehouseGroupDycs) {
                //仓库分组 number、longnumber、level
                String curNum = warehouseGroupDyc.getString("number");
                String curLNum = warehouseGroupDyc.getString("longnumber");
                int curLevel = warehouseGroupDyc.getInt("level");
                //和当前操作内的其他单据进行校验
                for (Map.Entry<Integer, List<DynamicObject>> billWareGroupNoMatOther : this.billIndexWareGroupNumMap.entrySet()) {
                    // A new builder for each other setting, so each error message lists one other
                    // setting's details.
                    StringBuilder wareGroupNumNameSb = new StringBuilder();
                    //是否是同一个成本中心+成本核算维度
                    boolean calOrgAccountEqual = this.billIndexCalOrgAccountMap.get(billWareGroupNoMat.getKey()).equals(this.billIndexCalOrgAccountMap.get(billWareGroupNoMatOther.getKey()));
                    // Skipping the same index prevents a setting from matching its own groups;
                    // only settings with equal org keys are compared.
                    if (!billWareGroupNoMat.getKey().equals(billWareGroupNoMatOther.getKey()) && calOrgAccountEqual) {
                        List<DynamicObject> warehouseGroupOtherDycs = billWareGroupNoMatOther.getValue();
                        for (DynamicObject warehouseGroupOtherDyc : warehouseGroupOtherDycs) {
                            String otherNum = warehouseGroupOtherDyc.getString("number");
                            String otherLNum = warehouseGroupOtherDyc.getString("longnumber");
                            int otherLevel = warehouseGroupOtherDyc.getInt("level");
                            // Two groups overlap when their numbers are equal or when one long
                            // number starts with the other plus the delimiter and has a higher
                            // level. For example, "A" at level 1 and "A"+D+"B" at level 2 overlap,
                            // with the second group inside the first.
                            boolean curContainOther = curNum.equals(otherNum) || (curLNum.startsWith(otherLNum + longNumberDLM) && curLevel > otherLevel);
                            boolean otherContainCur = curNum.equals(otherNum) || (otherLNum.startsWith(curLNum + longNumberDLM) && otherLevel > curLevel);
                            DynamicObject otherBillDyc = this.dataEntities[billWareGroupNoMatOther.getKey()].getDataEntity();
                            String settingNumber = otherBillDyc.getString("number");
                            String settingName = otherBillDyc.getString("name");
                            if (curContainOther || otherContainCur) {
                                // The header naming the other setting is added only once, before
                                // the first matching group, and each match then appends one group
                                // after a separator.
                                if (wareGroupNumNameSb.length() <= 0) {
                                    String settingFmt = ResManager.loadKDString("方案编号：%1$s，方案名称：%2$s", "FallPriceDimValidator_6", "fi-cal-opplugin", new Object[0]);
                                    wareGroupNumNameSb.append(String.format(settingFmt, settingNumber, settingName));
                                }
                                String wareGroupFmt = ResManager.loadKDString("仓库分组编号：%1$s，仓库分组名称：%2$s", "FallPriceDimValidator_9", "fi-cal-opplugin", new Object[0]);
                                wareGroupNumNameSb.append("，");
                                // The message lists the current setting's group, not the matching
                                // group from the other setting.
                                wareGroupNumNameSb.append(String.format(wareGroupFmt, warehouseGroupDyc.getString("number"), warehouseGroupDyc.getString("name")));
                            }
                        }
                        // Raised against the current setting. Because the outer loop also visits
                        // the other setting, both sides of a clash get their own error.
                        this.addDupError(wareGroupNumNameSb,
                                ResManager.loadKDString("已存在重复仓库分组, %1$s, 请确认。",
                                        "FallPriceDimValidator_14", "fi-cal-opplugin", new Object[0]), billWareGroupNoMat.getKey());
                    }
                }
                //与数据库中的方案比较
                Map<String, List<DynamicObject>> settingNumWareGroupNoMatDbsMap = calOrgAcctSettingWareGroupNoMatDbMap.get(calOrgAcctStr);
                if (settingNumWareGroupNoMatDbsMap == null) {
                    continue;
                }
                for (Map.Entry<String, List<DynamicObject>> settingNumWareGroupNoMatDbs : settingNumWareGroupNoMatDbsMap.entrySet()) {
                    StringBuilder warehouseGroupNumNameSb = new StringBuilder();
                    for (DynamicObject settingNumWareGroupNoMatDb : settingNumWareGroupNoMatDbs.getValue()) {
                        // These aliases come from the select list in querySettingDbMap, one row
                        // per stored entry.
                        String otherNum = settingNumWareGroupNoMatDb.getString("warehousegroupnum");
                        String otherLNum = settingNumWareGroupNoMatDb.getString("warehousegrouplnum");
                        int otherLevel = settingNumWareGroupNoMatDb.getInt("warehousegrouplevel");
                        boolean curContainOther = curNum.equals(otherNum) || (curLNum.startsWith(otherLNum + longNumberDLM) && curLevel > otherLevel);
                        boolean otherContainCur = curNum.equals(otherNum) || (otherLNum.startsWith(curLNum + longNumberDLM) && otherLevel > curLevel);
                        String settingNumber = settingNumWareGroupNoMatDb.getString("settingnumber");
                        String settingName = settingNumWareGroupNoMatDb.getString("settingname");
                        String warehouseGroupName = settingNumWareGroupNoMatDb.getString("warehousegroupname");
                        if (curContainOther || otherContainCur) {
                            if (warehouseGroupNumNameSb.length() <= 0) {
                                String settingFmt = ResManager.loadKDString("方案编号：%1$s，方案名称：%2$s", "FallPriceDimValidator_6", "fi-cal-opplugin", new Object[0]);
                                warehouseGroupNumNameSb.append(String.format(settingFmt, settingNumber, settingName));
                            }
                            String wareGroupFmt = ResManager.loadKDString("仓库分组编号：%1$s，仓库分组名称：%2$s", "FallPriceDimValidator_9", "fi-cal-opplugin", new Object[0]);
                            warehouseGroupNumNameSb.append("，");
                            // Unlike the in-operation check, this lists the stored setting's
                            // matching group number and name.
                            warehouseGroupNumNameSb.append(String.format(wareGroupFmt, otherNum, warehouseGroupName));
                        }
                    }
                    // One error per stored setting that has at least one overlapping group;
                    // addDupError stays silent if nothing matched.
                    this.addDupError(warehouseGroupNumNameSb,
                            ResManager.loadKDString("已存在重复仓库分组, %1$s, 请确认。",
                                    "FallPriceDimValidator_14", "fi-cal-opplugin", new Object[0]), billWareGroupNoMat.getKey());
                }
            }
        }
    }

    /**
     * 物料分类 方案间校验
     *
     * @param calOrgAcctMatSettingGroupDbMap
     */
    private void checkMatGroupBetweenSetting(Map<String, Map<String, List<DynamicObject>>> calOrgAcctMatSettingGroupDbMap) {
        //物料分类长编码分隔符
        String longNumberDLM = FallPriceHelper.getMatGroupDLM();
        for (Map.Entry<Integer, List<DynamicObject>> billMaterialGroup : this.billIndexMatGroupNumMap.entrySet()) {
            DynamicObject curSettingDyc = this.dataEntities[billMaterialGroup.getKey()].getDataEntity();
            // The material group standard is part of the match: groups under different standards
            // never clash. A missing standard is replaced by the same fixed constant used for
            // stored rows, so missing values compare equal.
            Object curMgs = curSettingDyc.getDynamicObject("materialgroupstandard");
            // curMgs ends up holding a Long in both branches, which makes the later equals calls
            // compare values.
            curMgs = curMgs == null ? 730148448254487552L : ((DynamicObject) curMgs).getLong("id");
            List<DynamicObject> materialGroupDycs = billMaterialGroup.getValue();
            String calOrgAcctStr = this.billIndexCalOrgAccountMap.get(billMaterialGroup.getKey());
            for (DynamicObject materialGroupDyc : materialGroupDycs) {
                //物料分类 number、longnumber、level
                String curNum = materialGroupDyc.getString("number");
                String curLNum = materialGroupDyc.getString("longnumber");
                int curLevel = materialGroupDyc.getInt("level");
                //和当前操作内的其他单据进行校验
                for (Map.Entry<Integer, List<DynamicObject>> billMaterialGroupOther : this.billIndexMatGroupNumMap.entrySet()) {
                    StringBuilder materialGroupNumNameSb = new StringBuilder();
                    //是否是同一个成本中心+成本核算维度
                    boolean calOrgAccountEqual = this.billIndexCalOrgAccountMap.get(billMaterialGroup.getKey()).equals(this.billIndexCalOrgAccountMap.get(billMaterialGroupOther.getKey()));
                    if (!billMaterialGroup.getKey().equals(billMaterialGroupOther.getKey()) && calOrgAccountEqual) {
                        DynamicObject otherSettingDyc = this.dataEntities[billMaterialGroupOther.getKey()].getDataEntity();
                        Object otherMgs = otherSettingDyc.getDynamicObject("materialgroupstandard");
                        otherMgs = otherMgs == null ? 730148448254487552L : ((DynamicObject) otherMgs).getLong("id");
                        List<DynamicObject> materialGroupOtherDycs = billMaterialGroupOther.getValue();
                        for (DynamicObject materialGroupOtherDyc : materialGroupOtherDycs) {
                            String otherNum = materialGroupOtherDyc.getString("number");
                            String otherLNum = materialGroupOtherDyc.getString("longnumber");
                            int otherLevel = materialGroupOtherDyc.getInt("level");
                            boolean curContainOther = curNum.equals(otherNum) || (curLNum.startsWith(otherLNum + longNumberDLM) && curLevel > otherLevel);
                            boolean otherContainCur = curNum.equals(otherNum) || (otherLNum.startsWith(curLNum + longNumberDLM) && otherLevel > curLevel);
                            DynamicObject otherBillDyc = this.dataEntities[billMaterialGroupOther.getKey()].getDataEntity();
                            String settingNumber = otherBillDyc.getString("number");
                            String settingName = otherBillDyc.getString("name");
                            boolean curMgsEqualsOtherMgs = curMgs.equals(otherMgs);
                            // Requires the same standard and then the same overlap rule as
                            // warehouse groups: equal number, or strict nesting by long number
                            // with a greater level.
                            if (curMgsEqualsOtherMgs && (curContainOther || otherContainCur)) {
                                if (materialGroupNumNameSb.length() <= 0) {
                                    String settingFmt = ResManager.loadKDString("方案编号：%1$s，方案名称：%2$s", "FallPriceDimValidator_6", "fi-cal-opplugin", new Object[0]);
                                    materialGroupNumNameSb.append(String.format(settingFmt, settingNumber, settingName));
                                }
                                String matgroupFmt = ResManager.loadKDString("物料分类编号：%1$s，物料分类名称：%2$s", "FallPriceDimValidator_7", "fi-cal-opplugin", new Object[0]);
                                materialGroupNumNameSb.append("，");
                                // Lists the current setting's material group.
                                materialGroupNumNameSb.append(String.format(matgroupFmt,
                                        materialGroupDyc.getString("number"), materialGroupDyc.getString("name")));
                            }
                        }
                        this.addDupError(materialGroupNumNameSb,
                                ResManager.loadKDString("已存在重复物料分类, %1$s, 请确认！",
                                        "FallPriceDimValidator_13", "fi-cal-opplugin", new Object[0]),
                                billMaterialGroup.getKey());
                    }
                }
                //与数据库中的方案比较
                Map<String, List<DynamicObject>> settingNumMatGroupDbsMap = calOrgAcctMatSettingGroupDbMap.get(calOrgAcctStr);
                // Without stored settings under this org key there is nothing more to compare for
                // this group.
                if (settingNumMatGroupDbsMap == null) {
                    continue;
                }
                for (Map.Entry<String, List<DynamicObject>> settingNumMatGroupDbs : settingNumMatGroupDbsMap.entrySet()) {
                    StringBuilder materialGroupNumNameSb = new StringBuilder();
                    for (DynamicObject settingNumMatGroupDb : settingNumMatGroupDbs.getValue()) {
                        String otherNum = settingNumMatGroupDb.getString("materialgroupnum");
                        String otherLNum = settingNumMatGroupDb.getString("materialgrouplnum");
                        // The "level" alias is the material group level in the select list of
                        // querySettingDbMap.
                        int otherLevel = settingNumMatGroupDb.getInt("level");
                        boolean curContainOther = curNum.equals(otherNum) || (curLNum.startsWith(otherLNum + longNumberDLM) && curLevel > otherLevel);
                        boolean otherContainCur = curNum.equals(otherNum) || (otherLNum.startsWith(curLNum + longNumberDLM) && otherLevel > curLevel);
                        String settingNumber = settingNumMatGroupDb.getString("settingnumber");
                        String settingName = settingNumMatGroupDb.getString("settingname");
                        String materialGroupName = settingNumMatGroupDb.getString("materialgroupname");
                        long otherDbMgs = settingNumMatGroupDb.getLong("materialgroupstandard");
                        // A stored standard of 0 is mapped to the same constant used for a missing
                        // standard in this operation, so the two cases compare equal.
                        otherDbMgs = otherDbMgs == 0 ? 730148448254487552L : otherDbMgs;
                        // otherDbMgs is autoboxed to Long, so equals against the Long in curMgs
                        // compares numeric values.
                        boolean curMgsEqualsOtherMgs = curMgs.equals(otherDbMgs);
                        if (curMgsEqualsOtherMgs && (curContainOther || otherContainCur)) {
                            if (materialGroupNumNameSb.length() <= 0) {
                                String settingFmt = ResManager.loadKDString("方案编号：%1$s，方案名称：%2$s", "FallPriceDimValidator_6", "fi-cal-opplugin", new Object[0]);
                                materialGroupNumNameSb.append(String.format(settingFmt, settingNumber, settingName));
                            }
                            String matgroupFmt = ResManager.loadKDString("物料分类编号：%1$s，物料分类名称：%2$s", "FallPriceDimValidator_7", "fi-cal-opplugin", new Object[0]);
                            materialGroupNumNameSb.append("，");
                            // Lists the stored setting's material group number and name.
                            materialGroupNumNameSb.append(String.format(matgroupFmt, otherNum, materialGroupName));
                        }
                    }
                    this.addDupError(materialGroupNumNameSb,
                            ResManager.loadKDString("已存在重复物料分类, %1$s, 请确认！",
                                    "FallPriceDimValidator_13", "fi-cal-opplugin", new Object[0]),
                            billMaterialGroup.getKey());
                }
            }
        }
    }

    /**
     * 报错物料分类、物料、仓库分类重复
     *
     * @param numNameSb
     * @param msgFormat
     * @param index
     */
    private void addDupError(StringBuilder numNameSb, String msgFormat, Integer index) {
        // Acts as the one place that turns a filled builder into an error; callers always call it,
        // and an empty builder means nothing matched and no message is added.
        String numNameMsg = numNameSb.toString();
        if (numNameMsg.length() > 0) {
            // The builder text fills the single placeholder of msgFormat, and the error is
            // attached to the entity at that index.
            this.addErrorMessage(this.dataEntities[index], String.format(msgFormat, numNameMsg));
        }
    }

    /**
     * 物料方案间校验
     *
     * @param calOrgAcctSettingMatDbMap
     * @param settingNumNameDbMap
     */
    private void checkMatBetweenSetting(Map<String, Map<String, List<Long>>> calOrgAcctSettingMatDbMap, Map<String, String> settingNumNameDbMap) {
        // billMaterialMap  key:单据序号，val:物料id集合
        for (Map.Entry<Integer, List<Long>> billMaterial : this.billMaterialMap.entrySet()) {
            //当前单据的 成本中心 + 成本核算维度
            String calOrgAcctStr = this.billIndexCalOrgAccountMap.get(billMaterial.getKey());
            //校验单据之间物料是否重复
            for (Map.Entry<Integer, List<Long>> billMaterialOther : this.billMaterialMap.entrySet()) {
                // Only settings whose org keys are equal are compared.
                boolean calOrgAccountEqual = calOrgAcctStr.equals(this.billIndexCalOrgAccountMap.get(billMaterialOther.getKey()));
                if (!billMaterial.getKey().equals(billMaterialOther.getKey()) && calOrgAccountEqual) {
                    StringBuilder materialNumNameSb = new StringBuilder();
                    // The list is copied because retainAll changes its receiver, and the original
                    // list in billMaterialMap must stay whole for later pairs.
                    List<Long> materialIds = new ArrayList<>(billMaterial.getValue());
                    //求多个集合的交集，单据间如果物料重复，报错
                    materialIds.retainAll(billMaterialOther.getValue());
                    DynamicObject otherBillDyc = this.dataEntities[billMaterialOther.getKey()].getDataEntity();
                    String settingNumber = otherBillDyc.getString("number");
                    String settingName = otherBillDyc.getString("name");
                    // Called even when the intersection is empty; addDupMatError then adds no
                    // error. Because both orders of each pair are visited, each of the two
                    // settings gets its own error.
                    this.addDupMatError(materialIds, materialNumNameSb, settingNumber, settingName, billMaterial.getKey());
                }
            }
            //校验单据数据库方案物料是否重复
            Map<String, List<Long>> settingNumMatDbIdsMap = calOrgAcctSettingMatDbMap.get(calOrgAcctStr);
            // With no stored material settings under this key, only the in-operation comparison
            // applies.
            if (settingNumMatDbIdsMap == null) {
                continue;
            }
            for (Map.Entry<String, List<Long>> settingNumMatDbIds : settingNumMatDbIdsMap.entrySet()) {
                StringBuilder materialNumNameSb = new StringBuilder();
                List<Long> materialIds = new ArrayList<>(billMaterial.getValue());
                //求多个集合的交集
                materialIds.retainAll(settingNumMatDbIds.getValue());
                String settingNo = settingNumMatDbIds.getKey();
                // The stored setting's name comes from settingNumNameDbMap, which is filled from
                // the same query rows.
                this.addDupMatError(materialIds, materialNumNameSb, settingNo, settingNumNameDbMap.get(settingNo), billMaterial.getKey());
            }
        }
    }

    /**
     * 报错物料重复
     *
     * @param materialIds
     * @param materialNumNameSb
     * @param settingNo
     * @param settingName
     * @param index
     */
    private void addDupMatError(List<Long> materialIds, StringBuilder materialNumNameSb, String settingNo, String settingName, Integer index) {
        // Builds the header and material lines only when ids are shared; otherwise the builder
        // stays empty and the final addDupError call does nothing.
        if (materialIds.size() > 0) {
            String settingFmt = ResManager.loadKDString("方案编号：%1$s，方案名称：%2$s", "FallPriceDimValidator_6", "fi-cal-opplugin", new Object[0]);
            materialNumNameSb.append(String.format(settingFmt, settingNo, settingName));
            for (Long materialId : materialIds) {
                // Ids come from the current setting, whose materials were all put into
                // materialDycMap during collection; a material missing from the map is just left
                // out of the text.
                DynamicObject materialDyc = this.materialDycMap.get(materialId);
                if (materialDyc != null) {
                    materialNumNameSb.append("，");
                    materialNumNameSb.append(String.format(ResManager.loadKDString("物料编号：%1$s，物料名称：%2$s", "FallPriceDimValidator_11", "fi-cal-opplugin", new Object[0]), materialDyc.getString("number"), materialDyc.getString("name")));
                }
            }
        }
        this.addDupError(materialNumNameSb, ResManager.loadKDString("已存在相同物料, %1$s, 请确认！", "FallPriceDimValidator_12", "fi-cal-opplugin", new Object[0]), index);
    }

    /**
     * 查询数据库中其他已启用的方案，按计提方式分别归集
     *
     * @param calOrgAcctSettingMatDbMap
     * @param settingNumMatDycMap
     * @param calOrgAcctMatSettingGroupDbMap
     * @param calOrgAcctSettingWareGroupDbMap
     * @param settingNumNameDbMap
     */
    private void querySettingDbMap(Map<String, Map<String, List<Long>>> calOrgAcctSettingMatDbMap, Map<String, DynamicObject> settingNumMatDycMap, Map<String, Map<String, List<DynamicObject>>> calOrgAcctMatSettingGroupDbMap, Map<String, Map<String, List<DynamicObject>>> calOrgAcctSettingWareGroupDbMap, Map<String, String> settingNumNameDbMap) {
        // Selecting entry fields gives one row per entry, so a stored setting shows up as several
        // rows that all carry its number, name, org fields, provision way and standard.
        String matSelects = "number as settingnumber, name as settingname, calorg, costaccount, provisionway, entry.material as material,entry.material.number as materialnum, entry.materialgroup as materialgroup, entry.materialgroup.level as level,entry.materialgroup.number as materialgroupnum, entry.materialgroup.name as  materialgroupname, entry.materialgroup.longnumber as materialgrouplnum,provisiontomat,entry.warehousegroup as warehousegroup, entry.warehousegroup.level as warehousegrouplevel,entry.warehousegroup.number as warehousegroupnum, entry.warehousegroup.name as  warehousegroupname, entry.warehousegroup.longnumber as warehousegrouplnum,materialgroupstandard";
        // Leaves out the settings being saved in this operation and keeps only enabled ones.
        QFilter idNotInf = new QFilter("id", "not in", this.settingIds);
        idNotInf.and("enable", "=", "1");
        DataSet settingDbDs = null;
        DataSet matDbDs = null;
        DataSet matGroupDbDs = null;
        DataSet wareGroupDbDs = null;
        //获取不是自己的已启用的数据库已存在的方案
        DynamicObjectCollection matDycs = new DynamicObjectCollection();
        DynamicObjectCollection matGroupDycs = new DynamicObjectCollection();
        DynamicObjectCollection wareGroupDycs = new DynamicObjectCollection();
        try {
            settingDbDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_fallprice_setting", matSelects, new QFilter[]{idNotInf}, null);
            // Builds a key from calorg and costaccount to match the keys made in getSettingInfo,
            // so stored settings can be grouped the same way as those in the operation.
            settingDbDs = settingDbDs.addField("Cast(calorg as String) + ',' + Cast(costaccount as String)", "calorgaccount");
            // Keeps only stored settings whose key matches a key of a setting in this operation.
            QFilter calOrgAccountf = new QFilter("calorgaccount", "in", this.billIndexCalOrgAccountMap.values());
            settingDbDs = settingDbDs.filter(calOrgAccountf.toString());
            QFilter matf = new QFilter("provisionway", "=", ProvisionWayEnum.MATERIAL.getValue());
            // Each provision way filters a copy, so settingDbDs stays available for the next
            // filter.
            matDbDs = settingDbDs.copy().filter(matf.toString());
            matDycs = ORM.create().toPlainDynamicObjectCollection(matDbDs);
            QFilter matGroupf = new QFilter("provisionway", "=", ProvisionWayEnum.MATERIALGROUP.getValue());
            matGroupDbDs = settingDbDs.copy().filter(matGroupf.toString());
            matGroupDycs = ORM.create().toPlainDynamicObjectCollection(matGroupDbDs);
            QFilter wareGroupf = new QFilter("provisionway", "=", ProvisionWayEnum.WAREHOUSEGROUP.getValue());
            wareGroupDbDs = settingDbDs.copy().filter(wareGroupf.toString());
            wareGroupDycs = ORM.create().toPlainDynamicObjectCollection(wareGroupDbDs);
        } finally {
            if (settingDbDs != null) {
                settingDbDs.close();
            }
            if (matDbDs != null) {
                matDbDs.close();
            }
            if (matGroupDbDs != null) {
                matGroupDbDs.close();
            }
            if (wareGroupDbDs != null) {
                wareGroupDbDs.close();
            }
        }
        // Groups stored material rows by org key and then by setting number, adding one material
        // id per entry row; settingNumMatDycMap keeps the last row seen for each setting number.
        for (DynamicObject matDyc : matDycs) {
            String calOrgAccountStr = matDyc.getString("calorgaccount");
            calOrgAcctSettingMatDbMap.putIfAbsent(calOrgAccountStr, new HashMap<>(16));
            Map<String, List<Long>> calOrgAcctMatDbMap = calOrgAcctSettingMatDbMap.get(calOrgAccountStr);
            String settingNumber = matDyc.getString("settingnumber");
            calOrgAcctMatDbMap.putIfAbsent(settingNumber, new ArrayList<>(16));
            calOrgAcctMatDbMap.get(settingNumber).add(matDyc.getLong("material"));
            settingNumMatDycMap.put(settingNumber, matDyc);
            settingNumNameDbMap.put(settingNumber, matDyc.getString("settingname"));
        }
        // Stored material group rows are kept whole, because checkMatGroupBetweenSetting reads
        // number, long number, level, name and standard from them.
        for (DynamicObject matGroupDyc : matGroupDycs) {
            String calOrgAccountStr = matGroupDyc.getString("calorgaccount");
            calOrgAcctMatSettingGroupDbMap.putIfAbsent(calOrgAccountStr, new HashMap<>(16));
            Map<String, List<DynamicObject>> calOrgAcctMatGroupDbMap = calOrgAcctMatSettingGroupDbMap.get(calOrgAccountStr);
            String settingNumber = matGroupDyc.getString("settingnumber");
            calOrgAcctMatGroupDbMap.putIfAbsent(settingNumber, new ArrayList<>(16));
            calOrgAcctMatGroupDbMap.get(settingNumber).add(matGroupDyc);
        }
        // Stored warehouse group rows are grouped the same way, keyed by org key and then by
        // setting number.
        for (DynamicObject wareGroupDyc : wareGroupDycs) {
            String calOrgAccountStr = wareGroupDyc.getString("calorgaccount");
            calOrgAcctSettingWareGroupDbMap.putIfAbsent(calOrgAccountStr, new HashMap<>(16));
            Map<String, List<DynamicObject>> settingWareGroupDbMap = calOrgAcctSettingWareGroupDbMap.get(calOrgAccountStr);
            String settingNumber = wareGroupDyc.getString("settingnumber");
            settingWareGroupDbMap.putIfAbsent(settingNumber, new ArrayList<>(16));
            settingWareGroupDbMap.get(settingNumber).add(wareGroupDyc);
        }
    }

    /**
     * 重复维度检查
     *
     * @param entity
     * @param dimAgeMap
     * @param provisionWay
     */
    private void checkDimOverlap(ExtendedDataEntity entity, Map<String, List<Integer[]>> dimAgeMap, String provisionWay) {
        // Within one setting, rows that share a dimension key must not have overlapping closed
        // ranges of inventory age, or of expiry values when shelf life is enabled.
        DynamicObject settingDyc = entity.getDataEntity();
        //设置维度
        String dimensionStr = settingDyc.getString("setdimension");
        // The result is treated as a comma-separated list of entry field names; an empty result
        // means no extra dimensions.
        dimensionStr = FallPriceHelper.getDropdownListStr(dimensionStr);
        //计提方式对应的物料、物料分类、仓库分组作为默认维度
        String provisionWayVal = "";
        // The field tied to the provision way always leads the key. With the warehouse group way
        // and provisiontomat set, material is added as a second dimension.
        if (provisionWay.equals(ProvisionWayEnum.MATERIAL.getValue())) {
            provisionWayVal = "material";
        } else if (provisionWay.equals(ProvisionWayEnum.MATERIALGROUP.getValue())) {
            provisionWayVal = "materialgroup";
        } else if (provisionWay.equals(ProvisionWayEnum.WAREHOUSEGROUP.getValue())) {
            provisionWayVal = "warehousegroup";
            //计提到物料时，物料也作为维度
            boolean provisiontomat = settingDyc.getBoolean("provisiontomat");
            if (provisiontomat) {
                provisionWayVal += ",material";
            }
        }
        if (dimensionStr.isEmpty()) {
            dimensionStr = provisionWayVal;
        } else {
            // For example, with the material way and a set dimension of "d1,d2", the fields used
            // are material, d1 and d2, in that order.
            dimensionStr = provisionWayVal + "," + dimensionStr;
        }
        String[] dims = dimensionStr.split(",");
        //按照维度key分组，ageFrom, ageTo, seq
        for (DynamicObject entry : settingDyc.getDynamicObjectCollection("entry")) {
            StringBuilder dimKeySb = new StringBuilder();
            for (String dim : dims) {
                // Parts equal to "x" are skipped, so they add nothing to the key.
                if (!"x".equals(dim)) {
                    Object dimValue = entry.get(dim);
                    if (dimValue instanceof DynamicObject) {
                        // Reference fields contribute their primary key, so two entries that point
                        // at the same object give the same key text.
                        dimValue = ((DynamicObject) dimValue).getPkValue();
                    }
                    dimKeySb.append(dimValue);
                    dimKeySb.append(',');
                }
            }
            // Every part ends with a comma, for example "1001,5,", so the key is the ordered join
            // of all dimension values.
            String dimKey = dimKeySb.toString();
            List<Integer[]> seqAgeAndSeqs = dimAgeMap.get(dimKey);
            Integer ageFrom = entry.getInt("invagefrom");
            Integer ageTo = entry.getInt("invageto");
            //是否启用保质期
            Boolean enableShelfLife = settingDyc.getBoolean("enableshelflife");
            // When shelf life is enabled, the expiry range replaces the age range for the overlap
            // test.
            if (enableShelfLife) {
                ageFrom = entry.getInt("expirydatefrom");
                ageTo = entry.getInt("expirydateto");
            }
            Integer seq = entry.getInt("seq");
            //当前维度首次出现，跳过维度重复检验
            if (seqAgeAndSeqs == null) {
                seqAgeAndSeqs = new ArrayList<>(16);
                seqAgeAndSeqs.add(new Integer[]{ageFrom, ageTo, seq});
                dimAgeMap.put(dimKey, seqAgeAndSeqs);
            } else {
                //维度重复检验
                for (Integer[] seqAgeAndSeq : seqAgeAndSeqs) {
                    // Ranges are closed at both ends. Against an earlier row [0, 30], a new row
                    // [30, 60] overlaps through its start, [-5, 0] through its end, and [-5, 100]
                    // covers the whole earlier range; [31, 60] passes.
                    boolean ageFromOverlap = ageFrom >= seqAgeAndSeq[0] && ageFrom <= seqAgeAndSeq[1];
                    boolean ageToOverlap = ageTo >= seqAgeAndSeq[0] && ageTo <= seqAgeAndSeq[1];
                    boolean curContainsAllOther = ageFrom <= seqAgeAndSeq[0] && ageTo >= seqAgeAndSeq[1];
                    if (ageFromOverlap || ageToOverlap || curContainsAllOther) {
                        // One error for each earlier row that overlaps, naming the two row
                        // sequence numbers.
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%1$s行与第%2$s行维度重复， 请确认", "FallPriceDimValidator_5", "fi-cal-opplugin", new Object[0]), seq, seqAgeAndSeq[2]));
                    }
                }
                // Every row is added after checking, so later rows are compared with all earlier
                // rows that share the key.
                seqAgeAndSeqs.add(new Integer[]{ageFrom, ageTo, seq});
            }
        }
    }
}
