package kd.epm.eb.olap.impl.execute.face;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 规则表达式节点。
 * <pre>
 * toMdx 写出的 MDX（OLAP 引擎按单元格求值；规则左侧由 toLeftMdx 单独给出）：
 *   e    := e op e | (e) | 数字 | "文本" | NULL | val | fn
 *   op   := + - * / % | = &lt;&gt; &gt; &gt;= &lt; &lt;= （比较） | AND OR
 *   val  := Value(t,...) | ToNumber((t,...)) | LinkValue("数据集id","t,...")   当前单元格坐标被元组 t 覆盖后的值
 *   t    := m | `BP`.CurrentMember[.Lead(n)][.Lag(n)] | m.Lag(n) | ${account}
 *   m    := `维度短编码`.`长编码段1`.`段2`...        （成员）
 *   set  := m | `短编码`.CurrentMember | set.Children | set.Leaves | set.Parent | set.Siblings
 *         | Ancestor(set,n) | {set,...} | {m:m} | Filter(set,"属性",值或set) | set*set（交叉） | (t*t...)
 *   fn   := IIF(c,a,b) | ROUND(e,n) | Abs(e) | Sum({set}) | Max({set}) | Min({set}) | Avg({set}) | AvgS({set})
 *         | IRR({set}[,猜测]) | NPV({set},利率) | Month(e) | Year(e) | DateDiff(e,e,e) | Date("文本") | Date(set)
 *         | YearValue((t*t...),年偏移,"期间") | GetAttribute(m,"属性") | CoalesceEmpty(e,e) | IsAncestor(m,m)
 *   Sum/Max/Min 对集合中每个元组取值聚合；Avg 空值按 0 计，AvgS 只计非空；Max(a,b) 写作 IIF(a &gt;= b, a, b)。
 * toShrekString 写出的 Shrek 表达式：
 *   e := e op e | (e) | 数字 | 'x' | null | v('维度@成员,...') | cube('立方体编码','维度@成员,...')
 *      | div(a , b , null ) | ROUND(e,n) | if(c,a,b) | abs(e)；op: + - * % = == != &gt; &gt;= &lt; &lt;= &amp;&amp; ||
 * </pre>
 */
public interface IExpress {

    String toMdx(Environment env);

    String toShrekString(Environment env);

    List<ExprPanel> toPanel(PanelEnvironment env);

    /** 左侧范围中右侧可能有数的部分；null 为全范围，{"ignore"} 为不约束 */
    Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator);

    /** 规则放大的维度；null 表示数字 */
    Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator);

    void doCheck(CheckEnvironment env);

    FunReturnType getReturnType();

    FunReturnType getReturnType(CheckEnvironment env);

    default boolean checkRightHasNumber() {
        return false;
    }

    default Map<String, Set<String>> createIgnoreRange() {
        return Collections.singletonMap("ignore", Collections.emptySet());
    }
}
