/*
 * A single shared instance keeps one RuleCache per business model id. Entries never expire on
 * their own; only clearCache drops one.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** 业务模型的已启用规则的本地缓存：首次读取时由 RuleService 加载，clearCache 后下次读取重新加载 */
public class RuleCacheService {

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    private final Map<Long, RuleCache> cache = new ConcurrentHashMap<>();

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    public RuleCache listRuleFromLocalCache(Long bizModelId) {
        // computeIfAbsent loads at most once per missing key, and other callers asking for the
        // same id wait for that load. If listRule throws, nothing is cached and the next call
        // retries. A null id is rejected by ConcurrentHashMap.
        return cache.computeIfAbsent(bizModelId, id -> new RuleCache(RuleService.getInstance().listRule(id, Boolean.TRUE, null)));
    }

    public void clearCache(Long bizModelId) {
        cache.remove(bizModelId);
    }

    /** 一个业务模型的规则 */
    public static class RuleCache {
        private final List<RuleDto> ruleDtoList;

        RuleCache(List<RuleDto> ruleDtoList) {
            this.ruleDtoList = ruleDtoList;
        }

        public List<RuleDto> getRuleDtoList() {
            return ruleDtoList;
        }
    }
}
