package kd.fi.cal.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DBRoute;

/** Small helpers of the cost-accounting application shared by many plug-ins. */
public class CommonUtils {
    private static final int SPLIT_SIZE = 1000;

    /** The database route of the cost-accounting tables. */
    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }

    /** Splits ids into sets of at most 1000, so each SQL IN list stays bounded. */
    public static List<Set<Long>> getSplitList(Set<Long> ids) {
        List<Set<Long>> list = new ArrayList<>();
        Set<Long> part = new HashSet<>();
        for (Long id : ids) {
            if (part.size() == SPLIT_SIZE) {
                list.add(part);
                part = new HashSet<>();
            }
            part.add(id);
        }
        if (!part.isEmpty()) {
            list.add(part);
        }
        return list;
    }

    /** The exception with its stack trace, as text for a log or message. */
    public static String getLogMessage(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** As getLogMessage(e), cut to at most maxLength characters. */
    public static String getLogMessage(Throwable e, int maxLength) {
        String text = getLogMessage(e);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
