/*
 * Holds the scope and run settings of one balance recalculation, filled through setters. Each
 * setter stores its argument as given, with no check or copy, so a caller that later changes a set
 * it passed in also changes these params.
 */
package kd.fi.cal.common.helper;

import java.util.Set;

/** The choices of a balance recalculation, handed as JSON to the task that runs it. */
public class BalanceReCalParams {
    private Set<Long> costAccColl;
    private Set<Long> owner;
    private Set<Long> storageOrg;
    private Set<Long> warehouse;
    /**
     * materialFrom is a set of ids, while materialTo below is a single id.
     */
    private Set<Long> materialFrom;
    private Long period;
    private Long materialTo;
    /**
     * These three ints stay 0 when their setters are never called.
     */
    private int batchmatsize;
    private int concurrency;
    private int accountnum;

    public void setCostAccColl(Set<Long> costAccColl) {
        this.costAccColl = costAccColl;
    }

    public void setOwner(Set<Long> owner) {
        this.owner = owner;
    }

    public void setStorageOrg(Set<Long> storageOrg) {
        this.storageOrg = storageOrg;
    }

    public void setWarehouse(Set<Long> warehouse) {
        this.warehouse = warehouse;
    }

    public void setMaterialFrom(Set<Long> materialFrom) {
        this.materialFrom = materialFrom;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public void setMaterialTo(Long materialTo) {
        this.materialTo = materialTo;
    }

    public void setBatchmatsize(int batchmatsize) {
        this.batchmatsize = batchmatsize;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public void setAccountnum(int accountnum) {
        this.accountnum = accountnum;
    }
}
