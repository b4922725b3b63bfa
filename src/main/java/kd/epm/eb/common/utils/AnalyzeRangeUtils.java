/*
 * Expands a dimension's member conditions into member numbers through the model cache. Each
 * condition's number is either used as is or, when it starts with "@", replaced by the members of
 * a report variable. Variables on the budget period dimension may then be shifted by the offset of
 * a matching period variable. Every resulting number is expanded by the condition's range, and the
 * leaf filter is applied.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;

/** 规则范围分析：成员条件展开为成员编码 */
public class AnalyzeRangeUtils {

    /**
     * 按 RangeEnum 展开维度的成员条件；“@编码”为变量：取 varValues 中的成员，期间变量（periodVars 的编码）
     * 取同名变量成员按其偏移量移动后的期间。onlyLeaf 时只留明细成员。
     */
    public static Collection<String> analyzeMemberConditionToMember(String dimNumber, Long viewId, List<MemberCondition> conditions,
            IModelCacheHelper modelCache, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues,
            DynamicObjectCollection periodVars, boolean onlyLeaf, CustomAttributeRelationTypeEnum relationType) {
        // A LinkedHashSet keeps members in first-found order and drops members reached by more
        // than one condition; null conditions give this empty set.
        Set<String> result = new LinkedHashSet<>();
        if (conditions == null) {
            return result;
        }
        for (MemberCondition cond : conditions) {
            String number = cond.getNumber();
            if (number == null) {
                continue;
            }
            // A missing or empty range means the member only; any other text must be an integer or
            // parseInt throws NumberFormatException.
            int range = cond.getRange() == null || cond.getRange().isEmpty() ? RangeEnum.ONLY.getIndex() : Integer.parseInt(cond.getRange());
            Collection<String> numbers = Collections.singleton(number);
            if (number.startsWith("@")) {
                numbers = varMembers(dimNumber, number.substring(1), modelCache, varValues, periodVars);
            }
            for (String n : numbers) {
                // Each number, plain or from a variable, is expanded by the model cache within the
                // given view and range.
                for (Member m : modelCache.getMember(dimNumber, viewId, n, range)) {
                    if (!onlyLeaf || m.isLeaf()) {
                        result.add(m.getNumber());
                    }
                }
            }
        }
        return result;
    }

    private static Collection<String> varMembers(String dimNumber, String var, IModelCacheHelper modelCache,
            Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection periodVars) {
        // No variable map, no entry for this dimension, or no such variable all give an empty set,
        // so the condition adds no members.
        Set<String> values = varValues == null || varValues.get(dimNumber) == null ? null : varValues.get(dimNumber).get(var);
        if (values == null) {
            return Collections.emptySet();
        }
        // Offsets are applied only to variables on the budget period dimension, and only when
        // period variables are given.
        if (periodVars == null || !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            return values;
        }
        for (DynamicObject periodVar : periodVars) {
            // The first period variable with this number and a non-zero offset decides; with
            // offset 0 the values are returned unshifted.
            if (var.equals(periodVar.getString("number")) && periodVar.getInt("offset") != 0) {
                Set<String> shifted = new LinkedHashSet<>();
                for (String v : values) {
                    Member m = modelCache.getMemberOffset(dimNumber, v, periodVar.getInt("offset"));
                    // A period with no member at the offset is dropped, so the shifted set can be
                    // smaller than the input.
                    if (m != null) {
                        shifted.add(m.getNumber());
                    }
                }
                return shifted;
            }
        }
        return values;
    }
}
