/*
 * Keeps a registry that maps each dataset and version pair of a model to a random table key, and
 * builds the names and DDL for the fact, dimension, closure and other tables of the OLAP store.
 * getOrCreateFactTableKey creates one physical table per account partition, indexes it and then
 * registers the key. getFactDataTable reads a key map from queryFactTableKey and resolves leaf
 * accounts and versions to the partition tables, caching the result in maps the caller owns.
 * filterMemberId asks the OLAP reader which members have data and intersects them with the
 * requested ids.
 */
package kd.epm.eb.olap.impl.utils;

import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

public class OlapTableUtils {
	
	private static final Log log = LogFactory.getLog(OlapTableUtils.class);
	
	/**
	 * nextInt treats this as an exclusive bound, so drawn values run from 0 to 999999998 and
	 * always fit the nine digit pattern below.
	 */
	private final static int MAX_RANDOM_VALUE = 999999999;
	
	/**
	 * Zero-pads the random part to nine digits, e.g. 42 becomes "000000042" and the table key
	 * "t_eb_d000000042".
	 */
	private final static String FACTDATA_FORMAT = "000000000";
	
	/**
	 * Partition suffix of three digits, e.g. partition 5 gives "005" and, with the key above, the
	 * table "t_eb_d000000042005".
	 */
	public final static String PARTITION_FORMAT = "000";

	private final static String FACT_KEY_TABLE = "t_eb_facttablekey";
	
	/**
	 * Returns every registered table key of the model, keyed by dataSetId_versionId; a null or
	 * zero id is rejected before any query.
	 */
	public static Map<String, String> queryFactTableKey(Long cubeId){
		if(cubeId == null || cubeId == 0L) throw new KDBizException(ResManager.loadKDString("体系id不能为空。", "OlapTableUtils_1", "epm-eb-olap", new Object[0]));
		
		Map<String, String> factKeyMap = new HashMap<>();
		// Rows arrive as [datasetId, versionId, tableKey]; if two rows give the same key, the
		// later one overwrites the earlier.
		for (Object[] row : queryFactKeys("fmodelid = ?", cubeId)) factKeyMap.put(getFactKey((Long) row[0], (Long) row[1]), (String) row[2]);
		return factKeyMap;
	}
	
	/**
	 * Same lookup narrowed to one dataset, but the map value is the whole registry row, so callers
	 * read the key at index 2.
	 */
	public static Map<String, Object[]> queryFactTableKey(Long cubeId, Long datasetId){
		if(cubeId == null || cubeId == 0L) throw new KDBizException(ResManager.loadKDString("体系id不能为空。", "OlapTableUtils_1", "epm-eb-olap", new Object[0]));
		if(datasetId == null || datasetId == 0L) throw new KDBizException(ResManager.loadKDString("数据集id不能为空。", "OlapTableUtils_2", "epm-eb-olap", new Object[0]));
		
		Map<String, Object[]> factKeyMap = new HashMap<>();
		for (Object[] row : queryFactKeys("fmodelid = ? and fdatasetid = ?", cubeId, datasetId)) factKeyMap.put(getFactKey((Long) row[0], (Long) row[1]), row);
		return factKeyMap;
	}

	/**
	 * Same as the dataset variant but narrowed by version, so the map can hold keys of several
	 * datasets.
	 */
	public static Map<String, Object[]> queryFactTableKeyByVersion(Long cubeId, Long versionId) {
		if(cubeId == null || cubeId == 0L) throw new KDBizException(ResManager.loadKDString("体系id不能为空。", "OlapTableUtils_1", "epm-eb-olap", new Object[0]));
		if(versionId == null || versionId == 0L) throw new KDBizException(ResManager.loadKDString("版本id不能为空。", "OlapTableUtils_3", "epm-eb-olap", new Object[0]));
		
		Map<String, Object[]> factKeyMap = new HashMap<>();
		for (Object[] row : queryFactKeys("fmodelid = ? and fversionid = ?", cubeId, versionId)) factKeyMap.put(getFactKey((Long) row[0], (Long) row[1]), row);
		return factKeyMap;
	}
	
	/**
	 * Static synchronized locks on the class, so within this JVM two threads cannot both pass the
	 * lookup and create tables for the same pair.
	 */
	public static synchronized String getOrCreateFactTableKey(Long cubeId, Long dataSetId, Long versionId) {
		// An existing registration short-circuits: its key is returned and no DDL runs.
		Object[] factKey = queryFactTableKey(cubeId, dataSetId).get(getFactKey(dataSetId, versionId));
		if (factKey != null) return (String) factKey[2];
		String tableKey;
		// Draws keys until one is not found in the registry; uniqueness is checked only against
		// registered keys.
		do {
			tableKey = "t_eb_d" + new DecimalFormat(FACTDATA_FORMAT).format(ThreadLocalRandom.current().nextInt(MAX_RANDOM_VALUE));
		} while (!queryFactKeys("ftablekey = ?", tableKey).isEmpty());
		// 数据集的维度：自定义维度与内部往来的字段
		IModelCacheHelper cache = ModelCacheContext.getOrCreate(cubeId);
		// EB models get separate year and period columns, and getFactIndex then indexes those
		// instead of fbgperiodid.
		boolean isEb = cache.getModelobj().isModelByEB();
		List<Map<String, Object>> dimensions = new ArrayList<>();
		StringBuilder columns = new StringBuilder(isEb ? "fyearid bigint default 0 not null, fperiodid bigint default 0 not null, " : "");
		// Each dataset dimension is recorded as number and fieldmapped for getFactIndex; user
		// defined ones also add a column named f plus the lowercased mapped field, e.g. mapped
		// field "D1" gives "fd1", and the internal company dimension adds ficid.
		for (Dimension dimension : cache.getDimensionList(dataSetId)) {
			Map<String, Object> dim = new HashMap<>();
			dim.put("number", dimension.getNumber());
			dim.put("fieldmapped", dimension.getFieldMapped());
			dimensions.add(dim);
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) columns.append('f').append(dimension.getFieldMapped().toLowerCase()).append(" bigint default 0 not null, ");
			else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) columns.append("ficid bigint default 0 not null, ");
		}
		// 每个科目分区一张表
		Set<Integer> parts = new java.util.TreeSet<>();
		// Collects the distinct partition numbers of the accounts bound to this dataset; the
		// TreeSet keeps them sorted and drops duplicates.
		for (Member account : cache.getDimension(SysDimensionEnum.Account.getNumber()).getMembers()) {
			if (dataSetId.equals(account.getDatasetId())) parts.add(getAccountPartNo(account));
		}
		// With no accounts in the dataset, one table is still created with the suffix "000".
		if (parts.isEmpty()) parts.add(0);
		// Each partition table gets the fixed columns, then the dimension columns built above,
		// then the primary key on fid.
		for (int part : parts) {
			String table = getFactTableName(tableKey, new DecimalFormat(PARTITION_FORMAT).format(part));
			DB.execute(BgBaseConstant.epm, "create table " + table + " (fid bigint default 0 not null, fmodifytime datetime, fmodifierid bigint default 0 not null, "
					+ "fdimid bigint default 0 not null, fvalue decimal(38,10) default 0 not null, forgunitid bigint default 0 not null, faccountid bigint default 0 not null, "
					+ "fbgperiodid bigint default 0 not null, fcurrencyid bigint default 0 not null, fversionid bigint default 0 not null, fatid bigint default 0 not null, "
					+ "fctid bigint default 0 not null, fdtid bigint default 0 not null, fmetricid bigint default 0 not null, " + columns
					+ "constraint " + getFactPkName(table) + " primary key (fid))");
			// The unique index on forgunitid and fdimid allows only one row per organization and
			// dimension combination in each partition table.
			DB.execute(BgBaseConstant.epm, "create unique index " + getFactUniqueName(table) + " on " + table + " (forgunitid, fdimid)");
			DB.execute(BgBaseConstant.epm, getFactIndex(table, dimensions, isEb));
		}
		// Registration is the last step, so the registry row is written only after every create
		// statement for the partitions has returned.
		DB.executeBatch(BgBaseConstant.epm, "insert into " + FACT_KEY_TABLE + " (fid, fmodelid, fdatasetid, fversionid, ftablekey) values (?, ?, ?, ?, ?)",
				Collections.singletonList(new Object[] {DBServiceHelper.genGlobalLongId(), cubeId, dataSetId, versionId, tableKey}));
		return tableKey;
	} 

	/** 数据事实表登记：[数据集id, 版本id, 表名] */
	private static List<Object[]> queryFactKeys(String where, Object... params) {
		// The where fragment is concatenated into the SQL, while its values are bound as
		// parameters.
		List<Object[]> rows = new ArrayList<>();
		SqlBuilder sql = new SqlBuilder().append("select fdatasetid, fversionid, ftablekey from " + FACT_KEY_TABLE + " where " + where, params);
		try (DataSet ds = DB.queryDataSet("queryFactTableKey", BgBaseConstant.epm, sql)) {
			for (Row row : ds) rows.add(new Object[] {row.getLong("fdatasetid"), row.getLong("fversionid"), row.getString("ftablekey")});
		}
		return rows;
	}
	
	/**
	 * Builds the fact key in the form dataSetId_versionId.
	 */
	public static String getFactKey(Long dataSetId, Long versionId) {
		
		// Null ids are rejected here rather than producing a key such as "null_5".
		if(dataSetId == null) throw new NullPointerException("getFactKey error. dataSetId is null.");
		if(versionId == null) throw new NullPointerException("getFactKey error. versionId is null.");
		
		// E.g. dataset 101 and version 202 give "101_202".
		return new StringBuilder().append(dataSetId).append('_').append(versionId).toString();
	}

	/**
	 * Splits a fact key into its dataset and version parts; a key without '_' has no dataset part.
	 */
	public static Pair<String, String> mbgFactKey(String factKey) {
		// Null or empty input returns null instead of a pair.
		if(StringUtils.isEmpty(factKey)) {
			return null;
		}
		// A key with no underscore is treated as a version part alone, with a null dataset part.
		if(!factKey.contains("_")) {
			return new Pair<>(null, factKey);
		}else {
			// "101_202" yields ("101", "202"); any parts after a second underscore are dropped.
			String[] split = factKey.split("_");
			return new Pair<>(split[0], split[1]);
		}
	}
	
	/**
	 * Plain concatenation of prefix and id, e.g. 7 gives "t_eb_dim7"; the pk, ux and ix helpers
	 * below use the same pattern.
	 */
	public static String getDimTableName(Long busModelId) {
		return "t_eb_dim" + busModelId;
	}
	
	public static String getDimPkName(Long cubeId) {
		return "pk_eb_dim" + cubeId;
	}
	
	public static String getDimUXName(Long cubeId) {
		return "ux_eb_dim" + cubeId;
	}
	
	public static String getDimIXName(Long cubeId) {
		return "ix_eb_dim" + cubeId;
	}
	
	/**
	 * Builds a create index statement on the dimension table using at most the first 16 fields.
	 */
	public static String getDimIndex(String dimTable, String indexName, List<String> fields){
		StringBuilder sql = new StringBuilder();
		sql.append("create index ").append(indexName).append(" on ").append(dimTable).append(" (");
		// Only the first 16 fields are used, e.g. a list of 20 yields 16 columns; a null or empty
		// list yields an empty "()" column list.
		if(fields != null && !fields.isEmpty()) {
			 int count = fields.size() <= 16 ? fields.size() : 16;
			for (int i = 0; i < count; i++) {
				sql.append(fields.get(i)).append(',');
			}
			// Drops the comma left after the last field.
			sql.setLength(sql.length() - 1);
		}
		sql.append(')');
		return sql.toString();
	}

	/**
	 * A non-null, non-zero view id replaces the cube id, e.g. cube 7 with short number "ac" gives
	 * "t_eb_d7ac", and view 9 gives "t_eb_d9ac"; the map form reads the "shortnumber" entry.
	 */
	public static String getDimFactTable(Long cubeId, Map<String, Object> dimension, Long viewId) {
		String shortNumber = (String) dimension.get("shortnumber");
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("t_eb_d").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("t_eb_d").append(cubeId).append(shortNumber).toString();
		}
	}

	/**
	 * Same naming rule, taking the short number from the Dimension object.
	 */
	public static String getDimFactTable(Long cubeId, Dimension dimension, Long viewId) {
		String shortNumber = dimension.getShortNumber();
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("t_eb_d").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("t_eb_d").append(cubeId).append(shortNumber).toString();
		}
	}
	
	/**
	 * Primary key name with the same view over cube rule and the prefix "pk_eb_d".
	 */
	public static String getDimFactPK(Long cubeId, Map<String, Object> dimension, Long viewId) {
		String shortNumber = (String) dimension.get("shortnumber");
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("pk_eb_d").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("pk_eb_d").append(cubeId).append(shortNumber).toString();
		}
		
	}
	/**
	 * Dimension-object form of the primary key name, same rule.
	 */
	public static String getDimFactPK(Long cubeId, Dimension dimension, Long viewId) {
		String shortNumber = dimension.getShortNumber();
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("pk_eb_d").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("pk_eb_d").append(cubeId).append(shortNumber).toString();
		}
	}
	
	/**
	 * Index name with the same view over cube rule and the prefix "ix_eb_d".
	 */
	public static String getDimFactIX(Long cubeId, Map<String, Object> dimension, Long viewId) {
		String shortNumber = (String) dimension.get("shortnumber");
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("ix_eb_d").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("ix_eb_d").append(cubeId).append(shortNumber).toString();
		}
	}
	/**
	 * Dimension-object form of the index name, same rule.
	 */
	public static String getDimFactIX(Long cubeId, Dimension dimension, Long viewId) {
		String shortNumber = dimension.getShortNumber();
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("ix_eb_d").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("ix_eb_d").append(cubeId).append(shortNumber).toString();
		}
	}
	
	/**
	 * Closure table name, prefix "t_eb_c", same view over cube rule.
	 */
	public static String getDimClosureTable(Long cubeId, Map<String, Object> dimension , Long viewId){
		String shortNumber = (String) dimension.get("shortnumber");
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("t_eb_c").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("t_eb_c").append(cubeId).append(shortNumber).toString();
		}
	}
	
	/**
	 * Unique index name for the closure table, prefix "ux_eb_c".
	 */
	public static String getDimClosureUX(Long cubeId, Map<String, Object> dimension, Long viewId){
		String shortNumber = (String) dimension.get("shortnumber");
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("ux_eb_c").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("ux_eb_c").append(cubeId).append(shortNumber).toString();
		}
	}
	
	/**
	 * Dimension-object form of the closure unique index name.
	 */
	public static String getDimClosureUX(Long cubeId, Dimension dimension, Long viewId){
		String shortNumber = dimension.getShortNumber();
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("ux_eb_c").append(viewId).append(shortNumber).toString();
		} else {
			return new StringBuilder().append("ux_eb_c").append(cubeId).append(shortNumber).toString();
		}
	}
	
	/**
	 * Dimension-object form of the closure table name.
	 */
	public static String getDimClosureTable(Long cubeId, Dimension dimension, Long viewId) {
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("t_eb_c").append(viewId).append(dimension.getShortNumber()).toString();
		} else {
			return new StringBuilder().append("t_eb_c").append(cubeId).append(dimension.getShortNumber()).toString();
		}
	}
	
	/**
	 * Same as above but the cube id arrives as a string and is appended unchanged.
	 */
	public static String getDimClosureTable(String cubeId, Dimension dimension, Long viewId) {
		if(viewId != null && viewId != 0L) {
			return new StringBuilder().append("t_eb_c").append(viewId).append(dimension.getShortNumber()).toString();
		} else {
			return new StringBuilder().append("t_eb_c").append(cubeId).append(dimension.getShortNumber()).toString();
		}
	}
	
	/**
	 * A fact table name is the table key followed by the partition suffix; the key must not be
	 * null.
	 */
	public static String getFactTableName(String tableKey, String indexStr) {
		if (tableKey == null) {
			throw new KDBizException(ResManager.loadKDString("数据事实表名不能为空", "OlapTableUtils_4", "epm-eb-olap", new Object[0]));
		}
		return new StringBuilder().append(tableKey).append(indexStr).toString();
	} 
	
	/**
	 * replaceFirst takes a regex, but this pattern has no special characters, so it acts as a
	 * literal swap of the first occurrence only, e.g. "t_eb_d000000042005" becomes
	 * "pk_eb_d000000042005".
	 */
	public static String getFactPkName(String factTableName) {
		if (factTableName == null) {
			throw new KDBizException(ResManager.loadKDString("数据事实表名不能为空", "OlapTableUtils_4", "epm-eb-olap", new Object[0]));
		}
		return factTableName.replaceFirst("t_eb_d", "pk_eb_d");
	}
	
	/**
	 * Same prefix swap, producing the unique index name used in getOrCreateFactTableKey.
	 */
	public static String getFactUniqueName(String factTableName) {
		if (factTableName == null) {
			throw new KDBizException(ResManager.loadKDString("数据事实表名不能为空", "OlapTableUtils_4", "epm-eb-olap", new Object[0]));
		}
		return factTableName.replaceFirst("t_eb_d", "ux_eb_d");
	}
	
	/**
	 * Same prefix swap, producing the composite index name used by getFactIndex.
	 */
	public static String getFactIndexName(String factTableName) {
		if (factTableName == null) {
			throw new KDBizException(ResManager.loadKDString("数据事实表名不能为空", "OlapTableUtils_4", "epm-eb-olap", new Object[0]));
		}
		return factTableName.replaceFirst("t_eb_d", "ix_eb_d");
	}
	
	/**
	 * Builds the create index statement for a fact table; user defined dimensions and the
	 * internal company dimension are added until the column limit is reached.
	 */
	public static String getFactIndex(String factTableName, List<Map<String, Object>> dimensions, boolean isEb){
		
		// Missing inputs give null instead of a statement.
		if(factTableName == null || dimensions==null) return null;
		
		String indexName = getFactIndexName(factTableName);
		StringBuilder index = new StringBuilder();
		// The leading columns follow the fixed fact columns, with either year and period or the
		// budget period depending on isEb.
		index.append("create index ").append(indexName).append(" on ").append(factTableName)
			 .append(" (forgunitid, faccountid, ")
			 .append(isEb ? "fyearid, fperiodid" : "fbgperiodid")
			 .append(", fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid");
		// The counter starts at 12 and the cap is 16, so at most four dimension columns are added;
		// e.g. with six user defined dimensions only the first four matching ones are indexed, and
		// the loop skips the rest.
		int size = 12, maxSize = 16;
		for (Map<String, Object> dimension : dimensions) {
			if(size >= maxSize) continue;
			// Only user defined and internal company dimensions add columns; the map's
			// "fieldmapped" entry names the column as in the create table statement.
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
				String column = (String) dimension.get("fieldmapped");
				index.append(", ").append('f').append(column.toLowerCase());  
				size++;
			} else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.get("number"))){
				index.append(", ficid");
				size++;
			}
		}
		// fvalue always ends the column list, after any dimension columns.
		index.append(", fvalue)");
		return index.toString();
	}

	/**
	 * Builds the composite index for the other table of a dataset, with the budget period column,
	 * the same four column cap and no fvalue.
	 */
	public static String getOtherFactIndex(String factTableName, List<Dimension> dimensions) {
		if (factTableName == null || dimensions == null) {
			return null;
		}

		// E.g. "t_eb_od55" gives the index name "ix_eb_od55".
		String indexName = factTableName.replaceFirst("t_eb_od", "ix_eb_od");

		StringBuilder index = new StringBuilder();
		index.append("create index ").append(indexName).append(" on ").append(factTableName)
		.append(" (forgunitid, faccountid, fbgperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid");
		int size = 12, maxSize = 16;
		for (Dimension dimension : dimensions) {
			if(size >= maxSize) continue;
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
				String column = dimension.getFieldMapped();
				index.append(", ").append('f').append(column.toLowerCase());  
				size++;
			} else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
				index.append(", ficid");
				size++;
			}
		}
		index.append(')');

		return index.toString();
	}
	
	/**
	 * Resolves the fact tables for the leaf accounts and versions of the given members.
	 * Results are cached in factCacheMap under accountNumber_versionNumber.
	 */
	public static Set<String> getFactDataTable(Long cubeId, Member account, Member version,
		Map<String, String> factKeyMap, Map<String, Set<String>> factCacheMap, Map<String, Set<Long>> factAccIdMap){
		// factAccIdMap is optional; any other missing argument makes the method return null.
		if(cubeId == null || cubeId == 0L 
				|| account == null 
				|| version == null
				|| factKeyMap == null
				|| factCacheMap == null)
			return null;
		
		// The cache key uses member numbers, e.g. account "A100" and version "V1" give "A100_V1".
		String key = account.getNumber() + "_" + version.getNumber();
		Set<String> factTables = factCacheMap.get(key);
		// A cached empty set is returned as null, the same as a freshly computed empty result.
		if(factTables != null){
			return factTables.isEmpty() ? null : factTables;
		}
		
		String tableKey = null, factKey = null, factTable = null;
		Long accountId;

		DecimalFormat partitionFormat = new DecimalFormat(PARTITION_FORMAT);
		boolean firstVersion = true;
		Set<Long> accountIds = null;
		
		int partNo;
	
		List<Member> accounts = new LinkedList<>();
		// A non-leaf member is expanded into its leaves, so the result covers every leaf account
		// and version pair.
		if(account.isLeaf()){
			accounts.add(account);
		} else {
			accounts.addAll(account.getLeaf());
		}
		
		List<Member> versions = new LinkedList<>();
		if(version.isLeaf()){
			versions.add(version);
		} else {
			versions.addAll(version.getLeaf());
		}
		
		factTables = Sets.newHashSetWithExpectedSize(versions.size());
		
		for (Member leafVersion : versions) {
			for (Member leafAccount : accounts) {
				// Each leaf account is looked up through its own dataset, so accounts of different
				// datasets can resolve to different table keys.
				factKey = OlapTableUtils.getFactKey(leafAccount.getDatasetId(), leafVersion.getId());
				tableKey = factKeyMap.get(factKey);
		        
				// Any pair without a registered table stops the whole resolution, and nothing is
				// cached for this key.
				if (tableKey == null)
					throw new KDBizException(ResManager.loadResFormat("科目“%1”和版本“%2”对应的数据事实表不存在。", "OlapTableUtils_5", "epm-eb-olap",
							new Object[]{leafAccount.getNumber(), leafVersion.getNumber()}));
					
				// Several accounts sharing a partition map to the same table, which the set stores
				// once.
				partNo = getAccountPartNo(leafAccount);
				accountId = leafAccount.getId();
				
				factTable = getFactTableName(tableKey, partitionFormat.format(partNo));
				factTables.add(factTable);
				
				// account ids per fact table are only collected for the first version
				if (firstVersion && factAccIdMap != null) {
					// The map belongs to the caller and accumulates across calls; the
					// LinkedHashSet keeps account ids in first-seen order without duplicates.
					accountIds = factAccIdMap.computeIfAbsent(factTable, k -> new LinkedHashSet<>());
					accountIds.add(accountId);
				}
			}
			firstVersion = false;
		}
		
		// The result is cached only after every pair has resolved.
		factCacheMap.put(key, factTables);
		
		return factTables.isEmpty() ? null : factTables;
	}
	
	/**
	 * The partition number is the account member's partition index, which also picks the table
	 * suffix.
	 */
	public static int getAccountPartNo(Member account) {
		return account.getPartIndex();
	}

	/**
	 * E.g. dataset 55 gives "t_eb_od55"; a null or zero id gives null, as with the pk and ux names
	 * below.
	 */
	public static String getOtherTableName(Long datasetId){
		if(datasetId != null && datasetId != 0L){
			return new StringBuilder().append("t_eb_od").append(datasetId).toString();
		} else {
			return null;
		}
	}

	public static String getOtherPKName(Long datasetId){
		if(datasetId != null && datasetId != 0L){
			return new StringBuilder().append("pk_eb_od").append(datasetId).toString();
		} else {
			return null;
		}
	}

	public static String getOtherUXName(Long datasetId){
		if(datasetId != null && datasetId != 0L){
			return new StringBuilder().append("ux_eb_od").append(datasetId).toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Shortcut with no excluded dimension.
	 */
	public static Set<Long> filterMemberId(Long cubeId, Long datasetId, Dimension dimension, 
			Set<Long> memberIds, Set<Long> versionIds) {
		return filterMemberId(cubeId, datasetId, dimension, memberIds, versionIds, null, null);
	}
	
	/**
	 * Shortcut with isOnlyNumber false.
	 */
	public static Set<Long> filterMemberId(Long cubeId, Long datasetId, Dimension dimension, 
			Set<Long> memberIds, Set<Long> versionIds, Dimension ignoreDimension, Set<Long> ignoreDim) {
		return filterMemberId(cubeId, datasetId, dimension, memberIds, versionIds, ignoreDimension, ignoreDim, false);
	}
	
	/**
	 * Keeps only those of the given member ids that have data in the dataset for the given versions.
	 */
	public static Set<Long> filterMemberId(Long cubeId, Long datasetId, Dimension dimension, 
			Set<Long> memberIds, Set<Long> versionIds, Dimension ignoreDimension, Set<Long> ignoreDim, boolean isOnlyNumber) {
		// Null arguments or an empty id set give null instead of an empty set.
		if(cubeId == null || datasetId == null || dimension == null 
				|| memberIds == null || memberIds.isEmpty()) {
			return null;
		}
		// No filter map is passed, so only the version filter and the exclusions limit the query.
		Set<Long> filter = getFilterMemberId(cubeId, datasetId, dimension, versionIds, ignoreDimension, ignoreDim, null, isOnlyNumber);
		if(filter == null) {
			return null;
		}
		// The ids found with data are cut down to those requested, e.g. found {1,2,3} and asked
		// {2,4} gives {2}.
		filter.retainAll(memberIds);
		return filter;
	}

    /**
     * Delegates directly to the OLAP reader query.
     */
    public static Set<Long> getFilterMemberId(Long cubeId, Long datasetId, 
    		Dimension dimension, Set<Long> versionIds, 
    		Dimension ignoreDimension, Set<Long> ignoreDim, 
    		Map<Dimension, Set<Long>> filterMap, 
    		boolean isOnlyNumber) {
    	return getFilterMemberIdByShrek(cubeId, datasetId, dimension, versionIds, ignoreDimension,
				ignoreDim, filterMap, isOnlyNumber);
    }

	/**
	 * Queries the ids of the dimension members that have data in the dataset for the given versions.
	 */
	private static Set<Long> getFilterMemberIdByShrek(Long cubeId, Long datasetId, 
			Dimension dimension, Set<Long> versionIds,
			Dimension ignoreDimension, Set<Long> ignoreDim,
			Map<Dimension, Set<Long>> filterMap,
			boolean isOnlyNumber) {
		
		// Missing cube, dataset or dimension gives null, unlike an empty query result.
		if(cubeId == null || datasetId == null || dimension == null)
			return null;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);

		Dimension versionDim = modelCacheHelper.getDimension(SysDimensionEnum.Version.getNumber());
		// The version members for the given ids supply the member numbers used as the version
		// filter.
		List<Member> members = versionDim.getMember(0L, versionIds);

		Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));

		SelectCommandInfo command = new SelectCommandInfo();
		// The excluded dimension is read as a second column so rows whose member is excluded can
		// be dropped.
		command.addDims(ignoreDimension == null ? new String[] {dimension.getNumber()} : new String[] {dimension.getNumber(), ignoreDimension.getNumber()});
		// Asks for the money measure alongside the requested dimensions.
		command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		command.addFilter(SysDimensionEnum.Version.getNumber(),
				members.stream().map(BaseCache::getNumber).toArray(String[]::new));
		if (filterMap != null) {
			// Each filter map entry limits the query to the numbers of its member ids.
			filterMap.forEach((dim, ids) -> command.addFilter(dim.getNumber(), dim.getMemberByIds(ids).stream().map(BaseCache::getNumber).toArray(String[]::new)));
		}
		// 排除的成员：按其维度分行读取后剔除
		Set<String> ignores = ignoreDimension == null || ignoreDim == null ? Collections.emptySet()
				: ignoreDimension.getMemberByIds(ignoreDim).stream().map(BaseCache::getNumber).collect(Collectors.toSet());

		ShrekOlapReader reader = null;
		// Member numbers are gathered in a linked set, so each appears once.
		Set<String> filter = Sets.newLinkedHashSet();
		Object[] obj = null;
		try {
			// The reader is opened inside the try so it can still be closed if reading fails.
			reader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(modelCacheHelper.getModelobj(), dataset, command, null);

			while(reader.hasNext()) {
				obj = reader.next();
				// Rows are read with index 1 as the target member number and index 2 as the
				// excluded dimension's member; a null at index 0 or 1 skips the row.
				if (obj.length >= 1 && obj[0] != null && obj[1] != null && (ignoreDimension == null || !ignores.contains(obj[2]))) {
					filter.add((String) obj[1]);
				}
			}
		} finally {
			// Closing in finally releases the reader whether the loop ends normally or throws.
			if(reader != null) {
				reader.close();
			}
		}

		// No matching rows give an empty set rather than null, which callers can tell apart from
		// bad input.
		if(filter.isEmpty()) {
			return Collections.emptySet();
		}
		// Maps the collected numbers back to member ids of the target dimension.
		return dimension.getMember(filter).stream().map(BaseCache::getId).collect(Collectors.toSet());
	}
    
    /**
     * Builds a "not in" condition excluding the given member ids of the ignored dimension.
     */
    private static String getIgnoreWhere(Dimension ignoreDimension, Set<Long> ignoreDim) {
    	// Without ids the condition is an empty string, so it can be appended as is.
    	String where = "";
    	if(ignoreDim != null && ignoreDim.size() > 0) {
    		String ignoreField = null;
    		// User defined dimensions use f plus the mapped field; other dimensions use the column
    		// from the OlapConstant field map.
    		if (BgDimensionServiceHelper.hasUserDefinedDimension(ignoreDimension)) {
    			ignoreField = 'f' + ignoreDimension.getFieldMapped();
    		} else
    			ignoreField = OlapConstant.getFieldMap().get(ignoreDimension.getNumber());
    		// E.g. ids 3 and 5 give " fx not in (3,5)" for a column fx, with a leading space for
    		// appending.
    		String param = org.apache.commons.lang.StringUtils.join(ignoreDim, ',');
    		where =   StringUtils.join(new String[]{" ",ignoreField," not in (", param,")"});
    	}
    	
    	return where;
    }


    /**
     * Builds "in" conditions joined with "and" for every dimension of the filter map that has ids.
     */
    private static String getFilterWhere(Map<Dimension, Set<Long>> filterMap) {
    	// Without usable entries the result is an empty string.
    	String where = "";
    	List<String> dimFilters = new ArrayList<>(16);
    	
        if(filterMap != null && filterMap.size() > 0) {
        	String dimWhere = "";
        	
        	for (Map.Entry<Dimension, Set<Long>> dimEntry : filterMap.entrySet()) {
        		String ignoreField = null;
        		Dimension curDim = dimEntry.getKey();
        		// Entries with a null or empty id set add no condition.
        		if(dimEntry.getValue() == null || dimEntry.getValue().size() == 0) {
        			continue;
        		}
        			
        		// Column choice follows the same rule as getIgnoreWhere.
        		if(BgDimensionServiceHelper.hasUserDefinedDimension(curDim)){
         			 ignoreField = "f"+curDim.getFieldMapped();
        		}else
        			ignoreField = OlapConstant.getFieldMap().get(curDim.getNumber());
        		
        		// The ids are collected into a set, so their order inside the in list is not
        		// fixed.
        		Set<String> idStrs = dimEntry.getValue().stream().map(id -> String.valueOf(id)).collect(Collectors.toSet());
        		String ids = String.join(",", idStrs);
        		
    			dimWhere =   StringUtils.join(new String[]{" ",ignoreField," in (", ids,")"});
    			dimFilters.add(dimWhere);
    		}
        }
        

    	// Conditions are joined with " and ", e.g. " fa in (1,2) and  fb in (3)".
    	if(dimFilters.size() > 0) {
    		where = String.join(" and ", dimFilters);
    	}

    	return where;
    }

}
