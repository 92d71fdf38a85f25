/* Stand-in for the host platform: the state of a data entity (whether it was read from the database, and which of its fields). */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private boolean fromDatabase;
    private java.util.Set<String> loaded;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The fields loaded (lower-case names), the only ones saved; null: all. */
    public java.util.Set<String> getLoaded() {
        return loaded;
    }

    public void setLoaded(java.util.Set<String> loaded) {
        this.loaded = loaded;
    }
}
