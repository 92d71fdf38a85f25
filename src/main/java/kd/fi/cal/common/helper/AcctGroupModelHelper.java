package kd.fi.cal.common.helper;

/** The model of the calculation groups (the automatic sort of bills), set by the db parameter isnewgroupmodel. */
public class AcctGroupModelHelper {
    /** Whether the new group model is on: sorting then runs over all accounts at once. */
    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean("isnewgroupmodel");
    }
}
