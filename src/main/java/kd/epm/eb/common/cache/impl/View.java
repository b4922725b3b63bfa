/*
 * A business model's view of one dimension. Numbers resolve to the view's own analysis members
 * first and then to the dimension's base members.
 */
package kd.epm.eb.common.cache.impl;

import java.util.HashMap;
import java.util.Map;

/** 维度视图：基础成员加上视图自己的（分析）成员 */
public class View extends BaseCache {
    final Dimension dimension;
    final Long busModelId;
    final Map<String, Member> members = new HashMap<>();

    /**
     * Package-private so that only ModelCacheHelper creates views while loading.
     */
    View(Long id, String number, Dimension dimension, Long busModelId) {
        this.id = id;
        this.number = number;
        this.dimension = dimension;
        this.busModelId = busModelId;
    }

    public Member getMember(String number) {
        // An analysis member with the same number as a base member hides it within this view.
        Member m = members.get(number);
        return m != null ? m : dimension.getMember(number);
    }
}
