/*
 * Collects query parameters as string key/value pairs. initParams gathers the account and version
 * member numbers named in the request's formula references and in each of its queries. It resolves
 * every version and account pair through the cube's model cache to fact table names, grouped by
 * the account's dataset id. It then stores JSON of that grouping and of the fact index map, and
 * sets an organisation flag when entity members are referenced. Parameters live in a
 * ConcurrentHashMap that is private to each instance, and callers read them back through
 * getParamValue.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

/**
 * 查询参数管理
 */
public class ParamManager {

	protected static final Log log = LogFactory.getLog(ParamManager.class);

	/**
	 * 构造参数管理实例
	 */
	public static ParamManager get() {
		// Every call returns a fresh instance, so no parameters are shared between requests.
		return new ParamManager();
	}

	/***
	 * 存储参数
	 */
	private Map<String, String> params;

	public ParamManager() {
		super();
		// ConcurrentHashMap rejects null values with a NullPointerException, so every stored value
		// must be non-null.
		this.params = new ConcurrentHashMap<>();
	}

	public String getParamValue(String key) {
		return this.params.get(key);
	}

	public void setParam(String key, String value) {
		// A null key is silently ignored rather than stored; a null value still reaches put and
		// throws.
		if (key != null) {
			this.params.put(key, value);
		}
	}


	/***
	 * 初始化参数
	 * <p>
	 * 根据查询涉及的科目和版本确定事实表
	 * </p>
	 */
	public ParamManager initParams(IKDCube cube, IKDOlapRequest request) {
		// Validation runs before any table or member lookup.
		if (cube == null || request == null) {
			throw new KDBizException(ResManager.loadKDString("参数初始化错误，体系或者请求为空。", "ParamManager_0", "epm-eb-olap", new Object[0]));
		}

		LogStats stats = new LogStats("budget-olap-log : ");
		stats.addInfo("begin-initParams");

		// 体系id
		Long cubeId = cube.getId();
		// 查询涉及到的表
		Map<String, String> factKeyMap = OlapTableUtils.queryFactTableKey(cube.getId());
		stats.add("end queryFactTable.");

		/*
		 * 事实表查询缓存
		 */
		Map<String, Set<String>> factCacheMap = new HashMap<String, Set<String>>();

		/*
		 * 科目
		 * 版本
		 */
		Set<String> refAccounts = new HashSet<String>();
		Set<String> refVersions = new HashSet<String>();

		// 公式中出现的维度成员
		Map<String, Set<String>> refMembers = request.getRefMemberByCalc(cube, false);
		stats.add("end parse ref members.");
		// When no formula references are returned, only the members named in the queries feed the
		// account and version sets.
		if (refMembers != null) {
			Set<String> tmpRefAccountNums = refMembers.get(SysDimensionEnum.Account.getNumber());
			if (tmpRefAccountNums != null) {
				refAccounts.addAll(tmpRefAccountNums);
			}
			Set<String> tmpRefVersionNums = refMembers.get(SysDimensionEnum.Version.getNumber());
			if (tmpRefVersionNums != null) {
				refVersions.addAll(tmpRefVersionNums);
			}
		}
		/*
		 * 获取查询中的版本和科目维度成员
		 */
		int in = request.getOlapQuery().getQueries().size();
		// Members from every non-null query are merged into the same two sets, so a number
		// repeated across queries is looked up only once.
		for (int i = 0; i < in; i++) {
			IKDQuery query = request.getOlapQuery().getQueries().get(i);
			if (query != null) {
				Set<String> accounts = query.getMemberNums(SysDimensionEnum.Account.getNumber());
				if (accounts != null)
					refAccounts.addAll(accounts);

				Set<String> versions = query.getMemberNums(SysDimensionEnum.Version.getNumber());
				if (versions != null)
					refVersions.addAll(versions);
			}
		}
		stats.addInfo("accountNs =" + Arrays.toString(refAccounts.toArray(new String[refAccounts.size()])));
		stats.addInfo("versionNums =" + Arrays.toString(refVersions.toArray(new String[refVersions.size()])));

		/*
		 * 查询涉及到的版本科目
		 */
		Member account = null;
		Member version = null;

		Map<Long, Set<String>> datasetIdMap = new HashMap<Long, Set<String>>();
		Set<String> datasetTabs = null;

		// A set is used because the inner loop repeats for each version, and an invalid account
		// must be recorded only once.
		Set<String> errorAccounts = Sets.newHashSetWithExpectedSize(refAccounts.size());


		/*
		 * 科目对应的事实表索引
		 */
		Map<String, Set<Long>> factIndexMap = Maps.newHashMapWithExpectedSize(32);
		Dimension accountDim = cube.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
		Dimension versionDim = cube.getModelCache().getDimension(SysDimensionEnum.Version.getNumber());
		// Every version is paired with every account; for example, 2 versions and 3 accounts give
		// 6 passes, and each pass can add tables under that account's dataset id.
		for (String versionNum : refVersions) {
			version = versionDim.getMember(versionNum);
			for (String accountNum : refAccounts) {
				account = accountDim.getMember(accountNum);

				// Accounts missing from the model, or with a dataset id of null or 0, are only
				// collected and logged at the end; the method continues without them.
				if (account == null || account.getDatasetId() == null || account.getDatasetId() == 0L) {
					// 添加错误的科目
					errorAccounts.add(accountNum);
				} else {

					Set<String> tmpFact;
					// When isStartShrek() is true no table lookup is made, and the empty set still
					// creates the dataset id's entry, so DATA_FACT_TABLES lists that dataset with
					// no tables.
					if (ShrekOlapServiceHelper.isStartShrek()) {
						tmpFact = Collections.emptySet();
					} else {
						//获取科目对应的表
						tmpFact = OlapTableUtils.getFactDataTable(cubeId, account, version, factKeyMap, factCacheMap, factIndexMap);
						// Otherwise a lookup that finds no table aborts the whole initialisation.
						if (tmpFact == null || tmpFact.isEmpty()) {
							throw new KDBizException(ResManager.loadKDString("OLAP查询错误，数据事实表查询错误。", "ParamManager_1", "epm-eb-olap", new Object[0]));
						}
					}
					// Accounts sharing a dataset id share one insertion-ordered set, which drops
					// table names repeated across versions.
					datasetTabs = datasetIdMap.computeIfAbsent(account.getDatasetId(),k-> Sets.newLinkedHashSet());
					datasetTabs.addAll(tmpFact);
				}
			}
		}
		stats.add("end filter factTable.");


		// factIndexMap is serialised after the loop, so it holds whatever the getFactDataTable
		// calls put into it.
		setParam("DATA_FACT_TABLES", JSONUtils.toString(datasetIdMap));
		setParam("DATA_FACT_ACCOUNT", JSONUtils.toString(factIndexMap));

		/*
		 * 维度的公司过滤
		 */
		refMembers = request.getRefMember();
		// This reads getRefMember() rather than the formula-only references above; with no entity
		// members the key is never set, and getParamValue returns null for it.
		if (refMembers != null) {
			Set<String> orgNumbers = refMembers.get(SysDimensionEnum.Entity.getNumber());
			if (orgNumbers != null && !orgNumbers.isEmpty()) {
				setParam("HAS_ORG_DIMENSION", String.valueOf(Boolean.TRUE));
			}
		}
		if (!errorAccounts.isEmpty()) {
			stats.addInfo("errorAccounts = " + Arrays.toString(errorAccounts.toArray(new String[errorAccounts.size()])));
		}
		stats.addInfo("end-initParams.");

		// All timings and info entries go out as one log line.
		log.info(stats.toString());
		return this;
	}


}
