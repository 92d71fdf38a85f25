/* Stand-in for the host platform: the kinds of join between two DataSets. */
package kd.bos.algo;

public enum JoinType {
    INNER
}
