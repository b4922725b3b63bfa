/*
 * Builds a long key for a member combination by folding one value per dimension into a hash.
 */
package kd.epm.eb.common.utils;

import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class BgDataUtils {
    /** 维度组合键：按维度顺序把成员id（成员不存在时用编码的散列）混成一个 long；ignOrg 时不含组织维 */
    public static Long calcKey(String[] dims, String[] numbers, Map<String, Dimension> dimMap, boolean ignOrg, LogStats stats) {
        if (dims == null || numbers == null) {
            return 0L;
        }
        long h = 1125899906842597L;
        // Walks only as far as the shorter of the two arrays.
        for (int i = 0; i < dims.length && i < numbers.length; i++) {
            if (ignOrg && SysDimensionEnum.Entity.getNumber().equals(dims[i])) {
                continue;
            }
            Dimension d = dimMap == null ? null : dimMap.get(dims[i]);
            Member m = d == null ? null : d.getMember(numbers[i]);
            // Uses the member id when the dimension knows the member, else the number's hashCode,
            // and 0 for a null number.
            long v = m != null ? m.getId() : (numbers[i] == null ? 0 : numbers[i].hashCode());
            // Adding the position i makes the key depend on dimension order, so the same members
            // in another order give another key.
            h = (h ^ v) * 0x100000001B3L + i;
        }
        // 0 is what null input returns, so a computed key of 0 is moved to 1 to keep the two
        // apart.
        return h == 0L ? 1L : h;
    }
}
