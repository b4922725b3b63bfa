/*
 * Describes a floating-row query: the model and dataset, the float area's number and sequence, the
 * floating dimensions, the member set per dimension, an int range type and the fixed-dimension
 * member combinations. Every field except filterTopItems is final and set by the constructor.
 * filterTopItems has no setter, so isFilterTopItems returns false for every instance built here.
 * FixedDim pairs an ordered list of dimension numbers with rows of member numbers.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 浮动行查询：浮动区域（编码、序号、浮动维度、范围类型）、查询范围与固定维度的成员组合 */
public class FloatQueryRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long datasetId;
    private final String number;
    private final Integer seq;
    private final List<String> floatDims;
    private final Map<String, Set<String>> memberInfo;
    private final int rangeType;
    private final FixedDim fixedDim;
    private boolean filterTopItems;

    public FloatQueryRequest(Long modelId, Long datasetId, String number, Integer seq, List<String> floatDims, Map<String, Set<String>> memberInfo,
                             int rangeType, FixedDim fixedDim) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
        this.memberInfo = memberInfo;
        this.rangeType = rangeType;
        this.fixedDim = fixedDim;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public String getNumber() {
        return number;
    }

    public Integer getSeq() {
        return seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public int getRangeType() {
        return rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    @Override
    public String toString() {
        // Leaves out the ids, seq, rangeType and fixedDim, so two requests that differ only in
        // those fields print the same.
        return "FloatQueryRequest{number=" + number + ", floatDims=" + floatDims + ", memberInfo=" + memberInfo + '}';
    }

    /** 固定维度及其成员组合（每个组合按 dimNumbers 顺序） */
    public static class FixedDim implements Serializable {
        private static final long serialVersionUID = 1L;
        private final List<String> dimNumbers;
        /**
         * Each inner list is one combination, positionally aligned with dimNumbers. For example,
         * dims [A,B] with [[a1,b1],[a1,b2]] describe two combinations that share a1.
         */
        private final List<List<String>> memberNumbers;

        public FixedDim(List<String> dimNumbers, List<List<String>> memberNumbers) {
            this.dimNumbers = dimNumbers;
            this.memberNumbers = memberNumbers;
        }

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }
    }
}
