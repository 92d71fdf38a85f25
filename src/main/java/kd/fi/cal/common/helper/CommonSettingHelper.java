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
        return getCommaSeparated("exfields");
    }

    /** The business types whose cost records don't update the balance (the setting's comma-separated notupdbalbiztype). */
    public static Set<String> getNotUpdBalBizType() {
        return getCommaSeparated("notupdbalbiztype");
    }

    /** The trimmed, non-empty values of the setting's comma-separated text field (none when no setting is kept). */
    private static Set<String> getCommaSeparated(String field) {
        Set<String> values = new LinkedHashSet<>();
        DynamicObject setting = getSettingObj();
        if (setting != null) {
            for (String value : setting.getString(field).split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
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
