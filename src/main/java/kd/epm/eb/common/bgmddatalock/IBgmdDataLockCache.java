package kd.epm.eb.common.bgmddatalock;

/** 数据锁定缓存 */
public interface IBgmdDataLockCache {
}
