/* Stand-in for the host platform: the state of a data entity (whether it was read from the database). */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
