/*
 * Describes the report template a rule calculation runs in. The model and template ids are fixed
 * at construction; the current entity id and template scope are set later and are null until then.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.Map;

/** 规则计算所在的报表模板：体系、模板、当前组织与模板范围 */
public class RuleTemplateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long templateId;
    private Long currentEntityId;
    private Map<String, ?> templateScope;

    public RuleTemplateInfo(Long modelId, Long templateId) {
        this.modelId = modelId;
        this.templateId = templateId;
    }

    public Long getTemplateId() { return templateId; }
    public void setCurrentEntityId(Long currentEntityId) { this.currentEntityId = currentEntityId; }
    public void setTemplateScope(Map<String, ?> templateScope) { this.templateScope = templateScope; }
}
