/*
 * Exercises the rule expression language end to end. Parse2RPN turns formula text into an IExpress
 * tree, and doCheck validates that tree against a CheckEnvironment. toMdx and toShrekString
 * translate it for an Environment built from a RuleDto, toPanel renders it for display, and
 * checkRuleEnlarge and analyzeRange report which dimensions and members it touches. The single
 * RuleDto built in init supplies right-side items k1, k2, k3 and f1, a period offset of -1 on k2,
 * and three custom functions. The helpers tree, error and show flatten results into strings, so
 * one assertion can compare a whole structure or message.
 */
package kd.epm.eb.olap.impl.execute;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.*;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;

/** 规则语言：解析、检查、翻译、展示、范围分析（演示体系：科目 A0101 收入/A0102 成本，度量 Money 金额/Remark 文本） */
class RuleLanguageTest {

    /**
     * Base formula; the multiply has to nest under the add, which makes it a precedence check as
     * well as an assignment.
     */
    static final String RULE = "MBR:[k0] = MBR:[k1] + MBR:[k2] * 2";
    /**
     * Range sum of item k2 over the children of the Entity member that item f1 pins; reused for
     * parsing, checking, translation, panels and range analysis.
     */
    static final String SUM = "@SumRange(MBR:[k2], @Children[f1](Entity,SimpleMemberSetFun))";
    static IModelCacheHelper mc;
    static RuleDto rule;

    @BeforeAll
    static void init() {
        // The value DemoModel.load returns is the key the model cache is looked up by.
        mc = ModelCacheContext.getOrCreate(DemoModel.load());
        rule = new RuleDto();
        rule.setNumber("R1");
        rule.setMainDimensionId(12L);
        // The left side fixes Account A0101 and two periods; it is wrapped in a HashMap so it
        // stays modifiable.
        rule.setLeftMembers(new HashMap<>(Map.of("Account", Set.of("A0101"), "BudgetPeriod", Set.of("FY2024.M01", "FY2024.M02"))));
        RuleRightItemDto k2 = item("k2", "A0102", "Money");
        // k2 reads one period back, which shows up as Lead(-1) on the period member in the MDX
        // tests.
        k2.setPeriodOffset(-1);
        rule.setRuleRightItemDto(List.of(item("k1", "A0101", "Money"), k2, item("k3", "A0101", "Remark"),
                new RuleRightItemDto("f1", 0, false, List.of(new FormulaMemberDto("Entity", "Entity", "E01", null)), null)));
        // The Count function's member range is stored as Base64 of a Java-serialized ArrayList of
        // MemberCondition, so the test builds it the same way in memory.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(List.of(new MemberCondition("E01", 30))));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The keys match the MBR:[F`...`] references in the tests; RecognitionP's account
        // parameter is JSON naming A0101, and accountmemberkey ties it to item k1.
        rule.setFunctions(List.of(new RuleFunction("F`Count`1", "Count", Map.of("dimensionlist", "Entity", "dimmemberrange",
                        Base64.getEncoder().encodeToString(bytes.toByteArray()))),
                new RuleFunction("F`IsChild`1", "IsChild", Map.of("dimensionlist", "Entity", "dimmember", "E01")),
                new RuleFunction("F`RecognitionP`1", "RecognitionP", Map.of("account", "{\"refDimMembers\":[{\"dimNumber\":\"Account\",\"number\":\"A0101\"}]}",
                        "returnperiodnum", 3, "confirmperiod", 1, "taxrate", new BigDecimal("0.13"), "accountmemberkey", "k1"))));
    }

    /**
     * Pins Account and Metric under the short names "A" and "M" that appear in the MDX output, on
     * dataset 1; the empty map is the item's reference map.
     */
    static RuleRightItemDto item(String key, String account, String metric) {
        RuleRightItemDto i = new RuleRightItemDto(key, 0, false, List.of(new FormulaMemberDto("Account", "A", account, null),
                new FormulaMemberDto("Metric", "M", metric, null)), new HashMap<>());
        i.setDataSetId(1L);
        return i;
    }

    /**
     * Parsing takes three steps: construct with the text, call parse, then read the tree with
     * getExpr.
     */
    static IExpress parse(String f) {
        Parse2RPN p = new Parse2RPN(f);
        p.parse();
        return p.getExpr();
    }

    /**
     * Binary nodes become "(left OperClass right)", IF nodes "IF[cond;then;else]", member
     * references their key, other leaves "Class:toString", and a missing child "null"; for example
     * "-MBR:[k1]" renders as "(NumberExpr:0 SubOper k1)".
     */
    static String tree(IExpress e) {
        if (e instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) e;
            return "(" + tree(b.getLeft()) + " " + b.getOperType().getClass().getSimpleName() + " " + tree(b.getRight()) + ")";
        }
        if (e instanceof IfExpr) {
            IfExpr i = (IfExpr) e;
            return "IF[" + tree(i.getCondition()) + ";" + tree(i.getLeft()) + ";" + tree(i.getRight()) + "]";
        }
        return e instanceof MdxMemberExpr ? ((MdxMemberExpr) e).getName() : e == null ? "null" : e.getClass().getSimpleName() + ":" + e;
    }

    /**
     * Parsing runs inside the assertion, so errors from parsing and errors from the follow-up
     * action, such as doCheck, are both caught and their message returned.
     */
    static String error(String formula, java.util.function.Consumer<IExpress> then) {
        return assertThrows(RuntimeException.class, () -> then.accept(parse(formula))).getMessage();
    }

    @Test
    void parsesFormulasIntoExpressionTrees() {
        assertEquals("(k0 AssignmentOper (k1 AddOper (k2 MultiplyOper NumberExpr:2)))", tree(parse(RULE)));
        assertEquals("(k0 AssignmentOper IF[((k1 GreaterEqualOper NumberExpr:100) AndOper (k2 NotEqualOper NumberExpr:0));k1;NumberExpr:0])",
                tree(parse("MBR:[k0] = IF(AND(MBR:[k1] >= 100, MBR:[k2] <> 0), MBR:[k1], 0)")));
        // The && spelling maps to LogicAndOper, a different class from the AndOper produced by
        // AND(...).
        assertEquals("((k1 GreaterThanOper NumberExpr:0) LogicAndOper (k2 LessthanOper NumberExpr:1))", tree(parse("MBR:[k1] > 0 && MBR:[k2] < 1")));
        // The function is the left operand of the subtraction, and its first parameter is the
        // division subtree.
        OtherFun round = (OtherFun) ((BinaryExpr) parse("@Round(MBR:[k1] / MBR:[k2], 2) - MBR:[F`Count`1]")).getLeft();
        assertEquals("(k1 DivOper k2)", tree((IExpress) round.getParams().get(0)));
        IExpress e = parse(SUM + " + @IRR(MBR:[k2], @List[f2](BudgetPeriod,RangeMemberSetFun), 0.1)");
        SumFun sum = (SumFun) ((BinaryExpr) e).getLeft();
        assertEquals("k2", ((MdxMemberExpr) sum.getChildren().get(0)).getName());
        assertEquals("Entity", ((ChildrenFun) sum.getChildren().get(1)).getDimNumber());
        IRRFun irr = (IRRFun) ((BinaryExpr) e).getRight();
        // IRR keeps all three arguments, and toFormula writes them back with no space after the
        // commas.
        assertEquals(3, irr.getChildren().size());
        assertEquals("@IRR(MBR:[k2],@List[f2](BudgetPeriod,RangeMemberSetFun),0.1)", irr.toFormula());
        // FormulaVisit rebuilds the formula text; the only change is that ", " inside the function
        // becomes ",".
        assertEquals("MBR:[k0] = MBR:[k1] + " + SUM.replace(", ", ","), FormulaVisit.formula(parse("MBR:[k0] = MBR:[k1] + " + SUM), null));
        // 错误：括号不配对、空公式、AND 参数个数
        assertEquals("输入的公式有错误。", error("MBR:[k0] = (MBR:[k1] + 2", x -> {}));
        // Blank input is rejected with a message containing formulaStr is null.
        assertTrue(error("  ", x -> {}).contains("formulaStr is null"));
        assertTrue(error("IF(AND(MBR:[k1] > 0), 1, 0)", x -> {}).contains("业务规则表达式解析错误"));
        assertTrue(error("MBR:[k1] & MBR:[k2]", x -> {}).contains("&&"));
        // The assertion fails unless the stray closing bracket produces an error within five
        // seconds.
        assertTrue(assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> error("MBR:[k1] ] + 1", x -> {})).contains("公式解析错误"));
    }

    @Test
    void unaryMinusAndFunctionArgumentErrors() {
        // 开头的负号取反：-成员 = 0 - 成员
        assertEquals("(NumberExpr:0 SubOper k1)", tree(parse("-MBR:[k1]")));
        assertEquals("IF[(k1 GreaterThanOper NumberExpr:0);(NumberExpr:0 SubOper k1);NumberExpr:0]", tree(parse("IF(MBR:[k1] > 0, -MBR:[k1], 0)")));
        // After an operator, a minus before a number literal folds into the number itself (-1)
        // rather than becoming a subtraction from 0.
        assertEquals("(k1 MultiplyOper NumberExpr:-1)", tree(parse("MBR:[k1] * -1")));
        // 运算符后的负号只取反其后的操作数
        assertEquals("(k0 AssignmentOper ((NumberExpr:0 SubOper k1) AddOper k2))", tree(parse("MBR:[k0] = -MBR:[k1] + MBR:[k2]")));
        assertEquals("(k2 SubOper (NumberExpr:0 SubOper k1))", tree(parse("MBR:[k2] - -MBR:[k1]")));
        // 逗号先弹出未决运算符：第一个参数是表达式时报“第一个参数必须是成员”
        assertTrue(error("@IRR(MBR:[k2] * 2, @List[f2](BudgetPeriod,RangeMemberSetFun), 0.1)", x -> {}).contains("IRR函数第一个参数必须是成员"));
        // DateDif's argument count is enforced during parsing, before any check step.
        assertEquals("DateDif函数有且仅有3个参数", error("@DateDif(MBR:[k1], MBR:[k2])", x -> {}));
    }

    /**
     * All four items use metric Money except k3, which uses the text metric Remark; k2 sits on
     * account A0102. Account is passed as the main dimension, on dataset 1.
     */
    static CheckEnvironment checkEnv() {
        Map<String, FormulaPojo> pojos = new HashMap<>();
        for (String[] p : new String[][]{{"k0", "A0101", "Money"}, {"k1", "A0101", "Money"}, {"k2", "A0102", "Money"}, {"k3", "A0101", "Remark"}}) {
            pojos.put(p[0], new FormulaPojo(p[1], List.of(new FormulaMembPojo("Metric", p[2], null))));
        }
        return new CheckEnvironment(mc, "Account", 1L, pojos);
    }

    @Test
    void checkAcceptsValidRulesAndReportsErrors() {
        CheckEnvironment env = checkEnv();
        parse(RULE + " + " + SUM).doCheck(env);
        // The collected keys include the left-side k0, but not f1, which appears only inside the
        // range function.
        assertEquals(Set.of("k0", "k1", "k2"), env.getRightMemberKeys());
        // A text metric may be compared with a string literal inside an IF condition.
        parse("MBR:[k0] = IF(MBR:[k3] <> 'x', MBR:[k1], 0)").doCheck(checkEnv());
        parse("MBR:[k0] = IF(MBR:[k1] > 1 && MBR:[k2] < 2 || MBR:[k1] < 0, 1, 0)").doCheck(checkEnv());
        // Each side of && must be a comparison, so k1 on its own as an operand is rejected.
        assertEquals("解析出错。逻辑表达式AND内部含有非二元表达式。", error("MBR:[k0] = IF(MBR:[k1] && MBR:[k2] > 0, 1, 0)", x -> x.doCheck(checkEnv())));
        assertEquals("规则左式必须是成员。", error("2 = MBR:[k1]", x -> x.doCheck(checkEnv())));
        assertEquals("非赋值表达式，请重新设置", error("MBR:[k1] + 2", x -> x.doCheck(checkEnv())));
        assertEquals("文本和枚举类型的度量只能用于if函数的条件判断中", error("MBR:[k0] = MBR:[k3] + 1", x -> x.doCheck(checkEnv())));
        assertEquals("不能跨数据类型进行比较或加减(String + Numeric)", error("MBR:[k0] = IF(MBR:[k3] + 1 > 0, 1, 0)", x -> x.doCheck(checkEnv())));
        assertEquals("文本类型比较只能用=/<>(String > String)", error("MBR:[k0] = IF(MBR:[k3] > 'a', 1, 0)", x -> x.doCheck(checkEnv())));
        assertEquals("当使用包含空参数的IF函数时，IF函数之外不允许使用任何计算符号。", error("MBR:[k0] = IF(MBR:[k1] > 0, MBR:[k1],) + 1", x -> x.doCheck(checkEnv())));
        assertEquals("关系函数必须嵌套在范围函数中使用。", error("MBR:[k0] = @CurrMBR[f1](Entity)", x -> x.doCheck(checkEnv())));
        assertEquals("关系函数嵌套时，维度必须与父函数对应维度相同。当前函数维度“BudgetPeriod”,父函数维度“Entity”。",
                error("MBR:[k0] = @SumRange(MBR:[k1], @Children[f1](Entity,@List[f2](BudgetPeriod,RangeMemberSetFun)))", x -> x.doCheck(checkEnv())));
        // The Attribute function may not use Account, the main dimension that checkEnv passes.
        assertEquals("Attribute函数维度不能与主维度相同。", error("MBR:[k0] = @SumRange(MBR:[k1], @Attribute[a1](Account,RangeMemberSetFun,p,v))", x -> x.doCheck(checkEnv())));
        assertEquals("GetAttribute函数嵌套在Attribute函数时，属性必须与父函数相同。当前函数属性(q),父函数属性(p)",
                error("MBR:[k0] = @SumRange(MBR:[k1], @Attribute[a1](Entity,RangeMemberSetFun,p,@GetAttribute[g1](Entity,`E01`,q)))", x -> x.doCheck(checkEnv())));
        // The same nesting passes when both functions name attribute p.
        parse("MBR:[k0] = @SumRange(MBR:[k1], @Attribute[a1](Entity,RangeMemberSetFun,p,@GetAttribute[g1](Entity,`E01`,p)))").doCheck(checkEnv());
        // A level of 31 is outside the allowed range of 1 to 30.
        assertEquals("Ancestor函数第三个参数必须是1到30的正整数", error("MBR:[k0] = @SumRange(MBR:[k1], @Ancestor[f1](Entity,`E0101`,31))", x -> x.doCheck(checkEnv())));
    }

    /**
     * Each call builds a new environment, so flags such as setToNumber do not carry over between
     * tests; Version is marked as a fixed dimension.
     */
    static Environment env() {
        Environment env = new Environment(mc, rule, 1L);
        env.setFixDimension(new HashSet<>(Set.of("Version")));
        return env;
    }

    /**
     * The expected MDX for k1: account A0101 under A01 and metric Money under MAll, with no period
     * part because k1 has no offset.
     */
    static final String K1_VALUE_MDX = "Value(`A`.`Account`.`A01`.`A0101`,`M`.`Metric`.`MAll`.`Money`)";

    @Test
    void translatesToMdxAndShrekStrings() {
        BinaryExpr e = (BinaryExpr) parse(RULE);
        Environment env = env();
        assertEquals("`A`.`A0101`", ((MdxMemberExpr) e.getLeft()).toLeftMdx(env));
        // k2 gains `BP`.CurrentMember.Lead(-1) from its period offset of -1.
        assertEquals(K1_VALUE_MDX + " + Value(`A`.`Account`.`A01`.`A0102`,`BP`.CurrentMember.Lead(-1),`M`.`Metric`.`MAll`.`Money`) * 2", e.getRight().toMdx(env));
        // The Shrek form uses dimension@member pairs; the left side names only the account.
        assertEquals("Account@A0101", ((MdxMemberExpr) e.getLeft()).toLeftShrekString(env));
        assertEquals("v('Account@A0101,Metric@Money') + v('Account@A0102,Metric@Money') * 2", e.getRight().toShrekString(env));
        // Division becomes div(numerator, denominator, null) in the Shrek form.
        assertEquals("div(v('Account@A0101,Metric@Money') , v('Account@A0102,Metric@Money') , null ) - 1",
                parse("MBR:[k1] / MBR:[k2] - 1").toShrekString(env));
        // An empty else branch becomes NULL in MDX (inside IIF) and null in the Shrek form (inside
        // if).
        assertEquals("IIF(" + K1_VALUE_MDX + " > 0, ROUND(" + K1_VALUE_MDX + " * 1.1,2), NULL)", parse("IF(MBR:[k1] > 0, @Round(MBR:[k1] * 1.1, 2),)").toMdx(env));
        assertEquals("if(v('Account@A0101,Metric@Money') > 0, ROUND(v('Account@A0101,Metric@Money') * 1.1,2), null)",
                parse("IF(MBR:[k1] > 0, @Round(MBR:[k1] * 1.1, 2),)").toShrekString(env));
        assertEquals("(" + K1_VALUE_MDX + " - 1) * 2", parse("(MBR:[k1] - 1) * 2").toMdx(env));
        // SumRange becomes a Sum over E01's children crossed with k2's tuple, which still carries
        // Lead(-1).
        assertEquals("Sum({`Entity`.`Entity`.`E01`.Children*(`A`.`Account`.`A01`.`A0102`*`BP`.CurrentMember.Lead(-1)*`M`.`Metric`.`MAll`.`Money`)})",
                parse(SUM).toMdx(env));
        // PeriodShift 2 becomes Lag(2) on the period, independent of any item offset.
        assertEquals("Value(`A`.`Account`.`A01`.`A0101`,`BP`.CurrentMember.Lag(2),`M`.`Metric`.`MAll`.`Money`)", parse("@PeriodShift(MBR:[k1], 2)").toMdx(env));
        // Max of two values becomes an IIF that picks the larger one.
        assertEquals("IIF((" + K1_VALUE_MDX + ") >= (3), " + K1_VALUE_MDX + ", 3)", parse("@Max(MBR:[k1], 3)").toMdx(env));
        assertEquals("YearValue((`A`.`Account`.`A01`.`A0101`*`M`.`Metric`.`MAll`.`Money`),-1,\"M01\") - Month(Date(\"2024-03-01\"))",
                parse("@YearValue[y1](MBR:[k1],'-1','M01') - @Month(@Date[d1]('2024-03-01'))").toMdx(env));
        // With toNumber on, a member becomes ToNumber of its tuple instead of Value.
        env.setToNumber(true);
        assertEquals("ToNumber((`A`.`Account`.`A01`.`A0101`,`M`.`Metric`.`MAll`.`Money`))", parse("MBR:[k1]").toMdx(env));
        // f9 is defined by no right item of the rule, so the Children set starts from the current
        // Entity member instead of a fixed one.
        assertEquals("Sum({`Entity`.CurrentMember.Children*(`A`.`Account`.`A01`.`A0101`*`M`.`Metric`.`MAll`.`Money`)})",
                parse("@SumRange(MBR:[k1], @Children[f9](Entity,SimpleMemberSetFun))").toMdx(env));
    }

    @Test
    void customFunctionsTranslateAndShowInPanels() {
        Environment env = env();
        // The panel environment gets k1's display object and env's function map, which lets custom
        // functions be shown.
        PanelEnvironment penv = new PanelEnvironment("R1", Map.of("k1", bo("收入", "100")), env.getFunctionMap(), mc);
        IExpress count = parse("MBR:[F`Count`1] + 1"), isChild = parse("MBR:[F`IsChild`1]"), rp = parse("MBR:[F`RecognitionP`1]");
        // Count over E01's range resolves to the constant 3 during translation.
        assertEquals("3 + 1", count.toMdx(env));
        assertEquals("(IsAncestor(`Entity`.`Entity`.`E01`,`Entity`.CurrentMember) OR `Entity`.`Entity`.`E01`=`Entity`.CurrentMember)", isChild.toMdx(env));
        // returnperiodnum 3 and confirmperiod 1 give the window Lag(3) to Lag(1) of A0101; the
        // divisor 3.39 is 3 × (1 + 0.13), using the tax rate.
        assertEquals("Sum({{`BP`.CurrentMember.Lag(3):`BP`.CurrentMember.Lag(1)}*`A`.`A0101`})/3.39", rp.toMdx(env));
        assertEquals("@Count(组织,E01.IChildren) + 1", show(count.toPanel(penv)));
        assertEquals("@IsChild(组织,集团)", show(isChild.toPanel(penv)));
        // The tax rate 0.13 is displayed as 13.00%.
        assertEquals("@RecognitionP( 收入=100 ,3,1,13.00%)", show(rp.toPanel(penv)));
        // IsChild returns Boolean, which lets it serve as a condition.
        assertEquals(kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType.Boolean, isChild.getReturnType(checkEnv()));
    }

    /**
     * The value is optional; left-side members such as k0 are shown by name only.
     */
    static ReportShowBizRuleMemberBo bo(String name, String value) {
        ReportShowBizRuleMemberBo b = new ReportShowBizRuleMemberBo();
        b.setName(name);
        if (value != null) {
            b.addValue(value);
        }
        return b;
    }

    /**
     * Each panel contributes its first show string, with "=value" appended when it has a value,
     * and panels are joined by spaces.
     */
    static String show(List<ExprPanel> panels) {
        return panels.stream().map(p -> p.getShowStringAndValues().get(0)).map(s -> s[1] == null ? s[0] : s[0] + "=" + s[1]).collect(Collectors.joining(" "));
    }

    @Test
    void panelsShowMemberNamesAndValues() {
        PanelEnvironment env = new PanelEnvironment("R1", Map.of("k0", bo("收入", null), "k1", bo("收入", "100"), "k2", bo("成本", "40")), Map.of(), mc);
        List<ExprPanel> panels = parse(RULE).toPanel(env);
        assertEquals("收入 = 收入=100 + 成本=40 * 2", show(panels));
        // Panels follow the formula tokens (k0, =, k1, ...), so index 2 is the k1 member panel.
        assertEquals("k1", panels.get(2).getKey());
        assertTrue(panels.get(2).isMemberFlag());
        assertEquals("AND ( 收入=100 > 0 , 成本=40 <> 1 )", show(parse("AND(MBR:[k1] > 0, MBR:[k2] <> 1)").toPanel(env)));
        assertEquals("IF( 收入=100 > 0 , 0 , )", show(parse("IF(MBR:[k1] > 0, 0,)").toPanel(env)));
        assertEquals("@Round( ( 收入=100 - 成本=40 ) * 2 , 2 )", show(parse("@Round((MBR:[k1] - MBR:[k2]) * 2, 2)").toPanel(env)));
        assertEquals("@SumRange( 成本=40 , @Children(组织 , CurrentMember ) )", show(parse(SUM).toPanel(env)));
        assertEquals("@IsAttribute(组织 , Region , South )", show(parse("@IsAttribute[i1](Entity,Region,South)").toPanel(env)));
        assertEquals("@Attribute(组织 , CurrentMember , Region , North )", show(parse("@Attribute[a1](Entity,RangeMemberSetFun,Region,North)").toPanel(env)));
        // Key k9 has no display entry, so rendering it throws.
        assertThrows(RuntimeException.class, () -> parse("MBR:[k9]").toPanel(env));
    }

    @Test
    void rangeEnlargeAnalyzeAndUnion() {
        BinaryExpr e = (BinaryExpr) parse("MBR:[k0] = MBR:[k1] + " + SUM);
        // Of the candidate dimensions Entity, Metric and Version, the right side yields Metric and
        // Entity, and Version does not appear.
        assertEquals(Set.of("Metric", "Entity"), e.getRight().checkRuleEnlarge(new RuleEnlargeEvaluator(Set.of("Entity", "Metric", "Version"), rule)));
        // With Account and BudgetPeriod as candidates, k1 * 2 yields no dimensions.
        assertEquals(Set.of(), parse("MBR:[k1] * 2").checkRuleEnlarge(new RuleEnlargeEvaluator(Set.of("Account", "BudgetPeriod"), rule)));
        // Main dimension Entity, together with the rule and dataset 1's dimension list and
        // dataset.
        Evaluator ev = new Evaluator("Entity", rule, mc, mc.getDimensionNums(1L), mc.getDataSet(1L));
        Map<String, Set<String>> left = Map.of("Entity", Set.of("E0101"));
        // With a range function in the expression, analyzeRange returns null for the whole
        // expression.
        assertNull(parse(SUM + " * 2").analyzeRange(left, ev));
        // An expression made only of constants and member-free functions gives a map whose only
        // key is "ignore".
        assertEquals(Set.of("ignore"), parse("IF(1 > 0, 2, @ABS(3)) - @Round(4, 0)").analyzeRange(left, ev).keySet());
        // 并集：一方不约束的维度仍不约束
        assertEquals(Map.of("Account", Set.of("A0101", "A0102")), RangeMapUtils.union(new String[] {"Entity", "Account"},
                Map.of("Entity", Set.of("E0101"), "Account", Set.of("A0101")), Map.of("Account", Set.of("A0102"))));
    }
}
