/*
 * Works out which members a custom rule function reads, given the left-side scope of the rule. gen
 * dispatches on the function name. The recognition functions shift every left-side budget period
 * back by lags read from the function definition and mark the period dimension as skipped, and
 * RecognitionPC also sets loop. IsChild collects a member and all its descendants on the chosen
 * dimension, and Count references nothing. Results go into an insertion-ordered set, so a period
 * reached from several left-side periods appears once.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * 规则函数引用的维度成员：dimNumber 上的 members（按规则左侧范围推算）；skip 表示该维成员由函数在计算时决定
 * （右侧条目不按左侧成员取数），loop 表示取数期间个数随数据变化。
 */
public class FunctionRefMember {

    private String dimNumber;
    private Set<String> members = new LinkedHashSet<>();
    private boolean skip;
    private boolean loop;

    /** 按函数定义与规则左侧范围推算引用成员 */
    static FunctionRefMember gen(RuleFunction function, Map<String, Set<String>> leftScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        FunctionRefMember ref = new FunctionRefMember();
        String bp = SysDimensionEnum.BudgetPeriod.getNumber();
        // With no budget periods on the left the set is empty. The recognition cases then add no
        // members but still set the period dimension and skip.
        Set<String> leftPeriods = leftScope.getOrDefault(bp, Collections.emptySet());
        // A missing confirmperiod counts as 0, and a non-numeric one throws NumberFormatException
        // from intValue.
        int confirm = intValue(function.getValue(FunctionItemEnum.CONFIRMPERIOD.getKey()));
        // valueOf throws IllegalArgumentException for a name that is not a RuleFunctionEnum
        // constant.
        switch (RuleFunctionEnum.valueOf(function.getFunctionName())) {
            case RecognitionP: // 确认期前 returnperiodnum 个期间：Lag(confirm) ~ Lag(confirm+n-1)
                // With confirmperiod 2 and returnperiodnum 3, the lags run from 2 to 4, so offsets
                // -2, -3 and -4 are taken from each left period.
                ref.skipPeriods(modelCache, leftPeriods, confirm, confirm + intValue(function.getValue(FunctionItemEnum.RETURNPERIODNUM.getKey())) - 1);
                break;
            case RecognitionSP: // 各回款周期：Lag(returncycle)
                // returnentity is a JSON array of objects, and each row adds its own returncycle
                // lag. Equal lags from different rows end up as the same members in the set.
                List<Map> rows = JSON.parseArray((String) function.getValue(FunctionItemEnum.RETURNENTITY.getKey()), Map.class);
                for (Map row : rows) {
                    int lag = intValue(row.get(FunctionItemEnum.RETURNCYCLE.getKey()));
                    ref.skipPeriods(modelCache, leftPeriods, lag, lag);
                }
                break;
            case RecognitionPC: // 回款期数取自数据：确认期及之前的全部期间
                ref.loop = true;
                // Integer.MAX_VALUE leaves the lag range open-ended; for each left period, the
                // walk in skipPeriods ends at the first offset for which the cache returns no
                // member.
                ref.skipPeriods(modelCache, leftPeriods, confirm, Integer.MAX_VALUE);
                break;
            case IsChild: // 判断当前成员是否为某成员的下级
                ref.dimNumber = (String) function.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
                // The view id is looked up per dimension when a view map is given, and a null map
                // passes a null view. RangeEnum.ALL includes the member itself as well as its
                // descendants.
                for (Member m : modelCache.getMember(ref.dimNumber, viewMap == null ? null : viewMap.get(ref.dimNumber),
                        (String) function.getValue(FunctionItemEnum.DIMEMBER.getKey()), RangeEnum.ALL.getIndex())) {
                    ref.members.add(m.getNumber());
                }
                break;
            default: // Count：只数成员，不引用数据
                break;
        }
        return ref;
    }

    /**
     * Fixes the dimension to BudgetPeriod and sets skip. Then, for each left period, it asks the
     * cache for the member fromLag through toLag periods back. The first null ends the walk for
     * that period, so larger lags are not tried for it.
     */
    private void skipPeriods(IModelCacheHelper modelCache, Set<String> leftPeriods, int fromLag, int toLag) {
        dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        skip = true;
        for (String period : leftPeriods) {
            for (int lag = fromLag; lag <= toLag; lag++) {
                Member m = modelCache.getMemberOffset(dimNumber, period, -lag);
                if (m == null) {
                    break;
                }
                members.add(m.getNumber());
            }
        }
    }

    private static int intValue(Object v) {
        // Trims before parsing, so " 3 " becomes 3; null becomes 0.
        return v == null ? 0 : Integer.parseInt(v.toString().trim());
    }

    public String getDimNumber() { return dimNumber; }
    public Set<String> getMembers() { return members; }
    /** 取数过滤成员，null 表示同 members */
    public Set<String> getFilterMembers() { return null; }
    public boolean isSkip() { return skip; }
    public boolean isLoop() { return loop; }
    /** 引用的属性 */
    public Set<String> getRefPropSet() { return Collections.emptySet(); }
    /** 引用的第二个维度 */
    public FunctionRefMember getOtherFuncRefMem() { return null; }
}
