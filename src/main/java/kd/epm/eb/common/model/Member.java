/*
 * Describes a dimension member in a request: id, number, long number, a range index from RangeEnum
 * and an ignore flag. A member is built empty under an owning dimension, loaded from a cache
 * entry, or copied under a new owning Dimension.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

/** 请求中的维度成员 */
public class Member implements Serializable {
    /**
     * Transient, so the owning dimension is dropped on serialization and is null after
     * deserialization.
     */
    private transient Dimension dimension;
    private Long id;
    private String number;
    private String longNumber;
    /**
     * Defaults to the index of RangeEnum.ONLY, the range that covers the member itself alone.
     */
    private int range = RangeEnum.ONLY.getIndex();
    private boolean ignore;

    public Member(Dimension dimension) {
        this.dimension = dimension;
    }

    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member member) {
        // Members loaded from the cache have no owning dimension and keep the default range and
        // ignore=false.
        Member m = new Member(null);
        m.id = member.getId();
        m.number = member.getNumber();
        return m;
    }

    /**
     * Package-private; Dimension.copy calls it to rebind the member to the copied dimension.
     */
    Member copy(Dimension dim) {
        Member m = new Member(dim);
        m.id = id;
        m.number = number;
        m.range = range;
        m.ignore = ignore;
        return m;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** 成员范围（RangeEnum 的 index） */
    public int getRange() {
        return range;
    }

    /** 忽略：不参与 MDX 生成 */
    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    @Override
    public String toString() {
        return number;
    }
}
