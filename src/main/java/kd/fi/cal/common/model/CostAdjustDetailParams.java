/*
 * Carries one entry's cost-element split: the entry id, element and sub-element ids, the adjusted
 * amount and thirteen difference amounts, each with a getter and setter pair. The empty
 * constructor plus setters lets the values be filled one at a time, while the full constructor
 * sets all seventeen at once.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * The cost-element detail of one bill entry: its element and sub-element, the amount and the amount of each
 * difference kind (ddiff_*). Passed between operations as JSON (option CostAdjustDetailParms).
 */
public class CostAdjustDetailParams {
    /**
     * The ids are Long, so they stay null until set; nothing here checks them against zero or
     * null.
     */
    private Long entryid;
    private Long costElementId;
    private Long costSubElementId;
    /**
     * Every amount starts at zero, so an instance built with the empty constructor reports zero
     * rather than null for any amount whose setter is never called.
     */
    private BigDecimal adjustAmt = BigDecimal.ZERO;
    private BigDecimal ddiff_g = BigDecimal.ZERO;
    private BigDecimal ddiff_h = BigDecimal.ZERO;
    private BigDecimal ddiff_k = BigDecimal.ZERO;
    private BigDecimal ddiff_p = BigDecimal.ZERO;
    private BigDecimal ddiff_q = BigDecimal.ZERO;
    private BigDecimal ddiff_r = BigDecimal.ZERO;
    private BigDecimal ddiff_m = BigDecimal.ZERO;
    private BigDecimal ddiff_s = BigDecimal.ZERO;
    private BigDecimal ddiff_t = BigDecimal.ZERO;
    private BigDecimal ddiff_c = BigDecimal.ZERO;
    private BigDecimal ddiff_x = BigDecimal.ZERO;
    private BigDecimal ddiff_w = BigDecimal.ZERO;
    private BigDecimal ddiff_y = BigDecimal.ZERO;

    /**
     * Leaves the three ids null and all fourteen amounts at their zero defaults.
     */
    public CostAdjustDetailParams() {
    }

    /**
     * Assigns each argument as given, with no null check: a null amount passed here replaces the
     * zero default, so readers of the getters must then handle null.
     */
    public CostAdjustDetailParams(Long entryid, Long costElementId, Long costSubElementId, BigDecimal adjustAmt,
            BigDecimal ddiff_g, BigDecimal ddiff_h, BigDecimal ddiff_k, BigDecimal ddiff_p, BigDecimal ddiff_q, BigDecimal ddiff_r, BigDecimal ddiff_m, BigDecimal ddiff_s, BigDecimal ddiff_t, BigDecimal ddiff_c, BigDecimal ddiff_x, BigDecimal ddiff_w, BigDecimal ddiff_y) {
        this.entryid = entryid;
        this.costElementId = costElementId;
        this.costSubElementId = costSubElementId;
        this.adjustAmt = adjustAmt;
        this.ddiff_g = ddiff_g;
        this.ddiff_h = ddiff_h;
        this.ddiff_k = ddiff_k;
        this.ddiff_p = ddiff_p;
        this.ddiff_q = ddiff_q;
        this.ddiff_r = ddiff_r;
        this.ddiff_m = ddiff_m;
        this.ddiff_s = ddiff_s;
        this.ddiff_t = ddiff_t;
        this.ddiff_c = ddiff_c;
        this.ddiff_x = ddiff_x;
        this.ddiff_w = ddiff_w;
        this.ddiff_y = ddiff_y;
    }

    /**
     * Getters return the stored reference; BigDecimal is immutable, so a caller cannot change a
     * held amount through it.
     */
    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public void setCostElementId(Long costElementId) {
        this.costElementId = costElementId;
    }

    public Long getCostSubElementId() {
        return costSubElementId;
    }

    public void setCostSubElementId(Long costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    /**
     * Accepts null as well; the zero default holds only until a setter overwrites it.
     */
    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    /**
     * Each ddiff getter and setter reads or writes only its own field; no amount is derived from
     * another or summed into adjustAmt.
     */
    public BigDecimal getDdiff_g() {
        return ddiff_g;
    }

    public void setDdiff_g(BigDecimal ddiff_g) {
        this.ddiff_g = ddiff_g;
    }

    public BigDecimal getDdiff_h() {
        return ddiff_h;
    }

    public void setDdiff_h(BigDecimal ddiff_h) {
        this.ddiff_h = ddiff_h;
    }

    public BigDecimal getDdiff_k() {
        return ddiff_k;
    }

    public void setDdiff_k(BigDecimal ddiff_k) {
        this.ddiff_k = ddiff_k;
    }

    public BigDecimal getDdiff_p() {
        return ddiff_p;
    }

    public void setDdiff_p(BigDecimal ddiff_p) {
        this.ddiff_p = ddiff_p;
    }

    public BigDecimal getDdiff_q() {
        return ddiff_q;
    }

    public void setDdiff_q(BigDecimal ddiff_q) {
        this.ddiff_q = ddiff_q;
    }

    public BigDecimal getDdiff_r() {
        return ddiff_r;
    }

    public void setDdiff_r(BigDecimal ddiff_r) {
        this.ddiff_r = ddiff_r;
    }

    public BigDecimal getDdiff_m() {
        return ddiff_m;
    }

    public void setDdiff_m(BigDecimal ddiff_m) {
        this.ddiff_m = ddiff_m;
    }

    public BigDecimal getDdiff_s() {
        return ddiff_s;
    }

    public void setDdiff_s(BigDecimal ddiff_s) {
        this.ddiff_s = ddiff_s;
    }

    public BigDecimal getDdiff_t() {
        return ddiff_t;
    }

    public void setDdiff_t(BigDecimal ddiff_t) {
        this.ddiff_t = ddiff_t;
    }

    public BigDecimal getDdiff_c() {
        return ddiff_c;
    }

    public void setDdiff_c(BigDecimal ddiff_c) {
        this.ddiff_c = ddiff_c;
    }

    public BigDecimal getDdiff_x() {
        return ddiff_x;
    }

    public void setDdiff_x(BigDecimal ddiff_x) {
        this.ddiff_x = ddiff_x;
    }

    public BigDecimal getDdiff_w() {
        return ddiff_w;
    }

    public void setDdiff_w(BigDecimal ddiff_w) {
        this.ddiff_w = ddiff_w;
    }

    public BigDecimal getDdiff_y() {
        return ddiff_y;
    }

    public void setDdiff_y(BigDecimal ddiff_y) {
        this.ddiff_y = ddiff_y;
    }
}
