/*
 * Wraps the audit event that triggered a data save; OlapContext holds it per thread so later code
 * on that thread can read the event.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/** 保存数据的来源事件 */
public class SaveDataContext {
    private final OlapDataAuditEventEnum eventEnum;

    public SaveDataContext(OlapDataAuditEventEnum eventEnum) {
        this.eventEnum = eventEnum;
    }

    public OlapDataAuditEventEnum getEventEnum() {
        return eventEnum;
    }
}
