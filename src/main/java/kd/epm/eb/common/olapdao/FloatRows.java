/*
 * Describes the float rows of one float area, identified by number and sequence, over a list of
 * float dimensions. Each FloatRow holds the column items of one row.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.List;

/** 一个浮动区域的浮动行：浮动维度上有值的成员组合 */
public class FloatRows implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String number;
    private final Integer seq;
    private final List<String> floatDims;
    /**
     * Set after construction; stays 0 until setRangeType is called.
     */
    private int rangeType;
    /**
     * Null until setFloatRows is called, so getFloatRows can return null.
     */
    private List<FloatRow> floatRows;

    public FloatRows(String number, Integer seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    public static class FloatRow implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Null until setColItems is called; the list is stored and returned as passed.
         */
        private List<String> colItems;

        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
        }
    }
}
