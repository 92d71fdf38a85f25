package kd.fi.cal.common.constant;

/** Keys of the cost accounting db parameters (entity cal_dbparam). */
public class CalDbParamConstant {
    /** Bill entries go to the in-time calculation buffer pool. */
    public static final String ENTRY_SPLIT_INTIME_CAL = "entrysplitintimecal";
}
