/*
 * Turns a parsed rule function call into MDX text, a Shrek expression string, or a list of display
 * panels. Round takes its arguments from params and is recognised by functionName. RecognitionP,
 * RecognitionSP, RecognitionPC, Count and IsChild ignore params and read their settings from the
 * getAllValues map of the RuleFunction that the environment's function map holds under
 * functionKey. That entry must therefore exist before toMdx or toPanel runs, or the output is
 * empty. Range analysis, enlarge checks and validation pass through to Round's first argument and
 * treat the other functions as adding nothing.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;

/**
 * Expression node for a rule function call; setters fill the name, key and params after
 * construction.
 */
public class OtherFun implements IExpress {

    /**
     * Compared against literal names such as "Round" and "Count" to choose how the node behaves.
     */
    private String functionName = null;

    /**
     * Lookup key into the environment's function map, where a configured function's settings are
     * stored.
     */
    private String functionKey = null;

    /**
     * For Round, index 0 is an IExpress for the value and index 1 a NumberExpr for the digits; the
     * other functions do not read it.
     */
    private List<Object> params = new ArrayList<>();

    /**
     * Raw formula text handed back unchanged by formulaVisit; stays null when the no-argument
     * constructor is used.
     */
    private String baseStr;

    public OtherFun() {
    }

    public OtherFun(String baseStr) {
        this.baseStr = baseStr;
    }

    /**
     * Always numeric here; the CheckEnvironment overload below is the one that can report Boolean.
     */
    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    /**
     * Only a function key of "Round" converts; every other key throws, so the Recognition, Count
     * and IsChild functions cannot be rendered to Shrek.
     */
    @Override
    public String toShrekString(Environment env) {
        if (functionKey.equals("Round")) {
            return roundFunToShrek(env);
        }
        throw new KDBizException("unsupported toShrek");
    }

    /**
     * Round reports whatever its first argument reports, Count and the three Recognition functions
     * always count as numbers, and anything else, IsChild included, does not.
     */
    @Override
    public boolean checkRightHasNumber() {
        if ("Round".equals(functionName)) {
            return ((IExpress) params.get(0)).checkRightHasNumber();
        } else if ("Count".equals(functionName)) {
            return true;
        } else if ("RecognitionP".equals(functionName) || "RecognitionPC".equals(functionName) || "RecognitionSP".equals(functionName)) {
            return true;
        }
        return false;
    }

    /**
     * Round is built straight from params; every other function is found by functionKey and
     * dispatched by its stored function name. A missing map entry or an unhandled enum value
     * yields an empty string, while a name that is no RuleFunctionEnum constant makes valueOf
     * throw IllegalArgumentException.
     */
    @Override
    public String toMdx(Environment env) {
        if ("Round".equals(functionName)) {
            return roundFunToMdx(env);
        }
        RuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
        StringBuilder stringBuilder = new StringBuilder();
        if (ruleFunction != null) {
            Map<String, Object> allVal = ruleFunction.getAllValues();
            String name = ruleFunction.getFunctionName();
            RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.valueOf(name);
            switch (ruleFunctionEnum) {
                case RecognitionP: {
                    rpFuncToMdx(stringBuilder, allVal, env);
                    break;
                }
                case RecognitionSP: {
                    rspFuncToMdx(stringBuilder, allVal, env);
                    break;
                }
                case Count: {
                    countFuncToMdx(stringBuilder, allVal, env);
                    break;
                }
                case RecognitionPC: {
                    rpcFuncToMdx(stringBuilder, allVal, env);
                    break;
                }
                case IsChild: {
                    isChildFunToMdx(stringBuilder, allVal, env);
                    break;
                }
                default:
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Produces ROUND(first,digits), with the first argument rendered recursively through
     * toShrekString and the digits through the NumberExpr's string form. A first argument that is
     * not an IExpress raises the Round parameter error.
     */
    private String roundFunToShrek(Environment env) {
        Object firstParam = params.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("ROUND").append('(');
        if (firstParam instanceof IExpress) {
            IExpress iExpress = (IExpress) firstParam;
            sb.append(iExpress.toShrekString(env));
            sb.append(',');
            NumberExpr numberExpr = (NumberExpr) params.get(1);
            sb.append(numberExpr).append(')');
            return sb.toString();
        } else {
            throw new KDBizException(ResManager.loadKDString("Round函数参数错误。", "FunctionExpr_0", "epm-eb-olap"));
        }
    }

    /**
     * Same shape as the Shrek form, but the first argument is rendered with toMdx.
     */
    private String roundFunToMdx(Environment env) {
        Object firstParam = params.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("ROUND").append('(');
        if (firstParam instanceof IExpress) {
            IExpress iExpress = (IExpress) firstParam;
            sb.append(iExpress.toMdx(env));
            sb.append(',');
            NumberExpr numberExpr = (NumberExpr) params.get(1);
            sb.append(numberExpr).append(')');
            return sb.toString();
        } else {
            throw new KDBizException(ResManager.loadKDString("Round函数参数错误。", "FunctionExpr_0", "epm-eb-olap"));
        }
    }

    /**
     * Builds Sum({{BP.Lag(c+r-1):BP.Lag(c)}*accounts})/((1+rate)*r), where r is the return period
     * count and c the confirm period. With r=3, c=2 and rate 0.13 the range is Lag(4):Lag(2) and
     * the divisor is 1.13*3=3.39. A zero rate gives the divisor 1*3=3.
     */
    private void rpFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        // Account members are joined with '*' so they cross with the period set inside the tuple.
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), '*', false, env);
        int returnPeriodNum = (int) allVal.get(FunctionItemEnum.RETURNPERIODNUM.getKey());
        int confirmPeriodNum = (int) allVal.get(FunctionItemEnum.CONFIRMPERIOD.getKey());
        BigDecimal tax = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());
        // Clears anything already in the shared builder, since the whole expression is written
        // from scratch here.
        stringBuilder.setLength(0);
        stringBuilder.append("Sum(");
        // Both branches give 1+rate; a zero rate simply becomes 1.
        if (tax.compareTo(BigDecimal.ZERO) == 0) {
            tax = new BigDecimal(1);
        } else {
            tax = tax.add(new BigDecimal(1));
        }
        tax = tax.multiply(new BigDecimal(returnPeriodNum));
        stringBuilder.append('{').append('{');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        stringBuilder.append(confirmPeriodNum + returnPeriodNum - 1);
        stringBuilder.append(')').append(':');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        stringBuilder.append(confirmPeriodNum).append(')').append('}').append('*');
        stringBuilder.append(accountRangeMembStr);
        stringBuilder.append('}').append(')');
        stringBuilder.append('/');
        stringBuilder.append(tax);
    }

    /**
     * Weighs each return row by its scale. For rows (cycle 1, scale 0.3) and (cycle 2, scale 0.7)
     * with rate 0.13 the result is
     * ((acc,`BP`.CurrentMember.Lag(1))*0.3+(acc,`BP`.CurrentMember.Lag(2))*0.7)/1.13.
     */
    private void rspFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), ',', false, env);
        BigDecimal tax = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());
        // The builder is used as scratch space here: the account tuple prefix is captured into
        // preMembStr and then cleared, so it relies on the builder starting empty, as it does from
        // toMdx.
        stringBuilder.append(accountRangeMembStr);
        stringBuilder.append(",`BP`.CurrentMember.Lag(");
        String preMembStr = stringBuilder.toString();
        stringBuilder.setLength(0);
        stringBuilder.append('(');
        // RETURNENTITY holds a JSON list of rows, each with a return cycle and a return scale.
        List<Map<String, Object>> returnEntityRows = SerializationUtils.fromJsonString((String) allVal.get(FunctionItemEnum.RETURNENTITY.getKey()), List.class);
        for (Map<String, Object> progress : returnEntityRows) {
            stringBuilder.append('(');
            stringBuilder.append(preMembStr);
            stringBuilder.append(progress.get(FunctionItemEnum.RETURNCYCLE.getKey()));
            stringBuilder.append("))*");
            stringBuilder.append(progress.get(FunctionItemEnum.RETURNSCALE.getKey()));
            stringBuilder.append('+');
        }
        // Turns the '+' left by the last row into the closing parenthesis; with no rows the
        // opening '(' itself is replaced.
        stringBuilder.setCharAt(stringBuilder.length() - 1, ')');
        stringBuilder.append('/');
        if (tax.compareTo(BigDecimal.ZERO) == 0) {
            tax = new BigDecimal(1);
        } else {
            tax = tax.add(new BigDecimal(1));
        }
        stringBuilder.append(tax);
    }

    /**
     * Emits a constant rather than an MDX expression. It counts the members that each condition's
     * number and range select in the dimension's view of the current dataset and adds the counts.
     * For example, conditions selecting 3 and 5 members give the literal 8.
     */
    private void countFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        String dimNumber = (String) allVal.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String membRange = (String) allVal.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        // The member range is a Base64-serialised list of MemberCondition objects.
        List<MemberCondition> memberConditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(membRange);
        IModelCacheHelper modelCache = env.getModelCache();
        Long bizModelId = env.getBizModelId();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(bizModelId);
        Long viewId = viewMap.get(dimNumber);
        int count = 0;
        for (MemberCondition condition : memberConditions) {
            String membNum = condition.getNumber();
            String range = condition.getRange();
            // The range string is parsed as an int, so a non-numeric range throws
            // NumberFormatException; members hit by two conditions are counted twice.
            count += modelCache.getMember(dimNumber, viewId, membNum, Integer.parseInt(range)).size();
        }
        stringBuilder.append(count);
    }

    /**
     * Like RecognitionP, but the length of the period window comes from the return period members
     * instead of a fixed count. With confirm period 2, rate 0.13 and return period P it builds
     * Sum({{BP.Lag(1+CoalesceEmpty((P),1)):BP.Lag(2)}*accounts})/1.13/(P).
     */
    private void rpcFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), '*', false, env);
        int confirmPeriodNum = (int) allVal.get(FunctionItemEnum.CONFIRMPERIOD.getKey());
        // The return period members are comma-joined inside parentheses, so they form one tuple
        // that can be both a lag offset and a divisor.
        String backPeriodRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.RETURNPERIOD.getKey(), ',', true, env);
        BigDecimal tax = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());
        stringBuilder.setLength(0);
        stringBuilder.append("Sum(");
        if (tax.compareTo(BigDecimal.ZERO) == 0) {
            tax = new BigDecimal(1);
        } else {
            tax = tax.add(new BigDecimal(1));
        }
        stringBuilder.append('{').append('{');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        stringBuilder.append(confirmPeriodNum - 1).append('+');
        stringBuilder.append("CoalesceEmpty(");
        // CoalesceEmpty falls back to 1 when the return period cell is empty, which keeps the lag
        // start defined.
        stringBuilder.append(backPeriodRangeMembStr).append(",1)");
        stringBuilder.append(')').append(':');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        stringBuilder.append(confirmPeriodNum).append(')').append('}').append('*');
        stringBuilder.append(accountRangeMembStr);
        stringBuilder.append('}').append(')');
        stringBuilder.append('/');
        stringBuilder.append(tax);
        stringBuilder.append('/');
        stringBuilder.append(backPeriodRangeMembStr);
    }

    /**
     * Gives a boolean MDX test that is true when the current member of the dimension is the
     * configured member or one of its descendants. The shape is
     * (IsAncestor(`D`.m,`D`.CurrentMember) OR `D`.m=`D`.CurrentMember), with m built from the
     * member's long number by MemberServiceHelper.getMdx.
     */
    private void isChildFunToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        String dimNumber = (String) allVal.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String memberNum = (String) allVal.get(FunctionItemEnum.DIMEMBER.getKey());
        stringBuilder.append("(IsAncestor(");
        String shortNum = env.getModelCache().getDimension(dimNumber).getShortNumber();
        String membLongNum = env.getModelCache().getMember(dimNumber, memberNum).getLongNumber();
        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append(MemberServiceHelper.getMdx(membLongNum)).append(',');
        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append("CurrentMember").append(')').append(" OR ");
        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append(MemberServiceHelper.getMdx(membLongNum)).append('=');
        stringBuilder.append('`').append(shortNum).append('`').append('.').append("CurrentMember");
        stringBuilder.append(')');
    }

    /**
     * Reads the FormulaMemberPojo JSON stored under the key and renders one member reference per
     * referenced dimension, joined by the separator. Dimensions in the environment's fixed set are
     * skipped. Dimensions that keep a tree are addressed by long number and others by plain
     * number, in the view mapped for the current dataset.
     */
    private String getDimRangeInfoToString(Map<String, Object> allVal, String key, char separate, boolean needBracket, Environment env) {
        String keyInfo = (String) allVal.get(key);
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        IModelCacheHelper modelCache = env.getModelCache();
        Long bizModelId = env.getBizModelId();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(bizModelId);
        Set<String> fixDimension = env.getFixDimension();
        StringBuilder memberStr = new StringBuilder();
        if (needBracket) {
            memberStr.append('(');
        }
        for (DimMemberPojo refDimMember : formulaMemberPojo.getRefDimMembers()) {
            String dimNumber = refDimMember.getDimNumber();
            Dimension dimension = modelCache.getDimension(dimNumber);
            // Fixed dimensions are already pinned by the surrounding context, so they are left out
            // of the tuple.
            if (fixDimension.contains(dimNumber)) {
                continue;
            }
            Member member = dimension.getMember(viewMap.get(dimNumber), refDimMember.getNumber());
            if (dimension.isKeepTree()) {
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
            } else {
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber()));
            }
            memberStr.append(separate);
        }
        // Drops the trailing separator; this assumes at least one member was written.
        memberStr.deleteCharAt(memberStr.length() - 1);
        if (needBracket) {
            memberStr.append(')');
        }
        return memberStr.toString();
    }

    /**
     * Round passes the left range through to its first argument. Other functions, and a Round
     * whose first argument is not an expression, give the ignore range, so they narrow nothing.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        if ("Round".equals(functionName)) {
            if (params.get(0) instanceof IExpress) {
                return ((IExpress) params.get(0)).analyzeRange(leftRange, evaluator);
            } else {
                return createIgnoreRange();
            }
        } else {
            return createIgnoreRange();
        }
    }

    /**
     * Round collects enlarge results from its first argument; everything else contributes an
     * empty, insertion-ordered set.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        if ("Round".equals(functionName)) {
            if (params.get(0) instanceof IExpress) {
                return ((IExpress) params.get(0)).checkRuleEnlarge(evaluator);
            } else {
                return Sets.newLinkedHashSet();
            }
        } else {
            return Sets.newLinkedHashSet();
        }
    }

    /**
     * Only Round is validated: its first argument must return a number and is then checked
     * recursively. Other functions pass without checks.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        if(getFunctionName().equals("Round")) {
            ParseUtils.checkReturnIsNumber((IExpress) getParams().get(0), env);
            ((IExpress) getParams().get(0)).doCheck(env);
        }
    }

    /**
     * Function names the enum does not know are treated as numeric rather than raising an error;
     * only functions whose type is Bool, such as a membership test, report Boolean.
     */
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.getFunctionEnumByNameNoError(getFunctionName());
        if (ruleFunctionEnum != null && ruleFunctionEnum.getFunctionType() == RuleFunctionTypeEnum.Bool) {
            return FunReturnType.Boolean;
        }
        return FunReturnType.Numeric;
    }

    /**
     * Builds the panel list that shows the formula to the user, in the same dispatch order as
     * toMdx. Each function contributes text panels around member panels, and an unknown key leaves
     * the list empty.
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        if ("Round".equals(functionName)) {
            roundFunToPanel(env, panels);
        } else {
            IRuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
            if (ruleFunction != null) {
                Map<String, Object> allVal = ruleFunction.getAllValues();
                String name = ruleFunction.getFunctionName();
                RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.valueOf(name);
                switch (ruleFunctionEnum) {
                    case RecognitionP: {
                        rpFuncToPanel(env, panels, allVal);
                        break;
                    }
                    case RecognitionSP: {
                        rspFuncToPanel(env, panels, allVal);
                        break;
                    }
                    case Count: {
                        countFuncToPanel(env, panels, allVal);
                        break;
                    }
                    case RecognitionPC: {
                        rpcFuncToPanel(env, panels, allVal);
                        break;
                    }
                    case IsChild: {
                        isChildFunToPanel(env, panels, allVal);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return panels;
    }

    private void roundFunToPanel(PanelEnvironment env, List<ExprPanel> panels) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@Round(",null);
        panels.add(panel);
        Object firstParam = params.get(0);
        IExpress express = null;
        if (firstParam instanceof IExpress) {
            express = (IExpress) firstParam;
            panels.addAll(express.toPanel(env));
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue(",",null);
            panels.add(panel);
            express = (NumberExpr) params.get(1);
            panels.addAll(express.toPanel(env));

            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue(")",null);
            panels.add(panel);
        } else {
            throw new KDBizException(ResManager.loadKDString("Round函数参数错误。", "FunctionExpr_0", "epm-eb-olap"));
        }
    }

    private void rpFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionP(",null);
        panels.add(panel);
        addAccountPanel(env, panels, allVal);
        // The rate goes through ConvertUtils for display, while rpFuncToMdx casts the stored value
        // straight to BigDecimal.
        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get(FunctionItemEnum.TAXRATE.getKey()));
        Integer returnperiodnum = (Integer) allVal.get(FunctionItemEnum.RETURNPERIODNUM.getKey());
        Integer confirmperiod = (Integer) allVal.get(FunctionItemEnum.CONFIRMPERIOD.getKey());

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        String showString = "," + returnperiodnum + "," + confirmperiod
                + "," + dealTaxRate(taxrate) + ")";
        panel.addShowStringAndValue(showString,null);
        panels.add(panel);
    }

    /**
     * Shows a fractional rate as a percentage with two decimals, e.g. 0.13 becomes 13.00%.
     * setScale(2) has no rounding mode, so a rate like 0.12345 (12.345) throws
     * ArithmeticException.
     */
    private String dealTaxRate(BigDecimal taxrate) {
        return taxrate.multiply(new BigDecimal(100))
                .setScale(2).toString()+'%';
    }

    /**
     * Reads the account member JSON and the "accountmemberkey" entry, which names the panel and
     * selects its display data.
     */
    private void addAccountPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        String keyInfo = (String) allVal.get(FunctionItemEnum.ACCOUNT.getKey());
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        String key = (String) allVal.get("accountmemberkey");
        addAccountPanel(env, key, panels, formulaMemberPojo);
    }

    /**
     * Adds at most one Member panel, and only if the pojo references the Account dimension. Its
     * name and value come from the report's rule member map under memberKey, so a missing entry
     * there raises a NullPointerException.
     */
    private void addAccountPanel(PanelEnvironment env, String memberKey, List<ExprPanel> panels, FormulaMemberPojo formulaMemberPojo) {
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        for (DimMemberPojo refDimMember : refDimMembers) {
            String dimNumber = refDimMember.getDimNumber();
            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                continue;
            }
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            ExprPanel panel = new ExprPanel(memberKey, ExprPanelType.Member, true);
            String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
            panel.addShowStringAndValue(ruleMemberBo.getName(), val);
            panels.add(panel);
            break;
        }
    }

    private void rspFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionSP(",null);
        panels.add(panel);
        addAccountPanel(env, panels, allVal);
        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get(FunctionItemEnum.TAXRATE.getKey()));
        String returnentity = (String) allVal.get(FunctionItemEnum.RETURNENTITY.getKey());
        StringBuilder sb = new StringBuilder();
        sb.append(dealTaxRate(taxrate)).append(",");
        // Scales and cycles are read as strings here and parsed into BigDecimal, so a scale that
        // is not numeric text fails.
        List<Map<String, String>> returnentityList = (List<Map<String, String>>) JsonUtils.readValue(returnentity, List.class);
        for (Map<String, String> map : returnentityList) {
            String returnscale = map.get(FunctionItemEnum.RETURNSCALE.getKey());
            String returncycle = map.get(FunctionItemEnum.RETURNCYCLE.getKey());
            BigDecimal rate = new BigDecimal(returnscale).multiply(new BigDecimal(100)).setScale(2);
            sb.append(returncycle).append('|').append(rate.toString()).append('%').append(",");
        }
        // Removes the trailing comma; with no rows this is the comma after the rate.
        sb.setLength(sb.length() - 1);
        sb.append(")");
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(),null);
        panels.add(panel);
    }

    private void rpcFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionPC(",null);
        panels.add(panel);
        addAccountPanel(env, panels, allVal);
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",",null);
        panels.add(panel);

        String returnperiod = (String) allVal.get(FunctionItemEnum.RETURNPERIOD.getKey());
        FormulaMemberPojo periodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
        String returnperiodmemberkey = (String) allVal.get("returnperiodmemberkey");
        addAccountPanel(env, returnperiodmemberkey, panels, periodMemberPojo);
        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get(FunctionItemEnum.TAXRATE.getKey()));
        Integer confirmperiod = (Integer) allVal.get(FunctionItemEnum.CONFIRMPERIOD.getKey());
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        String showString = "," + confirmperiod
                + "," + dealTaxRate(taxrate) + ")";
        panel.addShowStringAndValue(showString,null);
        panels.add(panel);
    }

    private void countFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        StringBuilder sb = new StringBuilder();
        String dimNumber = (String) allVal.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        sb.append("@Count(").append(env.getModelCache().getDimension(dimNumber).getName()).append(",");
        String membRange = (String) allVal.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(membRange);
        for (MemberCondition memberCondition : memberConditionList) {
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
            sb.append(memberCondition.getNumber()).append(".").append(rangeEnum.getName()).append(",");
        }
        // The final comma becomes the closing parenthesis; with no conditions the comma after the
        // dimension name is replaced.
        sb.setCharAt(sb.length() - 1, ')');
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(),null);
        panels.add(panel);
    }

    private void isChildFunToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        StringBuilder sb = new StringBuilder();
        String dimNumber = (String) allVal.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        sb.append("@IsChild(").append(env.getModelCache().getDimension(dimNumber).getName()).append(",");
        String memberNumber = (String) allVal.get(FunctionItemEnum.DIMEMBER.getKey());
        Member member = env.getModelCache().getMember(dimNumber, memberNumber);
        sb.append(member.getName()).append(")");
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(),null);
        panels.add(panel);
    }

    /**
     * Returns the raw formula text as given, without walking params.
     */
    public FormulaVisitResult formulaVisit(FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult(baseStr);
    }


    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    public List<Object> getParams() {
        return params;
    }

    /**
     * Replaces the list by reference, so later changes by the caller show up in this node.
     */
    public void setParams(List<Object> params) {
        this.params = params;
    }


}
