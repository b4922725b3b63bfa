/*
 * Routes OLAP save, query, execute and existence checks to a server session that KDServerManager
 * looks up by the request's server name and cube id. Calls that pass cube, model and dataset ids
 * with a SaveCommandInfo or SelectCommandInfo are first turned into an IKDOlapRequest by
 * KDOlapRequestUtils, then take the same session path. Queries are checked, logged and split into
 * per-view-group requests before the session runs them. existData runs only when Shrek is started
 * and reads data one dataset at a time through a ShrekOlapReader, without using a session.
 */
package kd.epm.eb.olap;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.dataSource.KDServerManager;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public class OlapServiceCaller extends AbstractOlapServiceCaller {
	private static final Log log = LogFactory.getLog(OlapServiceCaller.class);

	@Override
	public CubeDataResult save(@NotNull IKDOlapRequest request) {
		// Stays null when the request carries no cells, so callers get null rather than an empty
		// result.
		CubeDataResult result = null;
		verifySave(request);
		if(request.getOlapData().getCells() != null && !request.getOlapData().getCells().isEmpty()){
			IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
			// Saves use the two-argument getSession with false, while the query paths below use
			// the one-argument form.
			result = server.getSession(request.getCubeId(), false).execute(request);
		}
		return result;
	}

	@Override
	public CubeDataResult save(Long cubeId, SaveCommandInfo saveInfo, CellSet cellSets, Long modifierId, Long busModelId, Long datasetId) {
		//校验
		if (cubeId == null || cubeId == 0L) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空。", "OlapServiceCaller_0", "epm-eb-olap", new Object[0]));
		} else if (busModelId == null || busModelId == 0L) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，业务模型id不能为空或0。", "OlapServiceCaller_1", "epm-eb-olap", new Object[0]));
		} else if (saveInfo == null || cellSets == null) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，请求不能为空。", "OlapServiceCaller_2", "epm-eb-olap", new Object[0]));
		} else if (modifierId == null || modifierId == 0L) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，用户不能为空或0。", "OlapServiceCaller_3", "epm-eb-olap", new Object[0]));
		}

		// One BgData is built for each (MembersKey, value) pair under each measure, and only leaf
		// cells end up in this list.
		MembersKey key = null;
		List<IKDCell> cells = new LinkedList<>();
		BgData bgData;
		IKDCell cell;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
		if (cellSets.getCount() > 0) {
			for (int j = 0, jn = saveInfo.getMeasures().size(); j < jn; ++j) {
				// Each entry is expected to be a kotlin Pair whose first element is the MembersKey
				// and whose second is the raw value; null entries are skipped.
				Iterator cellIter = cellSets.getMetricEntries(saveInfo.getMeasures().get(j));
				while (cellIter.hasNext()) {
					Pair pair = (Pair) cellIter.next();
					if (pair == null) {
						continue;
					}
					bgData = new BgData(cubeId);
					key = (MembersKey) pair.getFirst();
					//具体维度
					for (int x = 0, xn = saveInfo.getDimensions().size(); x < xn; ++x) {
						// Position x in the key matches position x in saveInfo.getDimensions(), so
						// the key's order must follow that dimension list.
						bgData.setMember(saveInfo.getDimensions().get(x), key.getKey(x));
					}
					//固定维度
					for (int x = 0, xn = saveInfo.getFixedDimensions().size(); x < xn; ++x) {
						// Fixed dimensions give every cell the same member, set after the per-cell
						// dimensions.
						FixedDimension fix = saveInfo.getFixedDimensions().get(x);
						bgData.setMember(fix.getName(), fix.getValue());
					}
					//值
					bgData.setValue(ConvertUtils.toDecimal(pair.getSecond()));
					// KDCell.of may return null, and such entries are dropped without error.
					cell = KDCell.of(bgData, bgData.getValue(), modelCacheHelper.getDimensionList(datasetId));
					if (cell == null) {
						continue;
					}
					// 判断是否为叶子节点
					if (cell.isDetail(modelCacheHelper, modelCacheHelper.getDimensionNums(datasetId), null)) {
						cells.add(cell);
					}
				}
			}
		}
		CubeDataResult result = null;
		if (!cells.isEmpty()) {
			// If the request cannot be built, the method returns null just as it does when no cell
			// qualified.
			IKDOlapRequest request = KDOlapRequestUtils.of(modifierId, cubeId, busModelId, datasetId, cells);
			if (request != null) {
				// 传入server,包括olapserver + cubeid
				IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
				result = server.getSession(request.getCubeId(), false).execute(request);
			}
		}
		return result;
	}

	@Override
	public CubeDataResult saveByAdd(@NotNull IKDOlapRequest request) {
		verifySave(request);
		// Marks the save as additive through DATA_SAVE_TYPE=ADDTO; save(request) then validates
		// the request a second time.
		request.getProperties().setPropertyValue("DATA_SAVE_TYPE", KDValue.valueOf("ADDTO"));
		return save(request);
	}

	@Override
	public List<IKDCell> queryByRead(@NotNull IKDOlapRequest request) {
		// Sets IGNORE_SAVE to the true string on the caller's request, which stays changed after
		// the call.
		request.getProperties().setPropertyValue("IGNORE_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
		return query(request);
	}

	@Override
	public List<IKDCell> query(@NotNull IKDOlapRequest request) {
		verifyQuery(request);
		verifyDimension(request,false);
		// An empty query list returns a new empty list without contacting any server.
		if(request.getOlapQuery().getQueries().isEmpty()) return new ArrayList<>();
		if(request.getOlapQuery() != null && !request.getOlapQuery().getQueries().isEmpty()){
			for(int i=0,in=request.getOlapQuery().getQueries().size();i<in;i++){
				// Logs each query's dimension selection and then the whole view map as JSON.
				log.info("request-query" + i + JSONObject.toJSONString(request.getOlapQuery().getQueries().get(i).getDimension()));
			}
			log.info("request-view" + JSONObject.toJSONString(request.getOlapQuery().getViews()));
		}
		List<IKDCell> cells = new ArrayList<>();
		// A null view from the session yields an empty list.
		IKDQueryView view = queryView(request);
		if(view != null) {
			cells = view.getCells();
		}
		return cells;
	}

	private IKDQueryView queryView(@NotNull IKDOlapRequest request) {
		verifyQuery(request);
		if(request.getOlapQuery().getQueries().isEmpty()) return null;
		IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
		// The session gets the array from splitByView, so one call may carry several requests that
		// each have their own views.
		return server.getSession(request.getCubeId()).query(splitByView(request));
	}

	//根据视角逐个请求查询
	private IKDOlapRequest[] splitByView(@NotNull IKDOlapRequest request) {
		// Returns null only when the request has no queries; otherwise it returns an array of at
		// least one request.
		if(request != null && request.getOlapQuery() != null && !request.getOlapQuery().getQueries().isEmpty()){
			boolean hasMultiView = false;
			String viewKey = null;
			Long viewId = null;
			Map<String,Map<String,Long>> viewsByGroup = Maps.newLinkedHashMap();
			for(Map.Entry<String,Long> entry : request.getOlapQuery().getViews().entrySet()){
				viewKey = entry.getKey();viewId = entry.getValue();
				if(viewId==null || viewId == 0L) continue;
				// Only keys such as "Entity_R1" with '_' after the first character form groups:
				// part 0 is the view key, part 1 the group. Zero or null ids are ignored.
				if(viewKey == null || viewKey.indexOf('_') <= 0) continue;
				hasMultiView = true;
				String tmpStr[] = viewKey.split("_");
				if(tmpStr != null && tmpStr.length > 1 ){
					// Example: views {"Entity_R1":5, "Entity_C2":7, "Version":9} give
					// R1:{Entity:5} and C2:{Entity:7}; the loop below then adds Version:9 to both.
					viewsByGroup.computeIfAbsent(tmpStr[1],f->  Maps.newHashMapWithExpectedSize(request.getOlapQuery().getUseDimension().length))
							.put(tmpStr[0],viewId);
				}
			}
			//存在多视角
			if(hasMultiView){
				//补齐无分组的视角
				for(Map.Entry<String,Long> entry : request.getOlapQuery().getViews().entrySet()){
					viewKey = entry.getKey();viewId = entry.getValue();
					if(viewId==null || viewId == 0L) continue;
					// Keys with no underscore act as shared views and are copied into every group
					// that lacks that key.
					if(viewKey == null || viewKey.indexOf('_') != -1) continue;
					for(Map<String,Long> _areaMap : viewsByGroup.values()){
						if(!_areaMap.containsKey(viewKey)){
							_areaMap.put(viewKey,viewId);
						}
					}
				}
			}
			//拆分request
			if(hasMultiView){
				String rc[] = null;
				Map<String,Long> rcKeyMaps;
				IKDOlapRequest _request = null;
				List<IKDOlapRequest> requests = new ArrayList<>(viewsByGroup.size()+1);
				// Queries moved into split requests are collected here and removed from the
				// original request afterwards.
				List<IKDQuery> removes = new ArrayList<>(request.getOlapQuery().getQueries().size());
				for(IKDQuery query : request.getOlapQuery().getQueries()){
					// Queries with a null id stay in the original request.
					if(query.getId() == null) continue;
					rcKeyMaps = Maps.newHashMapWithExpectedSize(32);
					rc = query.getId().split("_");
					// For query id "R1_C2" the maps of R1 and then C2 are merged, so C2's values
					// win: from the example above, {Entity:7, Version:9}.
					if(viewsByGroup.get(rc[0]) != null) rcKeyMaps.putAll(viewsByGroup.get(rc[0]));
					if(rc.length > 1 ) {
						if(viewsByGroup.get(rc[1]) != null) rcKeyMaps.putAll(viewsByGroup.get(rc[1]));
					}
					if(rcKeyMaps != null && !rcKeyMaps.isEmpty()){
						_request = null;
						//查找视角相同的已拆分请求
						for(IKDOlapRequest splitRequest : requests){
							for(IKDQuery splitQuery : splitRequest.getOlapQuery().getQueries()){
								Map<String,Long> tmpKeyMaps = viewsByGroup.get(splitQuery.getId());
								if(tmpKeyMaps == null || !tmpKeyMaps.equals(rcKeyMaps)) continue;
								_request = splitRequest;
								break;
							}
							if(_request != null) break;
						}
						if(_request == null){
							// A new split request copies the original, keeps only this query, adds
							// the merged views and is marked IGNORE_SAVE.
							_request = request.copy();
							_request.getOlapQuery().clearQuery();
							_request.getOlapQuery().addQuery(query);
							_request.getOlapQuery().addViews(rcKeyMaps);
							_request.getProperties().setPropertyValue("IGNORE_SAVE",KDValue.valueOf(BgConstant.TRUE_STR));
							viewsByGroup.put(query.getId(),rcKeyMaps);
							requests.add(_request);
						}else{
							_request.getOlapQuery().addQuery(query);
						}
						removes.add(query);
					}
				}
				// The caller's request is changed: it keeps only the queries that matched no view
				// group, and it goes last in the array if any remain.
				request.getOlapQuery().removeQuery(removes);
				if(!request.getOlapQuery().getQueries().isEmpty()) requests.add(request);
				return requests.toArray(new IKDOlapRequest[requests.size()]);
			}
			// With no grouped view keys, the original request is sent unsplit.
			return new IKDOlapRequest[]{request};
		}
		return null;
	}

	@Override
	public Map<String, Object> query(Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo) {
		if (cubeId == null || cubeId == 0L) {
			throw new KDBizException(ResManager.loadKDString("数据查询错误，体系id不能为空。", "OlapServiceCaller_4", "epm-eb-olap", new Object[0]));
		} else if (busModelId == null || busModelId == 0L) {
			throw new KDBizException(ResManager.loadKDString("数据查询错误，业务模型id不能为空或者0。", "OlapServiceCaller_5", "epm-eb-olap", new Object[0]));
		} else if (datasetId == null || datasetId == 0L) {
			throw new KDBizException(ResManager.loadKDString("数据查询错误，数据集id不能为空或者0。", "OlapServiceCaller_6", "epm-eb-olap", new Object[0]));
		} else if (queryInfo == null) {
			throw new KDBizException(ResManager.loadKDString("数据查询错误，请求不能为空。", "OlapServiceCaller_7", "epm-eb-olap", new Object[0]));
		}
		Map<String, Object> cellMap = null;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
		// KDOlapRequestUtils may return null, in which case an empty map is returned.
		IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, cubeId, busModelId, datasetId, queryInfo, null);
		if (request != null) {
			//执行查询
			List<IKDCell> cells = query(request);
			if (cells != null && !cells.isEmpty()) {
				StringBuilder str = new StringBuilder();
				// Each key joins the cell's member numbers in queryInfo dimension order with no
				// separator, and the value is the cell's decimal value. Example: dims [Entity,
				// Account] with numbers "E01" and "A100" give key "E01A100".
				cellMap = new HashMap<>(cells.size());
				List<String> dims = new ArrayList<>(queryInfo.getDimensions().size());
				for (int i = 0, in = queryInfo.getDimensions().size(); i < in; ++i) {
					dims.add(queryInfo.getDimensions().get(i));
				}
				// Maps a dimension number to its index in each cell's member-number array.
				Map<String, Integer> dimIndexMap = modelCacheHelper.getDimIndexMap(false);
				for (IKDCell cell : cells) {
					// The builder is reused for every cell, so it must be cleared first.
					str.setLength(0);
					for (int i = 0, in = dims.size(); i < in; ++i) {
						str.append(cell.getMeta().getNumber()[dimIndexMap.get(dims.get(i))]);
					}
					cellMap.put(str.toString(), cell.getValue().getDecimal());
				}
			}
		}
		// Callers always get a map, never null.
		return (cellMap == null) ? new HashMap<>() : cellMap;
	}

	@Override
	public List<IKDCell> get(@NotNull IKDOlapRequest request) {
		verifyQuery(request);
		if(request.getOlapQuery().getQueries().isEmpty()) return new ArrayList<>();
		List<IKDCell> cells = new ArrayList<>();
		IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
		// Uses session.get directly, with no dimension check, logging or view splitting, unlike
		// query.
		IKDQueryView view = server.getSession(request.getCubeId()).get(request);
		if(view != null) {
			cells = view.getCells();
		}
		return cells;
	}

	@Override
	public void execute(@NotNull IKDOlapRequest request){
		//校验
		if (request == null) {
			throw new KDBizException(ResManager.loadKDString("数据执行错误，请求不能为空。", "OlapServiceCaller_8", "epm-eb-olap", new Object[0]));
		} else if (request.getCubeId() == null || request.getCubeId() == 0L) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空或0。", "OlapServiceCaller_9", "epm-eb-olap", new Object[0]));
		} else if (request.getOlapData() == null || !request.getOlapData().check()) {
			throw new KDBizException(ResManager.loadKDString("数据执行错误，用户id不能为空。", "OlapServiceCaller_10", "epm-eb-olap", new Object[0]));
		}
		// OlapServer
		IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
		server.getSession(request.getCubeId()).execute(request);
	}

	@Override
	public Map<String, List<List<FloatValue>>> floatData(@NotNull IKDOlapRequest request) {
		return new HashMap<>();
	}

	@Override
	public boolean existData(Long cubeId, String dimensionNumber, Set<Long> memberIds) {
		// Null or empty inputs throw; a cube with Shrek not started falls through to false without
		// any query.
		if (cubeId == null || dimensionNumber == null || memberIds == null || memberIds.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("参数不能为空", "OlapServiceCaller_12", "epm-eb-olap", new Object[0]));
		}
		LogStats stats = new LogStats("budget-data-log : ");
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
		Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
		if (ShrekOlapServiceHelper.isStartShrek()) {
			// 提前查询成员ID对应的number
			List<Member> members = dimension.getMemberByIds(memberIds);
			Set<String> numbers = Sets.newHashSetWithExpectedSize(members.size());
			for (Member member : members) {
				numbers.add(member.getNumber());
			}
			Map<Long, Set<String>> datasetMap = null;
			// For the Account dimension, numbers are grouped by each member's dataset id, so each
			// dataset is filtered only by its own accounts and datasets with none are skipped.
			if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
				datasetMap = Maps.newHashMapWithExpectedSize(memberIds.size());
				for (Member member : members) {
					Set<String> accounts = datasetMap.computeIfAbsent(member.getDatasetId(), f -> Sets.newLinkedHashSet());
					accounts.add(member.getNumber());
				}
			}
			List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(cubeId);
			for (Dataset dataset : datasets) {
				// 数据集未包含参与查询的科目时 跳过该数据集
				if (datasetMap != null && !datasetMap.containsKey(dataset.getId())) {
					continue;
				}
				SelectCommandInfo command = new SelectCommandInfo();
				// Each per-dataset query reads the money field for the given dimension, filtered
				// to the chosen members.
				command.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
				command.addDims(dimensionNumber);
				if (datasetMap != null) {
					command.addFilter(dimensionNumber, datasetMap.get(dataset.getId()).toArray(new String[] {}));
				} else {
					command.addFilter(dimensionNumber, numbers.toArray(new String[] {}));
				}
				// 执行查询
				try ( ShrekOlapReader reader = ShrekOlapServiceHelper
								.queryReader(modelCacheHelper.getModelobj(), dataset, command, stats)) {
					while (reader.hasNext()) {
						Object[] objects = reader.next();
						// 发现数据直接结束本次操作
						if (objects == null || objects[0] != null) {
							return true;
						}
					}
				}
			}
		}
		// 未查到数据时 认为该维度下不存在有效数据
		return false;
	}

}
