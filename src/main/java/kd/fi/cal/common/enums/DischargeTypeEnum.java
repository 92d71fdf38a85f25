package kd.fi.cal.common.enums;

/** How estimated costs are written back (app parameter dischargetype): at period start, when the bill comes, or not. */
public enum DischargeTypeEnum {
    BEGINPERIODCLEAR("A"), BILLCOMECLEAR("B"), UNCLEAR("C");

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
