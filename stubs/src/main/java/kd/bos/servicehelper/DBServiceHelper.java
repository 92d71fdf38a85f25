/* Stand-in for the host platform: hands out new ids. */
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
