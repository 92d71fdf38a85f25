package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Business data already booked: the balances (cal_balance) left by cost records, adjustments and initial bills. */
public class BizDataExistHelper {
    /** Field -> the values it takes in the balances matching the filter (ids as Long); empty when none. */
    public static Map<String, Set<Object>> getBizData(String[] fields, QFilter filter) {
        Map<String, Set<Object>> data = new HashMap<>(fields.length);
        for (DynamicObject row : QueryServiceHelper.query("cal_balance", String.join(",", fields), filter.toArray())) {
            for (String field : fields) {
                data.computeIfAbsent(field, k -> new HashSet<>()).add(row.get(field));
            }
        }
        return data;
    }
}
