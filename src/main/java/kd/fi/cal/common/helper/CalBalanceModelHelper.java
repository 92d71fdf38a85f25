package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

/** The model of the inventory balance. */
public class CalBalanceModelHelper {
    /** Whether the balance is kept in the new model (cal_bal, posted by BalanceOpInvoker): db parameter newbalance. */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean("newbalance");
    }

    /** The dimension fields a balance row is kept by. */
    public static Set<String> getDimField() {
        Set<String> dims = new LinkedHashSet<>(16);
        for (String dim : new String[]{"costaccount", "calorg", "storageorgunit", "owner", "warehouse", "location",
                "material", "assist", "lot", "invtype", "configuredcode"}) {
            dims.add(dim);
        }
        return dims;
    }
}
