package kd.fi.cal.common.enums;

/** Pricing methods of a calculation range entry (field accounttype). */
public enum AccountTypeEnum {
    MOVE_ADD_AVERAGE("A"), FIN_FOUT("B"), STANDARDCOST("D");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
