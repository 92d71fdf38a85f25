package kd.fi.cal.common.model;

import java.math.BigDecimal;

/** One cost-element row of a material's standard cost info: element, sub-element and unit standard cost. */
public class MaterialCostInfo {
    private final long elementId;
    private final long subElementId;
    private final BigDecimal standardCost;

    public MaterialCostInfo(long elementId, long subElementId, BigDecimal standardCost) {
        this.elementId = elementId;
        this.subElementId = subElementId;
        this.standardCost = standardCost;
    }

    public long getElementId() {
        return elementId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    public BigDecimal getStandardCost() {
        return standardCost;
    }
}
