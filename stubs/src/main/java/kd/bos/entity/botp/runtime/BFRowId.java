/* Stand-in for the host platform: the id of a bill row in the bill-flow links (the project reads its entry). */
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long entryId;

    public BFRowId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
