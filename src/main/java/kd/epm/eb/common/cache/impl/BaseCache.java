/*
 * Common base for cached model objects. Subclasses assign id, number and name directly through the
 * protected fields, since there are no setters.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/** 缓存对象基类：id、编码、名称 */
public abstract class BaseCache implements Serializable {
    protected Long id;
    protected String number;
    protected String name;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
