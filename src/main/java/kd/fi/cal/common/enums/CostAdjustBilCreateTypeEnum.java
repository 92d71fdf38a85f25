package kd.fi.cal.common.enums;

/** Creation types of cost adjustment and standard cost difference bills (field createtype). */
public enum CostAdjustBilCreateTypeEnum {
    HAND("A"), PUR_WIRTEOFF("B"), CAL_OUT_BEFORE_PERIOD("C"), END_BAL_BILL("D"), BILL_SYNC("E"),
    FEE_ESTIMATE("F"), FEE_SHARE("G"), FEE_SHARE_RUSH_BACK("H"), OM_WRITEOFF("WW-A1");

    private final String value;

    CostAdjustBilCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
