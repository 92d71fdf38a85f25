package kd.fi.cal.common.constant;

/** Preset ids of the cost-accounting application. */
public class CommonConstant {
    /** Write-off types (cal_writeofftype) of fee-share records: actual fee sharing and estimated fee sharing. */
    public static final Long HXLB_ACTUALFEE_SHARE = 1L;
    public static final Long HXLB_ESTFEE_SHARE = 2L;
}
