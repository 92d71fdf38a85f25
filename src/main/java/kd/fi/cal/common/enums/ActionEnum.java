package kd.fi.cal.common.enums;

/** Actions of bills that the cost accounting handles (operation names). */
public enum ActionEnum {
    AUDIT("audit"), UN_AUDIT("unaudit"), SUBMIT("submit"), UN_SUBMIT("unsubmit"), PUR_WRITEOFF("purwriteoff"),
    PUR_UN_WRITEOFF("purunwriteoff"), SALE_WRITEOFF("salewriteoff"), SALE_UN_WRITEOFF("saleunwriteoff"),
    MATERIALWRITEOFF("materialwriteoff");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
