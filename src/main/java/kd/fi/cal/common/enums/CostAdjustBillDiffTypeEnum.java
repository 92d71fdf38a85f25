package kd.fi.cal.common.enums;

/** Difference types of cost adjustment bills (field difftype): B adjusts the actual cost. */
public enum CostAdjustBillDiffTypeEnum {
    ACT_COST("B"), FEE_DIFF("C");

    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
