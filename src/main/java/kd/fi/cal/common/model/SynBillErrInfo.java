package kd.fi.cal.common.model;

/** Why a bill can't be taken into cost accounting. */
public class SynBillErrInfo {
    private final String errorMsg;

    public SynBillErrInfo(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
