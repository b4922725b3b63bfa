/*
 * Thread-safe string-keyed map that backs IKDProperties and is serializable along with the map.
 */
package kd.epm.eb.olap.impl.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;

/** 请求属性：键 -> 值 */
public class KDProperties implements IKDProperties {
    private static final long serialVersionUID = 1L;

    private final Map<String, IKDValue> properties = new ConcurrentHashMap<>();

    @Override
    public IKDValue getPropertyValue(String key) {
        return properties.get(key);
    }

    @Override
    public void setPropertyValue(String key, IKDValue value) {
        // ConcurrentHashMap rejects null values, so a null value removes the key instead of being
        // stored; a null key is rejected the same way.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public void removeProperty(String key) {
        properties.remove(key);
    }

    /** 复制另一组属性 */
    public void copyProperty(IKDProperties other) {
        // Copies only from another KDProperties; other implementations are silently ignored.
        // Copied entries replace values under the same keys and share the value objects with the
        // source.
        if (other instanceof KDProperties) {
            properties.putAll(((KDProperties) other).properties);
        }
    }
}
