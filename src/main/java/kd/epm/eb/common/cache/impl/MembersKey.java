/*
 * Key for one cell's member combination, where slot 0 holds a value and slots 1 and up hold the
 * members. Equality and hashing look only at the member slots, so two rows with the same members
 * but different values match in a hash map.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/** 成员组合键：keys[0] 为值位（不参与比较），维度成员从下标 1 开始 */
public class MembersKey implements Serializable {
    private final Object[] keys;

    /**
     * Keeps the given array itself, so later writes to row show through the key and can change its
     * hash.
     */
    public MembersKey(Object[] row) {
        this.keys = row;
    }

    public static MembersKey of(String[] members) {
        Object[] keys = new Object[members.length + 1];
        // Shifts the members right by one; {E0101, A0101} becomes [null, E0101, A0101].
        System.arraycopy(members, 0, keys, 1, members.length);
        return new MembersKey(keys);
    }

    public Object[] getKeys() {
        return keys;
    }

    /** 所有维度都有成员 */
    public boolean isDetail() {
        // Starts at 1 so an empty value slot does not count; a key with any null member is an
        // aggregate and not a detail cell.
        for (int i = 1; i < keys.length; i++) {
            if (keys[i] == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MembersKey)) {
            return false;
        }
        Object[] k = ((MembersKey) o).keys;
        // Lengths must match, and the comparison starts at index 1, so the value slot is ignored.
        return keys.length == k.length && Arrays.equals(keys, 1, keys.length, k, 1, k.length);
    }

    @Override
    public int hashCode() {
        // Skips slot 0 just like equals, so equal keys always hash the same.
        int h = 1;
        for (int i = 1; i < keys.length; i++) {
            h = 31 * h + (keys[i] == null ? 0 : keys[i].hashCode());
        }
        return h;
    }
}
