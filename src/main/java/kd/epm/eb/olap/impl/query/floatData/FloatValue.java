/*
 * Serializable value type for floating rows with no state beyond its serial version id.
 */
package kd.epm.eb.olap.impl.query.floatData;

import java.io.Serializable;

/** 浮动行的值（浮动查询未实现，floatData 返回空表） */
public class FloatValue implements Serializable {
    private static final long serialVersionUID = 1L;
}
