/*
 * Turns one member reference of a budget rule formula, identified by the key in name, into the
 * strings the engine runs: an MDX Value, ToNumber or LinkValue call, a Shrek v(...) or cube(...)
 * call, and left-side member paths. The right-side methods first resolve the key to a
 * RuleRightItemDto or FormulaPojo held by the environment, and they throw when the key is absent.
 * analyzeRange works out which members the reference reads for a given left-side range, reusing
 * the evaluator's collected result and a per-instance leaf cache. doCheck and getReturnType decide
 * where the reference may appear, based on its metric data type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Holds the member key and a leaf-member cache. The key must match an entry in the environment
 * maps, or the methods that resolve it throw.
 */
@SuppressWarnings("all")
public class MdxMemberExpr implements IExpress {

    /**
     * Key of this reference. It is looked up in the right-item map, the panel member map and the
     * formula map, and compared with each right item's member key.
     */
    private String name = null;

    public MdxMemberExpr() {
    }

    public MdxMemberExpr(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public FunReturnType getReturnType() {
        // Default type. getReturnType(CheckEnvironment) falls back to it whenever no metric member
        // can be resolved.
        return FunReturnType.Numeric;
    }

    /**
     * Builds the MDX for this reference: an opening chosen by dataset and flags, then one path per
     * contributing dimension. Each path is followed by "*" when memberCollectionBoolean is true
     * (members crossed into a set), or by "," otherwise. Finally the last separator is dropped and
     * the opening is closed, e.g. in separator mode with ToNumber off, an account path and Entity
     * E1 give Value(<account path>,`Entity`.`E1`).
     */
    public String toMdx(Environment env, boolean memberCollectionBoolean) {
        //获取右侧度量成员信息
        RuleRightItemDto rightItemDto = getRightItemDto(env);
        //固定维度
        Set<String> fixDimension = env.getFixDimension();
        IModelCacheHelper modelCache = env.getModelCache();

        // Views of the current dataset. They are the fallback when a member is missing from the
        // analysis view.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        // Null means the right item names no dataset, which takes the second branch below and
        // never uses LinkValue.
        Long currentMemberBizModelId = rightItemDto.getDataSetId();
        // Analysis-view ids per dimension, tried first when resolving a member. The map that
        // follows indexes formula members by dimension number; Collectors.toMap throws
        // IllegalStateException if one dimension appears twice.
        Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();

        //这个地方是动态多维结构，所以放入map
        Map<String, FormulaMemberDto> formulaMemberMap = rightItemDto.getFormulaMemberList().stream().
                collect(Collectors.toMap(x -> x.getDimNumber(), x -> x));
        // Arguments are appended in a fixed order: account, period, the other formula members,
        // then dataset defaults.
        StringBuilder mdxSb = new StringBuilder();

        if (currentMemberBizModelId != null) {
            // Same dataset, or linking turned off: the value is read in place. Otherwise it is
            // fetched from another cube through LinkValue, whose arguments are a quoted dataset id
            // and a quoted member string.
            if (currentMemberBizModelId.equals(env.getBizModelId()) || !env.getNeedLink()) {
                // In collection mode the opening is a bare parenthesis, so the paths form a
                // product. Otherwise ToNumber((...)) or Value(...) wraps them.
                if (memberCollectionBoolean) {
                    mdxSb.append("(");
                } else {
                    if (env.getToNumber()) {
                        mdxSb.append("ToNumber((");
                    } else {
                        mdxSb.append("Value(");
                    }
                }
            } else {
                //跨立方体取数，使用目标立方体的固定维度
                fixDimension = env.getOtherCubeFixDimension().get(currentMemberBizModelId);
                // This opening starts with L, which is how the closing step recognises it and
                // appends a closing quote before the parenthesis.
                mdxSb.append("LinkValue(\"").append(currentMemberBizModelId).append("\",\"");
            }

            FormulaMemberDto accountMemberDto = formulaMemberMap.get(SysDimensionEnum.Account.getNumber());
            // The account path comes first, and only when Account is not a fixed dimension; a
            // fixed account must not be repeated.
            if (!fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                //返回所有维度，固定度量不需要添加；跨立方体：只需要考虑自己占用的维度添加，固定维度包括任务里面自定义的
                //策略：跨立方体，度量用度量，其他取当前分析界面上的维度值
                if (accountMemberDto != null) {
                    String dimShortNumber = accountMemberDto.getDimShortNumber();
                    // Looked up by dimension and number alone to obtain the account's long-number
                    // path.
                    Member accountMember = modelCache.getMember(accountMemberDto.getDimNumber(), accountMemberDto.getNumber());
                    String longNumber = accountMember.getLongNumber();
                    mdxSb.append(ParseUtils.genLongNumberMdx(dimShortNumber, longNumber));
                    if (memberCollectionBoolean) {
                        mdxSb.append("*");
                    } else {
                        mdxSb.append(",");
                    }
                }
            }
        } else {
            ///包含度量
            if (fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                // No dataset on the right item and Account is fixed, so no account argument is
                // needed and a plain Value( opening is used.
                mdxSb.append("Value(");

            } else {
                //包含了会计科目--像取数封装一下，会计科目
                // 不包括会计科目--像取数封装一下，度量
                //注意：引用会计科目通过度量取数
                if (!SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber())) {
                    // The calculated dimension is not Account, so a plain Value( opening is used.
                    mdxSb.append("Value(");
                } else {
                    // Calculating on Account: ToNumber(( wraps the members. Otherwise Value( is
                    // followed by the literal ${account} token in place of an account path, and
                    // then a separator.
                    if (env.getToNumber()) {
                        mdxSb.append("ToNumber((");
                    } else {
                        mdxSb.append("Value(");
                        mdxSb.append("${account}");
                        if (memberCollectionBoolean) {
                            mdxSb.append("*");
                        } else {
                            mdxSb.append(",");
                        }
                    }
                }
            }
        }

        // With a period shift, a nonzero offset wins: e.g. offset 2 and shift 1 give `<period
        // short number>`.CurrentMember.Lead(2).Lag(1).
        if (env.getPeriodShift() != null) {
            if (rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0) {
                //偏移的情况应该优先以偏移量为准
                mdxSb.append('`').append(SysDimensionEnum.BudgetPeriod.getShortNumber())
                        .append('`').append('.').append("CurrentMember.Lead(")
                        .append(rightItemDto.getPeriodOffset()).append(")").append(".Lag(")
                        .append(env.getPeriodShift()).append(")");
            } else {
                // No offset: the formula's own period member, if any, is lagged by the shift;
                // otherwise the current period is lagged.
                FormulaMemberDto formulaMemberDto = formulaMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (formulaMemberDto != null) {
                    mdxSb.append(ParseUtils.genLongNumberMdx(SysDimensionEnum.BudgetPeriod.getShortNumber(),
                            formulaMemberDto.getLongNumber())).append(".Lag(").append(env.getPeriodShift()).append(")");
                } else {
                    mdxSb.append('`').append(SysDimensionEnum.BudgetPeriod.getShortNumber())
                            .append('`').append('.').append("CurrentMember.Lag(")
                            .append(env.getPeriodShift()).append(")");
                }
            }
            // The period expression stands in for any period member, which the loop below
            // therefore skips.
            if (memberCollectionBoolean) {
                mdxSb.append("*");
            } else {
                mdxSb.append(",");
            }
        } else if (rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0) {
            // Offset without a shift uses only Lead on the current period, e.g. offset -1 gives
            // CurrentMember.Lead(-1).
            mdxSb.append('`').append(SysDimensionEnum.BudgetPeriod.getShortNumber())
                    .append('`').append('.').append("CurrentMember.Lead(")
                    .append(rightItemDto.getPeriodOffset()).append(")");
            if (memberCollectionBoolean) {
                mdxSb.append("*");
            } else {
                mdxSb.append(",");
            }
        }

        // Emits each remaining formula member. Skipped: fixed dimensions, Account (already written
        // above), and BudgetPeriod whenever an offset or shift has produced the period expression.
        for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
            String dimNumber = formulaMemberDto.getDimNumber();
            if (fixDimension.contains(dimNumber) ||
                    rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0 &&
                            SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) ||
                    env.getPeriodShift() != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) ||
                    SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                continue;
            }
            Dimension dimension = modelCache.getDimension(dimNumber);
            // Resolved first in that dimension's analysis view.
            Member member = modelCache.getMember(dimNumber, analyzeViewMap.get(dimNumber), formulaMemberDto.getNumber());

            if (member == null) {
                //不存在,走默认情况
                member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), formulaMemberDto.getNumber());
                if (member == null) {
                    throw new KDBizException("member not found" + formulaMemberDto);
                }
                mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getNumber()));
                if (memberCollectionBoolean) {
                    mdxSb.append("*");
                } else {
                    mdxSb.append(",");
                }
                continue;
            }
            // Found in the analysis view, so the full long-number path is used, e.g. long number
            // E1!E11 under short number Entity becomes `Entity`.`E1`.`E11`.
            mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
            if (memberCollectionBoolean) {
                mdxSb.append("*");
            } else {
                mdxSb.append(",");
            }
        }
        //对于当前数据集包含特殊维度的
        if (MapUtils.isNotEmpty(env.getFillInDefaultMap()) &&
                MapUtils.isNotEmpty(env.getFillInDefaultMap().get(currentMemberBizModelId))) {
            // Every default member registered for the right item's dataset id is appended as a
            // long-number path, after the formula members.
            Map<String, Member> defaultMemberMap = env.getFillInDefaultMap().get(currentMemberBizModelId);
            for (Map.Entry<String, Member> entry : defaultMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                Dimension dimension = modelCache.getDimension(dimNumber);
                Member member = entry.getValue();
                mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
                if (memberCollectionBoolean) {
                    mdxSb.append("*");
                } else {
                    mdxSb.append(",");
                }
            }
        }

        //收尾
        mdxSb.setLength(mdxSb.length() - 1);
        // setLength just before this drops the separator after the last path. The closing then
        // matches the opening: LinkValue gets a quote and a parenthesis, ToNumber(( gets two
        // parentheses, and Value( or a bare ( gets one.
        if (mdxSb.length() > 0) {
            if (mdxSb.charAt(0) == 'L') {
                mdxSb.append("\")");
            } else {
                if (mdxSb.indexOf("ToNumber((") == 0) {
                    mdxSb.append("))");
                } else {
                    mdxSb.append(")");
                }
            }
        }
        return mdxSb.toString();
    }

    @Override
    public String toMdx(Environment env) {
        // This form always uses separator mode, never collection mode.
        return toMdx(env, false);
    }


    /**
     * Produces one Member panel labelled with the stored member name. It carries the stored value
     * as a string, or null when the value is null, and an unknown key throws with the rule key in
     * the message.
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
        ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(getName());
        if (ruleMemberBo == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]", "", "epm-eb-formplugin", getName(), env.getRuleKey()));
        }
        ExprPanel panel = new ExprPanel(getName(), ExprPanelType.Member, true);
        String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
        panel.addShowStringAndValue(ruleMemberBo.getName(), val);
        panels.add(panel);
        return panels;
    }

    /**
     * Builds the path of the left-side member of the main dimension. When the calculated dimension
     * is Account but the main dimension differs, only the ${account} token is returned. Otherwise
     * the first member the left set yields is used, and an empty set makes next() throw
     * NoSuchElementException.
     */
    public String toLeftMdx(Environment env) {
        //左侧成员维度
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        Set<String> leftMember = leftMembers.get(env.getMainDimNumber());
        if (SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber()) && !env.getMainDimNumber().equals(env.getCalcDimNumber())) {
            return "${account}";
        }
        Dimension dimension = modelCache.getDimension(env.getMainDimNumber());
        Member member = modelCache.getMember(env.getMainDimNumber(), analyzeViewMap.get(env.getMainDimNumber()), leftMember.iterator().next());
        // Missing from the analysis view: the member is retried in the dataset's view and written
        // with its plain number.
        if (member == null) {
            //不存在
            member = modelCache.getMember(env.getMainDimNumber(), viewMap.get(env.getMainDimNumber()), leftMember.iterator().next());
            if (member == null) {
                //依然不存在就， 抛异常
                throw new KDBizException("member not found" + leftMember.iterator().next());
            }
            return genLongNumberMdx(dimension.getShortNumber(), member.getNumber());
        } else {
            //特殊处理mdx
            if (dimension.isKeepTree()) {
                return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
            } else {
                return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber());
            }
        }
    }

    /**
     * Writes the left member as dim@number, e.g. Entity and E1 give Entity@E1. Only the first
     * member the set yields is used.
     */
    public String toLeftShrekString(Environment env) {
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String dimNumber = env.getMainDimNumber();
        Set<String> leftMember = leftMembers.get(dimNumber);
        String memberNumber = leftMember.iterator().next();
        return dimNumber + "@" + memberNumber;
    }


    /**
     * Writes the reference as v('dim@num,...') for the current cube, or as cube('<cube
     * number>','dim@num,...') when the right item's dataset differs. For example, Account A1 and
     * Entity E1 in the same cube give v('Account@A1,Entity@E1'). Unlike the MDX form, every
     * formula member is listed, fixed or not.
     */
    @Override
    public String toShrekString(Environment env) {
        //获取右侧度量成员信息
        RuleRightItemDto rightItemDto = getRightItemDto(env);
        Long datasetId = rightItemDto.getDataSetId();
        StringBuilder shrekSb = new StringBuilder();
        boolean crossCube = datasetId != null && !datasetId.equals(env.getBizModelId());
        if (crossCube) {
            //跨立方体取数
            shrekSb.append("cube('").append(env.getModelCache().getDataSet(datasetId).getCubeNumber()).append("','");
        } else {
            shrekSb.append("v('");
        }

        for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
            String dimNumber = formulaMemberDto.getDimNumber();
            shrekSb.append(dimNumber).append("@").append(formulaMemberDto.getNumber()).append(",");
        }
        // Removes the comma after the last pair before closing the quote and the call.
        shrekSb.setLength(shrekSb.length() - 1);
        shrekSb.append("')");
        return shrekSb.toString();
    }

    /**
     * Shared by toMdx and toShrekString. The right item must exist under this key, otherwise the
     * error names the key and the rule number.
     */
    private RuleRightItemDto getRightItemDto(Environment env) {
        RuleRightItemDto ruleRightItemDto = env.getRuleRightItemDtoMap().get(name);
        if (ruleRightItemDto == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]", "", "epm-eb-formplugin", getName(), env.getRuleDto().getNumber()));
        }
        return ruleRightItemDto;
    }

    /**
     * Returns, per dimension of the current dataset, the left-side members whose values this
     * reference can supply. A right-side range is narrowed through ShrekExecuteServiceHelper and
     * then mapped back onto the left dimensions.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {

        // A range already collected for this key on the evaluator is returned as is.
        if (evaluator.hasCollect(name)) {
            return evaluator.getCollect(name);
        }

        //左侧引用的维度全集
        // 跨立方体，引用维度使用右侧业务模型的维度，成员为引用维度的成员
        // 若未跨立方体，使用左侧的维度 引用的成员使用右侧的成员
        Dataset dataSet = evaluator.getDataSet();
        String[] dimensionNum = evaluator.getDimensionNum();
        IModelCacheHelper modelCache = evaluator.getModelCache();

        RuleDto ruleDto = evaluator.getRuleDto();
        List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
        Optional<RuleRightItemDto> first = rightItems.stream().filter(item -> item.getMemberKey().equals(name)).findFirst();
        // Offset for this key; zero and null both mean no period offset.
        Integer offset = ruleDto.getOffsetMap().get(name);
        boolean hasPeriodOffSet = offset != null && offset != 0;
        // No right item with this key: the left range is trimmed directly against the current
        // dataset, with no dimension skipped.
        if (!first.isPresent()) {
            //找不到，右侧没有对应的度量
            return ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), dataSet, null, leftRange);
        }

        RuleRightItemDto ruleRightItemDto = first.get();
        Optional<FormulaMemberDto> accountOptional = ruleRightItemDto.getFormulaMemberList().stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).findFirst();
        Dataset currentDataSet;
        String[] currentDimensionNum;
        // The account member decides which dataset the right side reads. If it belongs to another
        // dataset, that dataset and its dimension list are loaded instead.
        if (accountOptional.isPresent()) {
            FormulaMemberDto formulaMemberDto = accountOptional.get();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), formulaMemberDto.getNumber());
            Long currentDataSetId = accountMember.getDatasetId();
            if (dataSet.getId().equals(currentDataSetId)) {
                currentDataSet = dataSet;
                currentDimensionNum = dimensionNum;
            } else {
                //不是当前模板的数据集
                currentDataSet = DatasetServiceHelper.getInstance().getDataSet(currentDataSetId);
                currentDimensionNum = modelCache.getDimensionNums(currentDataSetId);
            }

        } else {
            currentDataSet = dataSet;
            currentDimensionNum = dimensionNum;
        }
        // Defaults to true, so leaf expansion happens unless a resolved metric member reports no
        // aggregation. The metric comes from the formula, or else from the first member of the
        // left metric range.
        boolean metricHasAgg = true;
        Member metricMember = null;
        Optional<FormulaMemberDto> metricOptional = ruleRightItemDto.getFormulaMemberList().stream().filter(item -> SysDimensionEnum.Metric.getNumber().equals(item.getDimNumber())).findFirst();
        String metricDimNumber = SysDimensionEnum.Metric.getNumber();
        if (metricOptional.isPresent()) {
            FormulaMemberDto formulaMemberDto = metricOptional.get();
            metricMember = modelCache.getMember(metricDimNumber, formulaMemberDto.getNumber());
        } else {
            Set<String> leftR = leftRange.get(metricDimNumber);
            if (CollectionUtils.isNotEmpty(leftR)) {
                String number = leftR.iterator().next();
                metricMember = modelCache.getMember(metricDimNumber, number);
            }
        }
        if (metricMember != null) {
            metricHasAgg = metricMember.hasAgg();
        }
        Map<String, Set<String>> rightRefMemberMap = ruleRightItemDto.getRefMemberMap();
        Map<String, Set<String>> rightExecuteList = new HashMap<>(16);
        // Builds the right-side range over the right dataset's dimensions. A dimension with
        // referenced members gets those members, expanded to leaves when the metric aggregates.
        // One without them uses the left range, and a dimension with neither is left out.
        for (String dimNumber : currentDimensionNum) {
            Set<String> leftR = leftRange.get(dimNumber);
            Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
            if (!CollectionUtils.isEmpty(leftR) || rightRefMembers != null) {
                if (rightRefMembers != null) {
                    // 右侧存在需要业务模型的维度
                    if (metricHasAgg) {
                        // 度量有聚合，则只考虑数据集中的维度，需要取右侧成员的叶子节点
                        Set<String> leafMembers = getLeafMembers(modelCache, currentDataSet, dimNumber, rightRefMembers);
                        rightExecuteList.put(dimNumber, leafMembers);
                    } else {
                        // 没有聚合则只需要考虑成员的维度即可
                        rightExecuteList.put(dimNumber, rightRefMembers);
                    }
                } else {
                    //右侧不存在的属于固定维度
                    rightExecuteList.put(dimNumber, leftR);
                }

            }
        }

        Set<String> skipDim = null;
        // With an offset, BudgetPeriod is excluded from trimming and its members are moved by the
        // offset, so the right side reads the shifted periods.
        if (hasPeriodOffSet) {
            //会计期间放到集合保护起来
            skipDim = Sets.newHashSet(SysDimensionEnum.BudgetPeriod.getNumber());
            Set<String> leftBps = rightExecuteList.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (CollectionUtils.isNotEmpty(leftBps)) {
                //会计期间存在偏移
                Set<String> offSetMembers = this.getOffSetDimMembers(leftBps, modelCache, offset);
                rightExecuteList.put(SysDimensionEnum.BudgetPeriod.getNumber(), offSetMembers);
            }
        }

        // 右侧业务模型的维度交集 skipDim 除非度量是不带聚合的 则该维度也需要取leaf值
        Map<String, Set<String>> hasTrimRightMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), currentDataSet, skipDim, rightExecuteList);

        // An empty trimmed range means nothing to compute, so an empty map is returned.
        if (hasTrimRightMap.isEmpty()) {
            return new HashMap<>(1);
        }
        // 右侧业务模型与 左侧业务模型维度交集返回与 右侧部分成员（无业务模型维度的做处理，时间维度需要对应向前偏移的成员）
        Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(dimensionNum.length);
        //FIXME 只考虑业务模型的维度值
        for (String dimNumber : dimensionNum) {
            // The result is keyed by the left dataset's dimensions. An offset period, or any
            // dimension with referenced right members, reports the left range unchanged. Other
            // dimensions take the trimmed set, or else the left range, and a dimension with
            // neither aborts the rule.
            Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
            if (hasPeriodOffSet && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                //返回左侧值即可
                returnBackLeftTrimRange.put(dimNumber, leftRange.get(dimNumber));
            } else if (rightRefMembers != null) {
                //跨立方体这里，需要返回左侧的值
                returnBackLeftTrimRange.put(dimNumber, leftRange.get(dimNumber));
            } else {
                Set<String> value = hasTrimRightMap.get(dimNumber);
                if (value == null) {
                    value = leftRange.get(dimNumber);
                }
                if (value == null) {
                    throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                }
                returnBackLeftTrimRange.put(dimNumber, value);
            }
        }

        return returnBackLeftTrimRange;
    }


    /**
     * Maps each period number to the member getMemberOffset finds at the given offset. Numbers
     * with no such member are dropped, so the result can be smaller than the input.
     */
    private Set<String> getOffSetDimMembers(Set<String> cellMembers, IModelCacheHelper modelCache, int offset) {
        Set<String> realMembers = Sets.newHashSet();
        for (String member : cellMembers) {
            Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), member, offset);
            if (offsetMember != null) {
                realMembers.add(offsetMember.getNumber());
            }
        }
        return realMembers;
    }

    /**
     * Leaf sets cached per dimension number for the life of this instance. The key ignores the
     * dataset and the member set, so the first set computed for a dimension is returned on every
     * later call.
     */
    private Map<String, Set<String>> leafRightRefMemberMap = Maps.newHashMapWithExpectedSize(4);

    /**
     * Expands each referenced member, resolved in the right dataset's view, to its own number when
     * it is a leaf, or otherwise to all its leaf numbers. For example, a parent with leaves L1 and
     * L2 plus leaf L3 gives {L1, L2, L3}.
     */
    private Set<String> getLeafMembers(IModelCacheHelper modelCache, Dataset currentDataSet, String dimNumber, Set<String> rightRefMembers) {
        return leafRightRefMemberMap.computeIfAbsent(dimNumber, v -> {
            Set<String> leafMembers = new HashSet<>(16);
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(currentDataSet.getId());
            for (String rightRefMember : rightRefMembers) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), rightRefMember);
                if (member.isLeaf()) {
                    leafMembers.add(member.getNumber());
                } else {
                    leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                }
            }
            return leafMembers;
        });
    }

    /**
     * Returns, in formula order, the dimensions this reference names that are in the evaluator's
     * set and whose left-side members are missing or number more than one. When no right item
     * matches the key, the set is empty.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {

        Set<String> dimNumbers = evaluator.getDimNumbers();
        RuleDto ruleDto = evaluator.getRuleDto();

        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
        Optional<RuleRightItemDto> first = rightItems.stream().filter(item -> item.getMemberKey().equals(name)).findFirst();

        Set<String> collect = Sets.newLinkedHashSet();
        if (first.isPresent()) {
            RuleRightItemDto ruleRightItemDto = first.get();
            List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
            for (FormulaMemberDto formulaMemberDto : formulaMemberList) {
                String dimNumber = formulaMemberDto.getDimNumber();
                if (dimNumbers.contains(dimNumber)) {
                    Set<String> leftMember = leftMembers.get(dimNumber);
                    if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
                        collect.add(dimNumber);
                    }
                }
            }
        }
        return collect;
    }

    /**
     * Validates this reference during a formula check. It records the dimensions it touches and
     * registers its key, checks dataset membership inside range functions, and then restricts date
     * and non-numeric metrics to the contexts allowed for them.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getName());
        if (formulaPojo == null) {
            throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
        }
        IModelCacheHelper modelCache = env.getModelCache();
        // The main dimension and every non-main dimension of the formula are recorded against this
        // key.
        env.addMemberRefDimension(name, env.getMainDimNumber());
        List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
        if (notMainMemberList != null) {
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                env.addMemberRefDimension(name, formulaMembPojo.getDimNumber());
            }
        }
        env.addRightMemberKeys(getName());
        //指标取数
        if (ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            if (SysDimensionEnum.Account.getNumber().equals(env.getMainDimNumber())) {
                //会计科目主维度取数，需要判断是否当前科目是否属于当前数据集下
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), formulaPojo.getNumberString());
                if (member == null || !member.getDatasetId().equals(env.getDataSetId())) {
                    //度量或者非当前模型的度量
                    throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                }
            } else {
                //非主维度取数，需要获取非主维度值判断
                if (notMainMemberList != null) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                            //果然有会计科目
                            String memberIdString = formulaMembPojo.getMemberIdString();
                            // Non-main members carry an id string parsed with Long.valueOf; a
                            // non-numeric string throws NumberFormatException.
                            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), Long.valueOf(memberIdString));
                            if (member == null || !member.getDatasetId().equals(env.getDataSetId())) {
                                //有度量或者非当前模型的度量
                                throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                            }
                        }
                    }
                }
            }
        }

        // Date metrics pass only in an if condition or a year or month context. Text and enum
        // types pass only in an if condition, e.g. a date metric inside year passes both checks.
        if (!env.isIfCondition() && !env.isYearOrMonth() && FunReturnType.Date == getReturnType(env)) {
            throw new ParseException(ResManager.loadKDString("日期类型的度量只能用于if函数的条件判断或者month、year、DateDif函数中", "RuleManagePlugin2_92", "epm-eb-formplugin"));
        }
        if (!env.isIfCondition() && FunReturnType.Numeric != getReturnType(env) && FunReturnType.Date != getReturnType(env)) {
            throw new ParseException(ResManager.loadKDString("文本和枚举类型的度量只能用于if函数的条件判断中", "RuleManagePlugin2_91", "epm-eb-formplugin"));
        }
    }

    /**
     * Derives the type from the metric member. When Metric is the main dimension, the referenced
     * member itself is used; otherwise it is the first Metric entry among the non-main members.
     * Any missing piece falls back to Numeric, so only a resolved metric can make the type
     * anything else.
     */
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getName());
        if (formulaPojo == null) {
            throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
        }
        Member member = null;
        if (SysDimensionEnum.Metric.getNumber().equals(env.getMainDimNumber())) {
            //开始获取{度量名称}这样的引用的时候
            IModelCacheHelper modelCache = env.getModelCache();
            member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), formulaPojo.getNumberString());
        } else {
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (notMainMemberList == null || notMainMemberList.isEmpty()) {
                return this.getReturnType();
            }
            Optional<FormulaMembPojo> optional = notMainMemberList.stream().filter(membPojo -> SysDimensionEnum.Metric.getNumber().equals(membPojo.getDimNumber())).findFirst();
            if (!optional.isPresent()) {
                return this.getReturnType();
            }
            FormulaMembPojo formulaMembPojo = optional.get();
            String numberString = formulaMembPojo.getNumberString();
            IModelCacheHelper modelCache = env.getModelCache();
            member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), numberString);
        }
        if (member == null) {
            return this.getReturnType();
        }
        return FunReturnType.getType(member.getDatatype());
    }

    /**
     * Splits the long number on ! and backquotes each part after the backquoted short number, e.g.
     * Entity with E1!E11 gives `Entity`.`E1`.`E11`. A plain number yields a single segment.
     */
    private String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }
}
