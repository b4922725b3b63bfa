/*
 * Serializable holder keyed by model id; the model id is its only state.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.io.Serializable;

/** 体系成员的自定义属性缓存（规则范围分析时传递） */
public class MemberPropCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
    }
}
