/*
 * Rejects bills where an entry row's material is marked as configurable but the row has no
 * configured code, adding one error per such row. The check runs on non-save operations and on
 * imported saves, and an option variable switches it off; for the fall-price setting entity it
 * runs only when provision is by material and the set dimension names the configured-code field.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.enums.ProvisionWayEnum;

public class MTOValidator extends AbstractValidator {

    private String configuredCodeField = "configuredcode";
    private String matField = "material";
    private String noCheckConfiguredCode = "noCheckConfiguredCode";

    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // A plain save is skipped; a save is checked only when the importtype option variable is
        // present, and every other operation is always checked.
        if(("save").equalsIgnoreCase(getOperateType())
                && !getOption().getVariables().containsKey("importtype")){
            return;
        }
        if(getOption().getVariables().containsKey(noCheckConfiguredCode)){
            return;
        }
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject billDyc = entity.getDataEntity();
            // 取到配置号属性
            IDataEntityProperty configuredCodeProp =
                    EntityMetadataCache.getDataEntityType(getEntityKey()).findProperty(configuredCodeField);
            // The lookup depends only on the entity key, so a missing configured-code field means
            // no entity can be checked, and the loop stops.
            if(configuredCodeProp == null){
                break;
            }
            //计提方式不是物料或设置维度不含配置号时不进行校验
            if ("cal_fallprice_setting".equals(this.getEntityKey())) {
                String setDimension = billDyc.getString("setdimension");
                boolean notContainConfigureCode = setDimension == null || !setDimension.contains("configuredcode");
                if (!ProvisionWayEnum.MATERIAL.getValue().equals(billDyc.getString("provisionway")) || notContainConfigureCode) {
                    continue;
                }
            }
            // 取到分录标识 IProp   父级类型
            IDataEntityType parent = configuredCodeProp.getParent();
            String entryDisplayName = parent.getDisplayName().getLocaleValue();
            for (DynamicObject entryDyc : billDyc.getDynamicObjectCollection(parent.getName())) {
                boolean isConfigProp = "2".equals(entryDyc.getString(matField+".configproperties")); //配置属性 1:否 2:是
                // 配置属性为是时  不能为空
                if (isConfigProp && entryDyc.getLong(configuredCodeProp.getName() + ".id") == 0) {
                    int seq = entryDyc.getInt("seq");
                    String format = ResManager.loadKDString("请填写“%3$s”第%1$s行:“%2$s”",
                            "MTOValidator_0", "fi-cal-opplugin");
                    addErrorMessage(entity, String.format(format, seq,
                            configuredCodeProp.getDisplayName().getLocaleValue(),entryDisplayName));
                }
            }
        }
    }
}
