package kd.fi.cal.common.helper;

import kd.bos.servicehelper.DBServiceHelper;

/** Hands out new ids for the rows of one table. */
public class IDGenerator {
    private final String table;

    public IDGenerator(String table) {
        this.table = table;
    }

    public long getId() {
        return DBServiceHelper.genLongIds(table, 1)[0];
    }
}
