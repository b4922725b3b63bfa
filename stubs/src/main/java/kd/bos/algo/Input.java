/*
 * Stand-in for the host platform's algo input (kd.bos.algo): a source of rows laid out by a RowMeta.
 */
package kd.bos.algo;

public interface Input {

    RowMeta getRowMeta();

    /** 读出全部行。 */
    DataSet open();
}
