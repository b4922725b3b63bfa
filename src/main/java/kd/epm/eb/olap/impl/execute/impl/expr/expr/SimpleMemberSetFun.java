/*
 * Resolves the members chosen in the editor for one dimension. The right-side item stored under
 * funKey in the environment lists members, those in this function's dimension become MDX paths,
 * and the first one is used. Without a match it falls back to the dimension's current member. The
 * editor panel shows the entry from the panel environment's map, or a CurrentMember string.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;

/**
 * 关系函数里编辑器选定的成员：右侧条目 funKey 中本维度的成员；未选定为当前成员（`短编码`.CurrentMember）。
 */
public class SimpleMemberSetFun extends SetFun {

    /**
     * The key must match the environment's right-item map and the panel map for members to be
     * found.
     */
    public SimpleMemberSetFun(String funKey) {
        this.funKey = funKey;
    }

    @Override
    public List<IExpress> getChildren() {
        // There are no child expressions, since the members come from the environment and not from
        // parsed arguments.
        return Collections.emptyList();
    }

    protected List<String> members(Environment env) {
        RuleRightItemDto item = env.getRuleRightItemDtoMap().get(funKey);
        // A missing item yields no members, which leads to the current-member fallback.
        if (item == null) {
            return Collections.emptyList();
        }
        // Keeps only members of this dimension, in list order. For example, items for Account and
        // Entity with dimension Entity keep only the Entity member.
        return item.getFormulaMemberList().stream().filter(m -> dimNumber.equals(m.getDimNumber()))
                .map(FormulaMemberDto::getNumber).map(n -> memberMdx(env.getModelCache(), dimNumber, n)).collect(Collectors.toList());
    }

    @Override
    public String toMdx(Environment env) {
        List<String> m = members(env);
        // Only the first chosen member is used here; RangeMemberSetFun uses them all.
        return m.isEmpty() ? "`" + shortNumber(env.getModelCache(), dimNumber) + "`.CurrentMember" : m.get(0);
    }

    @Override
    public String toFormula() {
        // Writes the class name instead of member text; DateFun tests for this class the same way.
        return getClass().getSimpleName();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ReportShowBizRuleMemberBo bo = env.getRuleMemberMap().get(funKey);
        // With a panel entry, the panel uses funKey as its key, the Member type and the flag true;
        // otherwise it gets a fresh key and the plain String type.
        ExprPanel p = new ExprPanel(bo == null ? env.createKey() : funKey, bo == null ? ExprPanelType.String : ExprPanelType.Member, bo != null);
        // A null entry value gives a null panel value.
        p.addShowStringAndValue(bo == null ? "CurrentMember" : bo.getName(), bo == null || bo.getValue() == null ? null : bo.getValue().toString());
        return Lists.newArrayList(p);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }
}
