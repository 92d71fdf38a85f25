/* Stand-in for the host platform: value conversions and comparisons shared by Row, the expressions and the DataSet operations. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

final class Values {
    private Values() {
    }

    static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof String || v instanceof Character) {
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s).longValue();
        }
        throw new IllegalArgumentException("not a number: " + v.getClass().getName() + " " + v);
    }

    static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String || v instanceof Character) {
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        throw new IllegalArgumentException("not a number: " + v.getClass().getName() + " " + v);
    }

    /** Null reads as false; numbers are true when not zero; text is true for "1" or "true". */
    static Boolean toBoolean(Object v) {
        if (v == null) {
            return Boolean.FALSE;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        throw new IllegalArgumentException("not a date: " + v.getClass().getName() + " " + v);
    }

    static Object convert(Object v, DataType type) {
        if (type == DataType.StringType) {
            return toStr(v);
        } else if (type == DataType.LongType) {
            return toLong(v);
        } else if (type == DataType.IntegerType) {
            return toInteger(v);
        } else if (type == DataType.BigDecimalType) {
            return toBigDecimal(v);
        } else if (type == DataType.BooleanType) {
            return v == null ? null : toBoolean(v);
        } else if (type == DataType.TimestampType) {
            return toDate(v);
        }
        return v;
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || v instanceof Boolean;
    }

    private static boolean isText(Object v) {
        return v instanceof String || v instanceof Character;
    }

    /**
     * Orders two values: numbers by value whatever their class, dates by instant, text against
     * a number by the number the text spells. Nulls come first.
     */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (isNumeric(a) && isNumeric(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (isNumeric(a) && isText(b) || isText(a) && isNumeric(b)) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (NumberFormatException e) {
                return toStr(a).compareTo(toStr(b));
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (isText(a) && isText(b)) {
            return a.toString().compareTo(b.toString());
        }
        return toStr(a).compareTo(toStr(b));
    }

    private record Instant(long millis) {
    }

    /** A form of the value for hashing, so equal numbers or dates of other classes meet in a join or group. */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return new Instant(((Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
