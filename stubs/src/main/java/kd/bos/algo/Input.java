/* Stand-in for the host platform: a source of rows that Algo.createDataSet reads (see kd.bos.algo.input). */
package kd.bos.algo;

public interface Input {
}
