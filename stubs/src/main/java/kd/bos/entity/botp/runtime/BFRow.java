/* Stand-in for the host platform: a row of the bill-flow links, with the id of its source row. */
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId sId;

    public BFRow(BFRowId sId) {
        this.sId = sId;
    }

    public BFRowId getSId() {
        return sId;
    }
}
