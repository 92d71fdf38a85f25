/* Stand-in for the host platform: the id of a bill row in the bill-flow links (bill and entry). */
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
