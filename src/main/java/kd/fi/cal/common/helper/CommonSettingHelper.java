package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The common setting of the cost accounting (entity cal_commonsetting, one row): bill types, extension fields. */
public class CommonSettingHelper {
    /** The setting; null if none is kept. */
    public static DynamicObject getSettingObj() {
        DynamicObject[] settings = BusinessDataServiceHelper.load("cal_commonsetting", "id", null);
        return settings.length == 0 ? null : settings[0];
    }

    /** The extension fields that bill entries share (the setting's comma-separated exfields). */
    public static Set<String> getExFieldSet() {
        Set<String> fields = new LinkedHashSet<>();
        DynamicObject setting = getSettingObj();
        if (setting != null) {
            for (String field : setting.getString("exfields").split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    /** The business types whose cost records don't update the balance (the setting's comma-separated notupdbalbiztype). */
    public static Set<String> getNotUpdBalBizType() {
        Set<String> types = new LinkedHashSet<>();
        DynamicObject setting = getSettingObj();
        if (setting != null) {
            for (String type : setting.getString("notupdbalbiztype").split(",")) {
                if (!type.trim().isEmpty()) {
                    types.add(type.trim());
                }
            }
        }
        return types;
    }

    /** The numbers of the bill entities the setting lists in its multi-select field key (such as ominbiztype). */
    public static Set<String> getBizEntityNumbers(String key) {
        Set<String> numbers = new HashSet<>(16);
        DynamicObject setting = getSettingObj();
        if (setting != null) {
            for (DynamicObject row : setting.getDynamicObjectCollection(key)) {
                numbers.add(row.getString("fbasedataid.number"));
            }
        }
        return numbers;
    }
}
