/*
 * Loads business rules from eb_bizruleset and turns each row into a RuleDto that the rule engine
 * can run: left-side member scope, right-side reference items, functions, period offsets and
 * expanded right-side member sets. The core listRule builds one QueryRuleDtoBizContext for the
 * whole batch. setFormulaMember fills that context's per-rule left and right member lists, and the
 * per-rule loop reads them back. In the loop, getLeftMemberScope, setFunctionMemberToRightMember
 * and setRightMemberScope run in that order, and some rules are dropped along the way. The service
 * is a lazily created singleton, and it also offers template-to-rule lookup and per-model cache
 * clearing.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.FunctionRefMember;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.olap.impl.bizrule.context.QueryRuleDtoBizContext;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleService {

	private static final Log log = LogFactory.getLog(RuleService.class);
	
	/**
	 * Holder class: the JVM initialises it, and so creates the single instance, on the first
	 * getInstance call, using its class-initialisation locking.
	 */
	private static class InnerClass{
		private static RuleService instance = new RuleService();
	}
	
	public static RuleService getInstance() {
		return InnerClass.instance;
	}
	
	/**
	 * The private constructor leaves getInstance as the only way to obtain the service.
	 */
	private RuleService(){}

	/**
	 * Collects the ids of rules linked to a template through eb_leafbizruletemplatedis. The
	 * HashSet drops repeated rule ids, and a template with no links yields an empty set.
	 */
	public Set<Long> getDirectRuleByTempId(Long templateId) {
		Set<Long> returnSet = new HashSet<>(16);
		QFilter qFilter = new QFilter("template.id","=", templateId);
		// try-with-resources closes the DataSet even when reading a row throws.
		try(DataSet dataset = QueryServiceHelper.queryDataSet("getDirectRuleByTempId","eb_leafbizruletemplatedis", "bizrule.id as id", qFilter.toArray(), null)){
			if(dataset!=null){
				for(Row row : dataset){
					returnSet.add(row.getLong("id"));
				}
			}
		}
		return returnSet;
    }

    /**
     * 获取被引用的规则（给出具体的定位条件，去掉数据集和执行范围的筛选，其他都可以不传）
     */
    public List<RuleDto> listRule(Long bizctrlrangeid,Boolean status,Collection<Long> ids){
    	// Rules whose ruletype is "1" are excluded from every result of this overload.
    	QFilter qFilter = new QFilter("ruletype","!=","1");//范围引用
    	if(status!=null) {
    		qFilter.and("status","=",status);//启用禁用状态
    	}
    	if(IDUtils.isNotNull(bizctrlrangeid)) {
    		qFilter.and("bizctrlrange","=",bizctrlrangeid);//数据集id
    	}
    	if(CollectionUtils.isNotEmpty(ids)) {
    		qFilter.and("id","in",ids);//规则id
    	}
    	// Returns empty without querying when neither a dataset id nor an id list narrows the
    	// filter, so a call carrying only a status never loads every rule.
    	if(IDUtils.isEmptyLong(bizctrlrangeid) && CollectionUtils.isEmpty(ids)) {
    		return Collections.emptyList();
    	}
    	// needCheckEmpty is true, and a null varValues makes the core method load the rule-process
    	// variable values itself.
    	return listRule(qFilter,true,null);
    }

    /**
     * 查询规则
     * @param needCheckEmpty 检查规则左侧是否有为空的维度，如果有那么就不返回此规则
     */
    public List<RuleDto> listRule(QFilter qFilter,Boolean needCheckEmpty,Map<String,Map<String,Set<String>>> varValues) {
    	// Every column read from the row below must appear in this list. formulastringforparse is
    	// preferred, and formulastring is used only when it is blank.
    	String field = "id,model.id,number,name,usescope,index,groupid,status,executerange,applicationscenario,"
				+ "formulastring,formulastringforparse,mdxleft,mdxright,periodoffset,successors,offsetsuccessors,"
				+ "bizctrlrange.id,leftmember,maindimension.id,ifhasnotparam";

		List<RuleDto> dtos = new ArrayList<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "eb_bizruleset", field,
				qFilter.toArray(), null)) {
			for (Row row : ds) {
				RuleDto obj = new RuleDto();
				obj.setId(row.getLong("id"));
				obj.setModelId(row.getLong("model.id"));
				obj.setNumber(row.getString("number"));
				obj.setName(row.getString("name"));
				obj.setGroupId(row.getLong("groupid"));
				obj.setUseScope(row.getString("usescope"));
				obj.setStatus(row.getBoolean("status"));

				String formulaString = row.getString("formulastringforparse");
				if (StringUtils.isBlank(formulaString)) {
					formulaString = row.getString("formulastring");
				}
				obj.setFormulaString(formulaString);
				obj.setMdxLeft(row.getString("mdxleft"));
				obj.setMdxRight(row.getString("mdxright"));

				// A blank executerange means ALL. Both LeafFeature types are derived from the same
				// string, so the old and new views of the execute range always agree.
				obj.setLeafFeature(
						StringUtils.isEmpty(row.getString("executerange")) ? LeafFeature.ALL : LeafFeature.of(row.getString("executerange")));
				obj.setNewLeafFeature(
						StringUtils.isEmpty(row.getString("executerange")) ? kd.epm.eb.olap.service.LeafFeature.ALL : kd.epm.eb.olap.service.LeafFeature.of(row.getString("executerange")));

				obj.setPeriodOffset(row.getString("periodoffset"));

				// Null successor strings become empty strings, so later steps can split or compare
				// them without null checks.
				obj.setSuccessors(row.getString("successors") == null ? "" : row.getString("successors"));
				obj.setOffSuccessors(row.getString("offsetsuccessors") == null ? "" : row.getString("offsetsuccessors"));

				obj.setGroupId(row.getLong("groupid"));
				obj.setBizCtrlRangeId(row.getLong("bizctrlrange.id"));
				obj.setMainDimensionId(row.getLong("maindimension.id"));

				obj.setIfHasNotParam(row.getBoolean("ifhasnotparam"));

				dtos.add(obj);
			}
		}

		// The early return keeps the cache lookups below, which read dtos.get(0), from running on
		// an empty result.
		if (dtos.isEmpty()) {
			return Collections.emptyList();
		}
		
		// The model id and business-model range of the first rule are used to resolve caches and
		// the view map for the whole batch.
		Long modelId = dtos.get(0).getModelId();

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());

		// This context is shared by every rule of the call. setFormulaMember stores left and right
		// member lists in it keyed by rule id, and the loop below reads them per rule.
		QueryRuleDtoBizContext bizCtx = new QueryRuleDtoBizContext(modelId, modelCache, memberPropCache);
		Map<String, Long> viewMap = modelCache.getViewsByBusModel(dtos.get(0).getBizCtrlRangeId());
		bizCtx.setViewMap(viewMap);
		bizCtx.setDtos(dtos);
		CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum = KdUtils.getCustomAttributeRelationTypeEnum(modelCache.getModelobj().getId());
		bizCtx.setCustomAttributeRelationTypeEnum(customAttributeRelationTypeEnum);

		//2.1 公式左右成员
		setFormulaMember(bizCtx);
		
		//2.2 公式函数
		List<RuleFunction> functions = queryFunctionByRuleId(dtos.stream().map(RuleDto::getId).collect(Collectors.toSet()));
		// Functions are grouped by owning rule id. A rule with no functions has no key here and
		// receives an empty list further down.
		Map<Long, List<RuleFunction>> functionGroup = functions.stream().collect(Collectors.groupingBy(RuleFunction::getBizRuleId));

		//3.规则左侧零散信息补充
		//3.1 变量取值处理
		if (varValues == null || varValues.isEmpty()){
			varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelId);
		}
		// The model's budget-period variables are loaded once and passed to every rule's scope
		// analysis, instead of being queried once per rule.
		DynamicObjectCollection varList = QueryServiceHelper.query("eb_periodvariable", "offset,number",
				new QFilter("model", "=", modelId).and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()).toArray());
		
		//3.2 生成相关信息
		Iterator<RuleDto> ruleIterator = dtos.iterator();
		// An explicit iterator is needed so rules can be removed from dtos while looping. Removed
		// rules are not part of the returned list.
		while (ruleIterator.hasNext()) {
			RuleDto obj = ruleIterator.next();
			log.info("处理规则范围：" + obj.getNumber());
			// Must run before the right-side offset step below, which reads obj.getOffsetMap().
			setOffsetMap(obj);

			//-- 公式左侧缓存所有规则允许运行的范围（此步骤貌似耗时）
			Map<String, Set<String>> leftMemberScope = getLeftMemberScope(bizCtx.getLeftMemberObjs().get(obj.getId()), obj,bizCtx, varValues, varList);

			// If any dimension's scope resolved to no members, the rule can address no cell and is
			// dropped. For example, a usescope condition yielding Entity={} removes the rule.
			if (needCheckEmpty) {
				boolean anyMatch = leftMemberScope.values().stream().anyMatch(CollectionUtils::isEmpty);
				if (anyMatch) {
					ruleIterator.remove();
					continue;
				}
			}
			// 若规则执行值的维度为非末级，且动作维取值为度量维度的聚合类型成员，则不执行此条公式。
			if(obj.getNewLeafFeature() == kd.epm.eb.olap.service.LeafFeature.NOTLEAF
					&& leftMetricIsAgg(modelCache,leftMemberScope)) {
				ruleIterator.remove();
				continue;
			}
			obj.setLeftMembers(leftMemberScope);

			// Takes the first left Account member. If there is none, it falls back to the first
			// member of the first Account condition in usescope. A blank result throws below, so
			// every returned rule has a dataset id.
			String accountMemberNumberString = LambdaUtils.get(() -> {
				Set<String> accountNumbers = leftMemberScope.get(SysDimensionEnum.Account.getNumber());
				if (CollectionUtils.isNotEmpty(accountNumbers)) {
					return accountNumbers.iterator().next();
				}
				if (StringUtils.isBlank(obj.getUseScope())) {
					return null;
				}
				List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditionList(obj.getUseScope());
				if (CollectionUtils.isEmpty(formulaConditions)) {
					return null;
				}
				List<FormulaCondition> accountFormulaConditionList = formulaConditions.stream()
						.filter(item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumber()))
						.collect(Collectors.toList());
				if (CollectionUtils.isEmpty(accountFormulaConditionList)) {
					return null;
				}
				List<MemberCondition> memberConditionList = accountFormulaConditionList.get(0).getMemberList();
				if (CollectionUtils.isEmpty(memberConditionList)) {
					return null;
				}
				return memberConditionList.get(0).getNumber();
			});

			if (StringUtils.isBlank(accountMemberNumberString)){
				throw new KDBizException(ResManager.loadResFormat("“%1”规则有错误，请检查。", "RuleService_2", "epm-eb-olap", obj.getNumber()));
			}

			// The account member's dataset becomes the rule's dataset and the default for right
			// items lacking one.
			Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
				obj.setDataSetId(accountMember.getDatasetId());

			// Right items are built by setFormulaMember. A rule with no right-side rows gets an
			// empty list, so the function merge below binds nothing to items.
			List<RuleRightItemDto> ruleRightItemDtos = bizCtx.getRightMemberObjs().get(obj.getId());
			if (ruleRightItemDtos == null) {
				ruleRightItemDtos = Collections.emptyList();
			}

			List<RuleFunction> ruleDtoFunctions = functionGroup.get(obj.getId());
			if (ruleDtoFunctions == null) {
				ruleDtoFunctions = new ArrayList<>(0);
			}
			obj.setFunctions(ruleDtoFunctions);

			//如果函数同时引用用了维度和属性，要给个属性缓存范围
			Map<String, Set<String>> dimRefProp = Maps.newHashMapWithExpectedSize(1);
			obj.setDimRefProp(dimRefProp);
			Map<String, Set<String>> calcRefMember = Maps.newHashMapWithExpectedSize(1);
			obj.setCalcRefMember(calcRefMember);
			setFunctionMemberToRightMember(leftMemberScope, ruleRightItemDtos, bizCtx, ruleDtoFunctions, dimRefProp,
					calcRefMember);

			//公式右侧无成员时，右侧相关信息置空
			if (ruleRightItemDtos.isEmpty()) {
				obj.setRuleRightItemDto(Collections.emptyList());
				obj.setRightMemberCacheNav(Collections.emptyMap());
				obj.setRightPageMembers(Collections.emptyMap());
				obj.setUnionPageRightMembers(Collections.emptyMap());
				obj.setDimRefProp(dimRefProp);
				continue;
			}
			// Items whose fixed members contain no Account member still have a null dataset here
			// and inherit the rule's dataset.
			for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
				if (ruleRightItemDto.getDataSetId() == null) {
					//只有没有科目维的公式右侧出现了关联科目的函数，这个数据集id需要补齐
					ruleRightItemDto.setDataSetId(accountMember.getDatasetId());
				}
			}

			//计算公式右侧(跨期的公式)有引用变量时的期间偏移量
			Map<String, Integer> offsetMap = obj.getOffsetMap();
			if (MapUtils.isNotEmpty(offsetMap)) {
				for (Map.Entry<String, Integer> offsetEntry : offsetMap.entrySet()) {
					String offsetKey = offsetEntry.getKey();
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
						if (offsetKey.equals(ruleRightItemDto.getMemberKey())) {
							ruleRightItemDto.setPeriodOffset(offsetEntry.getValue());
							break;
						}
					}
				}
			}

			obj.setRuleRightItemDto(ruleRightItemDtos);
			//并集
			setRightMemberScope(obj, ruleRightItemDtos, bizCtx,leftMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next());

			Map<String, Set<String>> unionPageRightMembers = new HashMap<>(16);
			Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>(16);

			// rightPageMembers holds a per-item copy of each dimension's referenced members, and
			// unionPageRightMembers merges them per dimension across items. For example, R1
			// Entity={A} and R2 Entity={B} give a union of Entity={A,B}.
			for (RuleRightItemDto itemDto : ruleRightItemDtos) {
				Map<String, Set<String>> members = new HashMap<>(10);
				rightPageMembers.put(itemDto.getMemberKey(), members);
				//right member
				Map<String, Set<String>> refMemberMap = itemDto.getRefMemberMap();
				for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
					String dimNumber = entry.getKey();
					Set<String> refMember = entry.getValue();
					unionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
					members.put(dimNumber, Sets.newHashSet(refMember));
				}
				// One item that skips a dimension without being a loop is enough to mark the whole
				// rule as skipSelf.
				if(CollectionUtils.isNotEmpty(itemDto.getSkipDimList()) && !itemDto.isLoop()){
					obj.setSkipSelf(true);
				}
			}
			obj.setUnionPageRightMembers(unionPageRightMembers);
			obj.setRightPageMembers(rightPageMembers);
		}
		return dtos;
    }

	/**
	 * 若规则执行值的维度非末级，且动作维取值为度量维度的聚合类型成员，则不执行此条公式。
	 */
	private boolean leftMetricIsAgg(IModelCacheHelper modelCache,Map<String, Set<String>> leftMemberScope) {
		// Returns true when the left scope has no Metric member. Otherwise only the first Metric
		// member, in set iteration order, is checked for an aggregate setting.
		Set<String> metricNumbers = leftMemberScope.get(SysDimensionEnum.Metric.getNumber());
		if(CollectionUtils.isEmpty(metricNumbers)){
			return true;
		}
		Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumbers.iterator().next());
		return metricMember.hasAgg();
	}

	/**
	 * For each function, genRefMemberFirst derives a referenced dimension and members from the
	 * left scope. A function carrying refMemKey is bound to the right item with that memberKey,
	 * and its members are added to the item's refMemberMap and filterRefMemberMap. A function
	 * without refMemKey adds its members to calcRefMember. Every function, bound or not,
	 * contributes its referenced properties to dimRefProp.
	 */
	private void setFunctionMemberToRightMember(Map<String, Set<String>> leftMemberScope,
			List<RuleRightItemDto> ruleRightItemDtos, QueryRuleDtoBizContext bizCtx,
			List<RuleFunction> functions, Map<String, Set<String>> dimRefProp,
			Map<String, Set<String>> calcRefMember) {
		if (!CollectionUtils.isEmpty(functions)) {
			RuleRightItemDto currentRightDto = null;
			for (RuleFunction function : functions) {
				FunctionRefMember functionRefMember = function.genRefMemberFirst(leftMemberScope, bizCtx.getModelCache(),bizCtx.getViewMap());
				FunctionRefMember otherFuncRefMem = functionRefMember.getOtherFuncRefMem();
				// Only functions that skip a dimension or name one touch items or calcRefMember.
				// All other functions only add properties at the end of the loop.
				if (functionRefMember.isSkip() || functionRefMember.getDimNumber() != null) {
					String refMemKey = (String) function.getValue("refMemKey");
					if (StringUtils.isNotEmpty(refMemKey)) {
						// Reset per function, so a key matching no item skips the function instead
						// of writing into the previous function's item.
						currentRightDto = null;
						for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
							if (refMemKey.equals(ruleRightItemDto.getMemberKey())) {
								currentRightDto = ruleRightItemDto;
								break;
							}
						}
						if (currentRightDto == null) {
							continue;
						}
						currentRightDto.setRefFunctionKey(function.getFunctionKey());
						List<String> functionRefDimList = Lists.newArrayList(functionRefMember.getDimNumber());
						List<String> skipDimList = new ArrayList<>(16);
						if (functionRefMember.isSkip()) {
							skipDimList.add(functionRefMember.getDimNumber());
						}
						if (functionRefMember.isLoop()) {
							currentRightDto.setLoop(functionRefMember.isLoop());
						}
						Map<String, Set<String>> refMemberMap = currentRightDto.getRefMemberMap();
						if (refMemberMap == null) {
							refMemberMap = Maps.newLinkedHashMap();
							currentRightDto.setRefMemberMap(refMemberMap);
						}
						// On first use, the filter map is copied from refMemberMap before this
						// function's dimension is added. It therefore starts with the item's fixed
						// members, and then receives filter sets per function dimension.
						Map<String, Set<String>> filterRefMemberMap = currentRightDto.getFilterRefMemberMap();
						if (filterRefMemberMap == null) {
							filterRefMemberMap = Maps.newLinkedHashMap();
							//对RefMemberMap复制
							for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
								filterRefMemberMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
							}
							currentRightDto.setFilterRefMemberMap(filterRefMemberMap);
						}
						Set<String> refMembers = refMemberMap.computeIfAbsent(functionRefMember.getDimNumber(),
								v -> new LinkedHashSet<>());
						// If the dimension already holds members, this is logged as an error, and
						// the function's members are still merged into the set.
						if (!refMembers.isEmpty()) {
							log.error("memberKey=" + currentRightDto.getMemberKey() + "'s right member is wrong");
						}
						// When the function gives no filter set, the filter map gets the full
						// referenced members for that dimension.
						if (functionRefMember.getFilterMembers() == null) {
							filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getMembers());
						} else {
							filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getFilterMembers());
						}
						refMembers.addAll(functionRefMember.getMembers());
						if (otherFuncRefMem != null) {
							functionRefDimList.add(otherFuncRefMem.getDimNumber());
							if (otherFuncRefMem.isSkip()) {
								skipDimList.add(otherFuncRefMem.getDimNumber());
							}
							Set<String> otherRefMembers = refMemberMap.computeIfAbsent(otherFuncRefMem.getDimNumber(), v -> new LinkedHashSet<>());
							otherRefMembers.addAll(otherFuncRefMem.getMembers());
							if (otherFuncRefMem.getFilterMembers() == null) {
								filterRefMemberMap.put(otherFuncRefMem.getDimNumber(), otherFuncRefMem.getMembers());
							} else {
								filterRefMemberMap.put(otherFuncRefMem.getDimNumber(), otherFuncRefMem.getFilterMembers());
							}
						}
						// Both lists are replaced, not appended. If two functions bind to the same
						// item, the later function's lists remain.
						currentRightDto.setFunctionRefDimList(functionRefDimList);
						currentRightDto.setSkipDimList(skipDimList);
					} else {
						// Unbound functions merge their members per dimension into calcRefMember,
						// together with the secondary reference's members when present.
						if (StringUtils.isNotEmpty(functionRefMember.getDimNumber()) && functionRefMember.getMembers() != null) {
							calcRefMember.computeIfAbsent(functionRefMember.getDimNumber(),
									v -> new HashSet<>(16)).addAll(functionRefMember.getMembers());
						}
						if (otherFuncRefMem != null && StringUtils.isNotEmpty(otherFuncRefMem.getDimNumber()) && otherFuncRefMem.getMembers() != null) {
							calcRefMember.computeIfAbsent(otherFuncRefMem.getDimNumber(),
									v -> new HashSet<>(16)).addAll(otherFuncRefMem.getMembers());
						}
					}
				}

				addFuncRefProperties(dimRefProp, functionRefMember, functionRefMember.getDimNumber());
				if(otherFuncRefMem!=null) {
					addFuncRefProperties(dimRefProp, otherFuncRefMem, otherFuncRefMem.getDimNumber());
				}
			}
		}
	}

	private void addFuncRefProperties(Map<String, Set<String>> dimRefProp, FunctionRefMember functionRefMember,
			String dimNumber) {
		// Nothing is added for an empty property set, so dimRefProp only gains keys for dimensions
		// that actually reference properties.
		Set<String> refPropSet = functionRefMember.getRefPropSet();
		if (CollectionUtils.isNotEmpty(refPropSet)) {
			Set<String> dimRefPropTemp = dimRefProp
					.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
			dimRefPropTemp.addAll(refPropSet);
		}
	}
	/**
	 * 清除模型下各业务模型的规则缓存
	 * @param modelId 模型id
	 */
	public void deleteRuleFromCacheByModel(Long modelId) {
		// Finds the model's business-model ids and clears the RuleCacheService cache of each one.
		// Each primary key is cast to Long.
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("eb_businessmodel",
				new QFilter("model","=", modelId).toArray(), null, 1000);
		for (Object pkId : pkIds) {
			RuleCacheService.getInstance().clearCache((Long) pkId);
		}
	}

	/**
	 * For each right item, every referenced member is expanded through getPubMemberCache. The
	 * range is ALL when the item's metric is an aggregate member, or, if the item names no metric,
	 * when the left metric is one; otherwise it is ONLY. Results keyed by memberKey and then
	 * dimension become rightMembers. For example, Entity={E1,E2} with an aggregate metric gives
	 * the union of E1's and E2's ALL ranges.
	 */
	private void setRightMemberScope(RuleDto obj, List<RuleRightItemDto> ruleRightItemDtos,
									 QueryRuleDtoBizContext bizCtx, String metricNumber) {
		Member metricMember = bizCtx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(),metricNumber);
		boolean leftMetricHasAgg = metricMember.hasAgg();
		Map<String, Map<String, Set<String>>> rMembers = new HashMap<>(16);
		for (RuleRightItemDto rightItemDto : ruleRightItemDtos) {
			String memberKey = rightItemDto.getMemberKey();
			// Items sharing a memberKey share one map. A later single-member dimension overwrites
			// the earlier entry, while multi-member dimensions accumulate.
			Map<String, Set<String>> rDimMemMap = rMembers.computeIfAbsent(memberKey, v -> new HashMap<>());

			Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
			Set<String> metricNumbers = refMemberMap.get(SysDimensionEnum.Metric.getNumber());
			boolean metricAgg;
			if (CollectionUtils.isNotEmpty(metricNumbers)) {
				// A right item may reference at most one Metric member, because a single member
				// decides the expansion range.
				if (metricNumbers.size() > 1) {
					throw new KDBizException("rule "+obj.getNumber()+"'s metric is more then one. please check");
				}
				String metricOne = metricNumbers.iterator().next();
				metricMember = bizCtx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(),metricOne);
				metricAgg = metricMember.hasAgg();
			} else {
				//度量维没动的情况
				metricAgg = leftMetricHasAgg;
			}
			int rangeIndex;
			if (metricAgg) {
				rangeIndex = RangeEnum.ALL.getIndex();
			} else {
				rangeIndex = RangeEnum.ONLY.getIndex();
			}
			for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
				String dimNumber = entry.getKey();
				Set<String> memberNumbers = entry.getValue();
				// Dimensions with no referenced members are left out of the expanded map.
				if (memberNumbers.isEmpty()) {
					continue;
				}
				// A single member's expansion is stored as returned, while several members are
				// unioned into a new set owned by this map.
				if (memberNumbers.size() == 1) {
					String memberNumber = memberNumbers.iterator().next();
					Set<String> expanded = bizCtx.getPubMemberCache(dimNumber,memberNumber,rangeIndex);
					rDimMemMap.put(dimNumber, expanded);
				}else {
					Set<String> dimMembers = rDimMemMap.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
					for (String memberNumber : memberNumbers) {
						Set<String> expanded = bizCtx.getPubMemberCache(dimNumber,memberNumber,rangeIndex);
						dimMembers.addAll(expanded);
					}
				}
			}
		}
		obj.setRightMembers(rMembers);
	}

	/**
	 * Starts from the fixed left members whose dimension equals the rule's main dimension; other
	 * fixed left dimensions are ignored, and having none throws. Each usescope condition then adds
	 * members resolved by AnalyzeRangeUtils, using variables and leaf-only when the execute range
	 * is LEAF. For example, Account={A1}, Metric={M1}, Entity={E1,E2,E3} come back in ascending
	 * size, so Entity is last.
	 */
	private Map<String, Set<String>> getLeftMemberScope(List<FormulaMemberDto> formulaMemberDtos, RuleDto ruleDto,
														QueryRuleDtoBizContext bizCtx, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList) {
		Map<String, Set<String>> leftMemberScope = new LinkedHashMap<>(16);
		for (FormulaMemberDto dto : formulaMemberDtos == null ? Collections.<FormulaMemberDto>emptyList() : formulaMemberDtos) {
			// -- 条件，左侧维度不变（重要）
			Long mainDimensionId = ruleDto.getMainDimensionId();
			// The main dimension is looked up from the rule on every iteration. Only the dimension
			// number of each DTO decides whether it is kept.
			Dimension dimension = bizCtx.getModelCache().getDimension(mainDimensionId);
			String dimNumber = dto.getDimNumber();
			if (dimension.getNumber().equals(dimNumber)) {
				leftMemberScope.computeIfAbsent(dto.getDimNumber(), k -> new HashSet<>()).add(dto.getNumber());
			}
		}
		if (MapUtils.isEmpty(leftMemberScope)){
			throw new KDBizException(ResManager.loadResFormat("公式“%1”左式无成员，请检查该公式。", "BizruleServiceImpl_3", "epm-eb-olap",ruleDto.getNumber()));
		}
		
		// -- 其他维条件
		List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditionList(ruleDto.getUseScope());
		LeafFeature leafFeature = ruleDto.getLeafFeature();
		if (CollectionUtils.isNotEmpty(formulaConditions)) {
			boolean onlyLeafBoolean = leafFeature == LeafFeature.LEAF;
			// 统计规则允许的范围
			for (final FormulaCondition formulaCondition : formulaConditions) {
				String dimNumber = formulaCondition.getDimensionNumber();
				Long viewId = bizCtx.getViewMap().get(dimNumber);
				// 关联关系的推导取相关的属性成员范围
				Set<String> memberSet = leftMemberScope.computeIfAbsent(dimNumber, k -> new HashSet<>(10));
				memberSet.addAll(AnalyzeRangeUtils.analyzeMemberConditionToMember(dimNumber, viewId, formulaCondition.getMemberList(),
						bizCtx.getModelCache(), bizCtx.getMemberPropCache(), varValues, varList, onlyLeafBoolean,bizCtx.getCustomAttributeRelationTypeEnum()));
				// An empty set is only logged here. listRule drops the rule afterwards when
				// needCheckEmpty is set.
				if (memberSet.isEmpty()){
					log.warn("公式范围无成员，请检查或者禁用该公式:"+ruleDto.getNumber());
				}
			}
		}

		//-- 将集合放入map，键为维度，值为对应的成员列表，根据成员大小升序排序
		Map<String, Set<String>> sortMap = Maps.newLinkedHashMap();
		// Sorting by ascending member count is stable for this ordered stream, so dimensions of
		// equal size keep their insertion order. The unmodifiable wrappers stop later steps from
		// altering the scope stored on the rule.
		leftMemberScope.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).forEachOrdered(e -> {
			sortMap.put(e.getKey(), Collections.unmodifiableSet(e.getValue()));
		});
		return Collections.unmodifiableMap(sortMap);
	}

	private void setFormulaMember(QueryRuleDtoBizContext bizCtx) {
		// All formula-member rows for the batch are loaded in one query. Rows with blank
		// dimenstionjsonfix are skipped. A left row replaces any earlier left list of its rule,
		// and each right row appends one RuleRightItemDto to its rule's list.
		QFilter qf = new QFilter("ruleid", "in", bizCtx.getDtos().stream().map(RuleDto::getId).collect(Collectors.toSet()));
		String fieldFormula = "id,ruleid,isleft,memberkey,aggtype,periodshift,dimenstionjsonfix,dimenstionjsonvar";
		DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load("eb_bizrulesetacc",
				fieldFormula, qf.toArray());
		for (DynamicObject formulaDo : ruleDynamicObjectArray) {
			long ruleId = formulaDo.getLong("ruleid");
			String memberKey = formulaDo.getString("memberkey");
			int aggType = formulaDo.getInt("aggtype");
			boolean periodshift = formulaDo.getBoolean("periodshift");
			String dimenstionJsonFix = formulaDo.getString("dimenstionjsonfix");

			if (StringUtils.isNotBlank(dimenstionJsonFix)) {
				List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionJsonFix, FormulaMemberDto.class);
				if(formulaDo.getBoolean("isLeft")) { // 左侧
					bizCtx.getLeftMemberObjs().put(ruleId, formulaMemberDtos);
				}else { // 右侧
					Map<String,Set<String>> refMemberMap = new LinkedHashMap<>();
					// Right-side BudgetPeriod entries that are period variables, blank, or numbers
					// starting with "@" are removed. As a result refMemberMap holds only fixed
					// period members, while other dimensions are kept as given.
					formulaMemberDtos = formulaMemberDtos.stream().filter(dto->{
						boolean isBP = SysDimensionEnum.BudgetPeriod.getNumber().equals(dto.getDimNumber());
						boolean isPeriodVariable = dto.getVariable();
						boolean emptyNumber = StringUtils.isBlank(dto.getNumber());
						boolean isVar = dto.getNumber()!=null && dto.getNumber().startsWith("@");
						return !(isBP && (isPeriodVariable || emptyNumber || isVar));
					}).collect(Collectors.toList());
					for(FormulaMemberDto formulaMemberDto: formulaMemberDtos) {
						refMemberMap.computeIfAbsent(formulaMemberDto.getDimNumber(), v->new LinkedHashSet<>()).add(formulaMemberDto.getNumber());
					}
					RuleRightItemDto ruleRightItemDto = new RuleRightItemDto(memberKey, aggType, periodshift, formulaMemberDtos,refMemberMap);
					// The item's dataset comes from the first kept Account member. Without one it
					// stays null, and listRule later fills it from the rule's account.
					FormulaMemberDto targetFormulaMemberDto = LambdaUtils.getTarget(formulaMemberDtos,item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
					if(targetFormulaMemberDto!=null){
						ruleRightItemDto.setDataSetId(bizCtx.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), targetFormulaMemberDto.getNumber()).getDatasetId());
					}
					bizCtx.getRightMemberObjs().computeIfAbsent(ruleId,e->new ArrayList<>(10)).add(ruleRightItemDto);
				}
			}
		}
	}

	private void setOffsetMap(RuleDto obj) {
		// periodoffset maps a right memberKey to a period-variable id, and each variable's offset
		// is stored under that key. For example, {"R1": 101}, where variable 101 has offset -1,
		// gives {"R1": -1}. Ids not found in the cache are skipped, and the rule's offsetMap stays
		// unset when none resolve.
		if (StringUtils.isNotBlank(obj.getPeriodOffset())) {
			Map<String, Long> periodoffsetMap = JsonUtils.readValue(obj.getPeriodOffset(),new TypeReference<Map<String, Long>>() {} );
			if (periodoffsetMap.isEmpty()){
				return;
			}
			Collection<Long> varIds = periodoffsetMap.values();
			Map<Object, DynamicObject> varMap = BusinessDataServiceHelper.loadFromCache(varIds.toArray(), "eb_periodvariable");
			Map<String, Integer> offsetMap = new HashMap<>(16);
			periodoffsetMap.forEach((k, v) -> {
				DynamicObject varDo = varMap.get(v);
				if (varDo != null) {
					offsetMap.put(k, varDo.getInt("offset"));
				}
			});
			if (!offsetMap.isEmpty()) {
				obj.setOffsetMap(offsetMap);
			}
		}
	}
	
	private List<RuleFunction> queryFunctionByRuleId(Collection<Long> ids) {
		// One query loads the functions of all given rules. RuleFunctionFactory builds each
		// function from its key, info string and type, and the rule id is set on it so listRule
		// can group the functions per rule.
		List<RuleFunction> functions = new ArrayList<>(ids.size());
		DynamicObject[] functionArr = BusinessDataServiceHelper.load("eb_rulefunctionsentity",
				"ruleid,functionshowstr,functionkey,functioninfostr,functiontype",
				new QFilter("ruleid","in",ids).toArray());
		for (DynamicObject obj : functionArr) {
			RuleFunction ruleFunction = RuleFunctionFactory.getFunction(obj.getString("functionkey"),
					obj.getString("functionInfoStr"), obj.getString("functiontype"));
			ruleFunction.setBizRuleId(obj.getLong("ruleid"));
			ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
			functions.add(ruleFunction);
		}
		return functions;
	}
}
