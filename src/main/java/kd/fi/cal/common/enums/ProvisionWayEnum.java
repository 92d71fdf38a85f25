package kd.fi.cal.common.enums;

/** Provision ways of the fall price setting (field provisionway). */
public enum ProvisionWayEnum {
    MATERIAL("A"), MATERIALGROUP("B"), WAREHOUSEGROUP("C");

    private final String value;

    ProvisionWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
