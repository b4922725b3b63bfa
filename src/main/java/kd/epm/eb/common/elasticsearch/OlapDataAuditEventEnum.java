/*
 * Audit event types for OLAP data; only one event is defined.
 */
package kd.epm.eb.common.elasticsearch;

/** 数据审计事件 */
public enum OlapDataAuditEventEnum {
    Report
}
