/*
 * Builds a RuleDto that copies a given rule but returns a supplied formula string from
 * getFormulaString.
 */
package kd.epm.eb.olap.service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** 规则代理：与目标规则相同，只是公式字符串换成给定的（用于单独计算右侧某一项） */
public class FormulaStrProxyHandler {

    private final RuleDto target;
    private final String formulaString;

    public FormulaStrProxyHandler(RuleDto target, String formulaString) {
        this.target = target;
        this.formulaString = formulaString;
    }

    public Object bind() {
        // The anonymous subclass overrides only getFormulaString; every other method is inherited
        // from RuleDto.
        RuleDto proxy = new RuleDto() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getFormulaString() {
                return formulaString;
            }
        };
        try {
            // Copies, by reflection, each non-static field declared directly on RuleDto from
            // target into the proxy. Fields declared in RuleDto's superclasses are not copied, and
            // object references are shared rather than cloned.
            for (Field f : RuleDto.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(proxy, f.get(target));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return proxy;
    }
}
