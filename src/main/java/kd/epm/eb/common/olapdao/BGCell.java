/*
 * Models one cell as a map from dimension number to member number plus an untyped value. It can
 * turn the map into a key array ordered by a given dimension list.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 单元格：维度编码→成员编码，以及值
 */
public class BGCell implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, String> memberMap;
    private Object value;

    public BGCell() {
    }

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    /** 按维度顺序的成员键，第0位留空 */
    public Object[] getMemberKey(List<Dimension> dims) {
        // Slot 0 stays null and dimension i goes into slot i+1. For example, dims [Account,
        // Entity] with the map {Entity=E1} give [null, null, E1].
        Object[] key = new Object[dims.size() + 1];
        for (int i = 0; i < dims.size(); i++) {
            key[i + 1] = memberMap == null ? null : memberMap.get(dims.get(i).getNumber());
        }
        return key;
    }

    @Override
    public String toString() {
        // Copies the map into a LinkedHashMap, so a null member map prints as {} instead of
        // failing.
        return new LinkedHashMap<>(memberMap == null ? Map.of() : memberMap) + "=" + value;
    }
}
