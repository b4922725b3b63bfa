/*
 * Keyed, serializable request properties: setPropertyValue stores or replaces a value, and
 * removeProperty drops it.
 */
package kd.epm.eb.olap.api.base;

import java.io.Serializable;

/** 请求属性 */
public interface IKDProperties extends Serializable {
    /** 未设置时为 null */
    IKDValue getPropertyValue(String key);

    void setPropertyValue(String key, IKDValue value);

    void removeProperty(String key);
}
