/*
 * Stand-in for the host platform's algo field types (kd.bos.algo).
 */
package kd.bos.algo;

public enum DataType {
    LongType, BigDecimalType
}
