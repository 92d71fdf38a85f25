package kd.fi.cal.common.util;

import java.util.Set;
import java.util.StringJoiner;

/** SQL text helpers. */
public class DBUtil {
    /** The ids as a SQL IN list: "(1,2,3)". */
    public static String getInStringFromSet2(Set<Long> ids) {
        StringJoiner in = new StringJoiner(",", "(", ")");
        for (Long id : ids) {
            in.add(String.valueOf(id));
        }
        return in.toString();
    }
}
