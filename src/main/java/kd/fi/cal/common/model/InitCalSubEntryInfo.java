/*
 * Keeps the seven amounts of one cost-element row in final fields, set once by the constructor and
 * only readable afterwards, so later edits to the rebuilt rows cannot change them.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/** The values of one imported cost-element row of an initial bill entry, kept while the rows are rebuilt. */
public class InitCalSubEntryInfo {
    private final BigDecimal price;
    private final BigDecimal costDiff;
    private final BigDecimal yearInCost;
    private final BigDecimal yearInCostDiff;
    private final BigDecimal yearIssueCost;
    private final BigDecimal yearIssueCostDiff;
    private final BigDecimal amount;

    /**
     * Stores each argument as given, nulls included; no value is checked, rounded or derived from
     * another.
     */
    public InitCalSubEntryInfo(BigDecimal price, BigDecimal costDiff, BigDecimal yearInCost, BigDecimal yearInCostDiff,
                               BigDecimal yearIssueCost, BigDecimal yearIssueCostDiff, BigDecimal amount) {
        this.price = price;
        this.costDiff = costDiff;
        this.yearInCost = yearInCost;
        this.yearInCostDiff = yearInCostDiff;
        this.yearIssueCost = yearIssueCost;
        this.yearIssueCostDiff = yearIssueCostDiff;
        this.amount = amount;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getCostDiff() {
        return costDiff;
    }

    public BigDecimal getYearInCost() {
        return yearInCost;
    }

    public BigDecimal getYearInCostDiff() {
        return yearInCostDiff;
    }

    public BigDecimal getYearIssueCost() {
        return yearIssueCost;
    }

    public BigDecimal getYearIssueCostDiff() {
        return yearIssueCostDiff;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
