package kd.fi.cal.common.enums;

/**
 * Where the cost price of a cost record entry came from (entry.costpricesource, a comma list of values), and
 * whether the source designates the price (entry.isdesignated).
 */
public enum CostPriceSourceTypeEnum {
    FEE_TEMP_SPECIFICATION("F", "1");

    private final String value;
    private final String designated;

    CostPriceSourceTypeEnum(String value, String designated) {
        this.value = value;
        this.designated = designated;
    }

    public String getValue() {
        return value;
    }

    public String getDesignated() {
        return designated;
    }

    /** The source list with the value added (once). */
    public static String getCostPriceSourceValue(String oldSource, String value) {
        if (oldSource == null || oldSource.isEmpty()) {
            return value;
        }
        return ("," + oldSource + ",").contains("," + value + ",") ? oldSource : oldSource + "," + value;
    }

    /** Parameters {source list, designated, entry id}. */
    public static String getCostpriceSourceSql() {
        return "update t_cal_calcostrecordentry set fcostpricesource = ?, fisdesignated = ? where fentryid = ?";
    }
}
