/*
 * Collects cells for a cube save and writes them in parallel. The constructor resolves the
 * dimensions, the Account and Version positions and the fact table keys. addCell checks each
 * cell's numeric range and members and records member ids per dimension. It routes cells of
 * numeric metrics to the single fact table chosen from their account and version, and puts other
 * cells in a text list unless text is ignored. update turns each fact table's list into a
 * CubeDataFacade and the text list into a CubeOtherDataFacade. It runs them on the OLAP save pool,
 * waits for them through a shared latch and merges their results.
 */
package kd.epm.eb.olap.impl.data.kd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.OlapThreadPools;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

public class CubeData {
	
	private static final Log log = LogFactory.getLog(CubeData.class);
	
	/**
	 * 数据  按照表名分类
	 */
	private Map<String, List<IKDCell>> partCells = new ConcurrentHashMap<>();
	
	/**
	 * The lists are synchronized so that cells can be appended from several threads.
	 */
	protected Map<String, List<IKDCell>> getPartCells() {
		return partCells;
	}
	
	/**
	 * 数据表对应的数据集ID
	 */
	private Map<String, Long> tableSetMap = new ConcurrentHashMap<>();
	
	protected Map<String, Long> getTableSetMap() {
		return tableSetMap;
	}

	/**
	 * 文本数据
	 */
	private List<IKDCell> otherCells = new LinkedList<>();
	
	protected List<IKDCell> getOtherCells() {
		return otherCells;
	}

	/**
	 * 模型ID
	 */
	private Long cubeId = null;

	/**
	 * 数据体系
	 */
	private IKDCube cube = null;
	
	/**
	 * 数据
	 */
	private IOlapData olapData = null;
	
	/**
	 * 获取每个维度下的所有成员ID
	 */
	private Map<String, Set<Long>> memberIdsMap = new ConcurrentHashMap<>();
	
	/**
	 * Returns a read-only view, so the save tasks see later additions but cannot change the map.
	 */
	protected Map<String, Set<Long>> getMemberIdsMap() {
		return Collections.unmodifiableMap(memberIdsMap);
	}
	
	/**
	 * 是否是追加数据
	 */
	private boolean addTo = false;
	public void setAddTo(boolean addTo) {
		this.addTo = addTo;
	}
	public boolean isAddTo() {
		return addTo;
	}

	/**
	 * 是否忽略事务
	 */
	private boolean ignTransaction = false;
	public void setIgnTransaction(boolean ignTransaction) {
		this.ignTransaction = ignTransaction;
	}
	public boolean isIgnTransaction() {
		return ignTransaction;
	}
	
	/**
	 * 是否忽略文本数据，此数据不处理
	 */
	private boolean ignText = false;
	public void setIgnText(boolean ignText) {
		this.ignText = ignText;
	}
	public boolean isIgnText() {
		return ignText;
	}

	private int accIndex = 0;
	private int verIndex = 0;
	
	private Dimension accountDim = null;
	private Dimension versionDim = null;
	
	private LogStats stats = null;
	protected LogStats getStats() {
		if (stats == null)
			stats = new LogStats("budget-data-log : ");
		return stats;
	}

	public CubeData(IKDCube cube, IOlapData olapData) {
		this.cube = cube;
		this.olapData = olapData;
		this.init();
	}
	
	private final void init() {
		
		getStats().addInfo("begin process save cubeData.");
		
		cubeId = cube.getId();
		
		List<Dimension> dimensions = olapData.getUseDimensions();
		// When the olap data names no dimensions, the dataset's list is used, or the business
		// model's list if there is no dataset.
		if (dimensions == null) {
			if (olapData.getDatasetId() != null) {
				dimensions = cube.getModelCache().getDimensionList(olapData.getDatasetId());
			} else {
				dimensions = cube.getModelCache().getDimensionListByBusModel(olapData.getBusModelId());
			}
		}
		Map<String, Dimension> dimensionMap = olapData.getDimensionMap();
		if (dimensionMap == null) {
			// toMap throws on duplicate dimension numbers. The map built here is stored back into
			// the olap data so that later calls reuse it.
			dimensionMap = dimensions.stream()
					.collect(Collectors.toMap(BaseCache::getNumber, dim -> dim));
			olapData.setDimensionMap(dimensionMap);
		}
		Dimension dimension = null;
		Map<String, Integer> dimIndexMap = new HashMap<>(dimensions.size());
		int dimCount = dimensions.size();
		for (int i = 0; i < dimCount; i++) {
			dimension = dimensions.get(i);
			if (dimension == null) {
				throw new KDBizException(ResManager.loadKDString("数据保存失败，维度参数不能为空。",
				        "CubeData_6", "epm-eb-olap", new Object[0]));
			}
			dimIndexMap.put(dimension.getNumber(), i);
		}

		// Account and Version must both be among the dimensions. Otherwise get returns null, and
		// unboxing it into the int field throws.
		this.accIndex = dimIndexMap.get(SysDimensionEnum.Account.getNumber());
		this.verIndex = dimIndexMap.get(SysDimensionEnum.Version.getNumber());
		
		this.accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
		this.versionDim = dimensionMap.get(SysDimensionEnum.Version.getNumber());
		
		// factKeyMap is filled from the cube's fact table keys before any cell arrives, and
		// getPartTable passes it to OlapTableUtils.
		this.factKeyMap.putAll(OlapTableUtils.queryFactTableKey(cubeId));
	}
	
	/**
	 * <p>增加数据处理</p>
	 * 
	 * <p>会检查每个维成员的合法性，并按数据事实表分类</p>
	 */
	public void addCell(IKDCell cell) {
		if(cell == null || cell.getMeta()==null) {
			return;
		}

		// A decimal outside the BgConstant bounds aborts the whole batch, with a message listing
		// the cell's member numbers.
		if (cell.getValue().isDecimal()) {
			BigDecimal value = cell.getValue().getDecimal();
			if (value.compareTo(BgConstant.MAX_VALUE) > 0 || value.compareTo(BgConstant.MIN_VALUE) < 0) {
				String dataStr = Arrays.toString(cell.getMeta().getNumber());
				String valueStr = value.stripTrailingZeros().toPlainString();
				throw new KDBizException(ResManager.loadResFormat("最大允许输入18位数值，“%1”存在数值“%2”超出范围，请重新输入。",
						 "CubeData_10",
						"epm-eb-olap", new Object[]{dataStr, valueStr}));
			}
		}

		String memberNum = null;
		Dimension dimension = null;
		View view = null;
		Member member = null;
		Set<Long> memberIds = null;
		// If no dimension is Metric, the cell stays numeric.
		Boolean hasNumeric = Boolean.TRUE; // 默认是数值指标，分表
		Long viewId = null;
		
		int dimCount = cell.getMeta().getNumber().length;
		for (int i = 0; i < dimCount; i++) {
			// Position i of the cell's member numbers is read against position i of the olap
			// data's used dimensions.
			dimension = olapData.getUseDimensions().get(i);
			
			viewId = (olapData.getViews() != null) ? olapData.getViews().get(dimension.getNumber()) : null;
			view = dimension.getView(viewId);
			
			memberNum = cell.getMeta().getNumber()[i];
			
			// The member is looked up first in the view chosen for this dimension, then in the
			// whole dimension; an unknown number throws.
			member = (view != null) ? view.getMember(memberNum) : dimension.getMember(memberNum);
			if (member == null) {
				// 视图中没有找到时，再用非视图范围内的成员获取
				if (view != null) {
					member = dimension.getMember(memberNum);
				}
				if (member == null) {
					throw new KDBizException(ResManager.loadResFormat("维度“%1”下指定编码“%2”的维度成员不存在。",
					        "CubeData_9", "epm-eb-olap", new Object[]{dimension.getName(), memberNum}));
				}
			}
			
			if(SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
				// The numeric or text decision is cached per metric number. Currency, non-monetary
				// and rate datatypes count as numeric, and any other datatype as text.
				hasNumeric = getMetricNumericMap().get(member.getNumber());
				if(hasNumeric == null) {
					if(MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype())	//	货币
							|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype()) //  	非货币
							|| MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype())		//	比率
							) {
						hasNumeric = true;
					} else {
						hasNumeric = false;
					}

					getMetricNumericMap().put(member.getNumber(), hasNumeric);
				}
			}
			
			// Member ids of every used dimension are recorded even for text cells, giving the
			// tasks every member id touched by this save.
			memberIds = this.memberIdsMap.computeIfAbsent(dimension.getNumber(), key -> {
				return Sets.newLinkedHashSetWithExpectedSize(100);
			});
			memberIds.add(member.getId());
		}
		
		// A numeric cell must resolve to exactly one fact table, and zero or several tables throw.
		// Text cells are dropped when ignText is set.
		if (hasNumeric) {	//	数值
			Set<String> factTables = this.getPartTable(cell);
			if((factTables==null) || (factTables.isEmpty())) {
				throw new KDBizException(ResManager.loadKDString("数据保存失败，数据事实表不能为空。",
				        "CubeData_0", "epm-eb-olap", new Object[0]));
			}
			
			if(factTables.size()>1) {
				throw new KDBizException(ResManager.loadKDString("数据保存失败，一条数据不能存在多个数据事实表。",
				        "CubeData_5", "epm-eb-olap", new Object[0]));
			}
			
			String factTable = factTables.iterator().next();
			List<IKDCell> cells = getPartCells().computeIfAbsent(factTable, key -> {
				return Collections.synchronizedList(new LinkedList<>());
			});
			cells.add(cell);
		} else if(!this.isIgnText()) {  //  文本
			this.getOtherCells().add(cell);
		}

	}
	
	private Map<String, Boolean> metricNumericMap = new HashMap<String, Boolean>(16);
	protected Map<String, Boolean> getMetricNumericMap() {
		return metricNumericMap;
	}

	/**
	 * 数据ID与表名关系，本次保存期间记忆
	 */
	private Map<String, String> factKeyMap = new ConcurrentHashMap<>();
	
	/**
	 * 数据ID与分表关系，本次保存期间记忆
	 */
	private Map<String, Set<String>> factCacheMap = new ConcurrentHashMap<>();
	
	/**
	 * Resolves the fact tables from the cell's account and version members through both caches. It
	 * records each table's dataset id from the account so that updateData can give it to the task.
	 */
	private Set<String> getPartTable(IKDCell cell) {
		if(cell == null) {
			return null;
		}

		String accountNumber = cell.getMeta().getNumber()[this.accIndex];
		Member account = accountDim.getMember(accountNumber);

		String versionNumber = cell.getMeta().getNumber()[this.verIndex];
		Member version = versionDim.getMember(versionNumber);

		Set<String> factTables = OlapTableUtils.getFactDataTable(
				cubeId, account, version,
				factKeyMap,
				factCacheMap, 
				null);
		if (factTables != null) {
			for (String factTable : factTables) {
				// If accounts with different dataset ids resolve to the same table, the last one
				// stored wins.
				getTableSetMap().put(factTable, account.getDatasetId());
			}
		}
		return factTables;
	}
	
	/**
	 * 保存数据，并记录统计日志
	 */
	public CubeDataResult update() {
		// The finally block logs the timing stats even when saving throws.
		getStats().add("begin save cubeData.");
		try {
			updateData();
		} finally {
			getStats().addInfo("end save cubeData.");
			log.info(getStats().toString());
		}
		
		return getResult();
	}
	
	/**
	 * 总数据结果
	 */
	private CubeDataResult result = new CubeDataResult();
	public CubeDataResult getResult() {
		return result;
	}

	protected void updateData() {
		// With nothing to save, the returned result stays empty.
		if (getPartCells().isEmpty() && getOtherCells().isEmpty()) {
			getStats().addInfo("partCells is null");
			return;
		}
		getStats().addInfo("partCells size =" + getPartCells().size());
		
		Map.Entry<String, List<IKDCell>> entry = null;
		String factTable = null;
		Long datasetId = null;
		List<IKDCell> cells = null;
		CubeDataFacade task = null;
		CubeOtherDataFacade otherTask = null;

		// All tasks share one thread-pool context, while submission uses the caller's current
		// context.
		RequestContext context = RequestContextCreator.createForThreadPool();
		List<AbstractDataFacade> tasks = new ArrayList<>(getPartCells().size() + 1);
		List<Future<CubeDataResult>> futures = new ArrayList<>(getPartCells().size() + 1);
		
		// Queried once and shared by every fact table task.
		Map<String, Long> noneMemberMap = MemberServiceHelper.queryNoneMemberIds(cube.getId());

		// 数据事实表
		for (Iterator<Map.Entry<String, List<IKDCell>>> iterator = getPartCells().entrySet().iterator(); iterator.hasNext();) {

			entry = iterator.next();
			factTable = entry.getKey();
			datasetId = getTableSetMap().get(factTable);
			cells = entry.getValue();

			task = new CubeDataFacade(cube, olapData, factTable, cells, context, getStats());
			task.setDatasetId(datasetId);
			task.setNoneMemberMap(noneMemberMap);
			task.setMemberIdsMap(this.getMemberIdsMap());
			task.setAddTo(this.isAddTo());
			task.setIgnTransaction(this.isIgnTransaction());

			tasks.add(task);
		}

		// 孤指标表  文本
		if (!getOtherCells().isEmpty()) {
			// The text task gets no fact table name, and no dataset id, addTo or transaction flag.
			otherTask = new CubeOtherDataFacade(cube, olapData, null, getOtherCells(), context, getStats());
			otherTask.setMemberIdsMap(this.getMemberIdsMap());
			tasks.add(otherTask);
		}
		
		Future<CubeDataResult> submitted;
		RequestContext currentContext = RequestContext.getOrCreate();
		
		// The latch is sized to the task count and handed to each task before it is submitted.
		// await blocks until the latch reaches zero, so every task has to count it down or the
		// save never returns.
		CountDownLatch cdl = new CountDownLatch(tasks.size());
		for (AbstractDataFacade cdf : tasks) {
			cdf.setCount(cdl);
			submitted = OlapThreadPools.getOlapSavePool().submit(cdf, currentContext);
			// Only non-null futures are kept, so a task without a future adds no result.
			if (submitted != null) {
				futures.add(submitted);
			}
		}
		
		// 等待任务完成
		try {
			// An interrupt is logged and rethrown as a business exception.
			cdl.await();
		} catch (InterruptedException ex) {
			log.error("budget-data-log : ", ex);
			throw new KDBizException(ex.getMessage());
		}
		
		for (Future<CubeDataResult> future : futures) {
			try {
				// Results are merged in task order. The first failed future stops the merge, and
				// its message is rethrown.
				this.getResult().merge(future.get());
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			}
		}
	}
}
