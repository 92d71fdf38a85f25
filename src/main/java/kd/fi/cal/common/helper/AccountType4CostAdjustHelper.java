package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Sets the pricing method (accounttype) of adjustment bill entries from the calculation range entry holding them. */
public class AccountType4CostAdjustHelper {
    private final DynamicObject[] bills;

    public AccountType4CostAdjustHelper(DynamicObject[] bills) {
        this.bills = bills;
    }

    public void handleCalRangeAccountType() {
        handle(false);
    }

    /** Sets the calculation range (0 when none holds it) and the pricing method of initial bill entries. */
    public void handleCalRangeAccType4InitBill() {
        handle(true);
    }

    private void handle(boolean setCalRange) {
        Map<DynamicObject, DynamicObject> rangeRows = CostAdjustBillOpHelper.matchCalRangeRows(bills);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = rangeRows.get(entry);
                if (setCalRange) {
                    entry.set("calrange_id", row == null ? 0L : row.getLong("id"));
                }
                if (row != null) {
                    entry.set("accounttype", row.getString("accounttype"));
                }
            }
        }
    }
}
