/* Stand-in for the host platform: how a sharding hint condition matches its value. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq,
    in_range
}
