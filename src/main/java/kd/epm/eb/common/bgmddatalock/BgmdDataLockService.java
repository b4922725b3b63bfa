/*
 * Singleton that hands out a data-lock cache; each call returns a new anonymous implementation
 * that overrides nothing, so only the interface defaults apply.
 */
package kd.epm.eb.common.bgmddatalock;

/** 数据锁定服务（本项目没有锁定记录，缓存为空） */
public class BgmdDataLockService {
    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    public IBgmdDataLockCache getDataLockCache(Long modelId, Long busModelId) {
        return new IBgmdDataLockCache() {
        };
    }
}
