/*
 * Builds IKDOlapRequest objects through overloaded factories that funnel into two builders. One
 * wraps OlapData built from cells for a user. The other builds an OlapQuery from command filters:
 * it fills dataset dimensions, the business model and views from the model cache, then turns each
 * command's filter into a KDQuery whose dimensions carry only validated members. Shorter overloads
 * supply defaults, such as a null report id, isOnlyLeaf false, and a cache helper resolved from
 * the cube id. A separate factory builds a float-row query from row and column dimensions.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.metadata.OlapData;
import kd.epm.eb.olap.impl.metadata.OlapQuery;
import kd.epm.eb.olap.impl.query.KDQuery;

/**
 * 
 * <p>
 * OlapRequest 构造工具类
 * </p>
 * 
 */
public class KDOlapRequestUtils {

    private static final Log log = LogFactory.getLog(KDOlapRequestUtils.class);

	/**
	 * 
	 * 查询类OlapRequest
	 * 
	 */
	public static IKDOlapRequest of(Long cubeId, Long busModelId, Long datasetId, List<IKDCell> cells) {
		// The current user id becomes the modifier.
		return of(UserUtils.getUserId(), cubeId, busModelId, datasetId, cells);
	}

    /**
     *
     * @param modifierId 修改人
     * @param cubeId 体系
     * @param busModelId 业务模型
     * @param datasetId 数据集ID
     * @param cells 单元格
     * @return IKDOlapRequest
     */
	public static IKDOlapRequest of(Long modifierId, Long cubeId, Long busModelId, Long datasetId, List<IKDCell> cells) {
        final IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(cubeId);
		String[] dimensions = null;
		Map<String, Dimension> dimensionMap = null;
		// A dataset id of null or 0 leaves both dimension values null, and they are passed on as
		// null.
		if (datasetId != null && datasetId != 0) {
			dimensions = cacheHelper.getDimensionNums(datasetId);
			dimensionMap = cacheHelper.getDimensionMap(datasetId);
		}
		return of(modifierId, cubeId, busModelId, datasetId, dimensions, dimensionMap, cells);
	}

	/**
	 * 构造IKDOlapRequest 对象
	 * @param modifierId 修改人
	 * @param cubeId 体系
	 * @param busModelId 业务模型
	 * @param datasetId 数据集ID
	 * @param dimension 维度编码
	 * @param dimensionMap 维度编码-模型维度查找表
	 * @param cells 单元格
	 * @return IKDOlapRequest
	 */
	public static IKDOlapRequest of(Long modifierId, Long cubeId, Long busModelId, Long datasetId, String[] dimension, Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
		// Only OlapData is set on this path; no OlapQuery is attached.
		IKDOlapRequest request = new KDOlapRequest();
		request.setCubeId(cubeId);
		request.setOlapData(OlapData.of(modifierId, busModelId, datasetId, dimension, dimensionMap, cells));
		return request;
	}
	
	/**
	 * 构造IKDOlapRequest 对象
	 */
	public static IKDOlapRequest of(Long cubeId, IOlapData olapData) {
		IKDOlapRequest request = new KDOlapRequest();
		request.setCubeId(cubeId);
		request.setOlapData(olapData);
		return request;
	}

	/**
	 * 构造IKDOlapRequest 对象
	 */
	public static  IKDOlapRequest of(Long modelId, Long datasetId, SelectCommandInfo queryInfo) {
		return of(modelId, datasetId, queryInfo, false);
	}
    public static  IKDOlapRequest of(Long modelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo) {
        return of(modelId, datasetId, reportId, queryInfo, false);
    }
	public static  IKDOlapRequest of(Long modelId, Long datasetId, SelectCommandInfo queryInfo, boolean isOnlyLeaf) {
        return of(modelId, datasetId, null, queryInfo, isOnlyLeaf);
	}
	public static  IKDOlapRequest of(Long modelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo, boolean isOnlyLeaf) {
		// A null cache helper and null business model here make the full builder resolve both from
		// the cube and dataset ids, and null viewIds lets it load views from the business model.
		return of(null, modelId, null, datasetId, reportId, queryInfo, null, isOnlyLeaf);
	}
	
	private static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long busModelId, Long datasetId,
			Long reportId, SelectCommandInfo queryInfo, Map<String, Long> viewIds, boolean isOnlyLeaf) {
		// The single command gets a null key, so its query id is null and view lookup falls back
		// to the dimension number alone.
		return of(modelCacheHelper, cubeId, busModelId, datasetId, reportId, new OlapCommandInfo[] { OlapCommandInfo.of(null, queryInfo) },
				viewIds, isOnlyLeaf);
	}
	
	/**
	 * 构造IKDOlapRequest 对象
	 * @param modelCacheHelper  体系缓存
	 * @param cubeId  体系ID
	 * @param busModelId  业务模型ID
	 * @param datasetId  数据集ID
	 * @param reportId  报表ID
	 * @param commands  查询信息
	 * @param viewIds   方案
	 * @param isOnlyLeaf 是否过滤非叶子节点
	 * @return IKDOlapRequest
	 */
	public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long busModelId, Long datasetId,
			Long reportId, OlapCommandInfo[] commands, Map<String, Long> viewIds, boolean isOnlyLeaf) {

		// A null cube id returns null instead of throwing, so callers must check the result.
		if (cubeId == null) {
			return null;
		}
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
		}

		kd.epm.eb.common.model.Dimension dimension = null;
		Dimension dimCache = null;
		Member member = null;
		kd.epm.eb.common.cache.impl.Member memberCache = null;

		IKDOlapRequest request = new KDOlapRequest();
		request.setCubeId(cubeId);

		String[] useDimension = null;
		Map<String, Dimension> dimensionMap = null;
		if (datasetId != null && datasetId != 0) {
			useDimension = modelCacheHelper.getDimensionNums(datasetId);
			dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
			// The business model is derived only when a dataset id is given and no business model
			// id (null or 0) was passed.
			if (busModelId == null || busModelId == 0) {
				busModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
			}
		}
		// An explicit non-empty view map wins; otherwise views come from the business model, if
		// one is known.
		if ((viewIds == null || viewIds.isEmpty()) && busModelId != null) {
			viewIds = modelCacheHelper.getViewsByBusModel(busModelId);
		}
		// The query is created even without a dataset, with null dimensions and map.
		IOlapQuery olapQuery = new OlapQuery(busModelId, datasetId, useDimension, dimensionMap);
		olapQuery.setModelCacheHelper(modelCacheHelper);
		request.setOlapQuery(olapQuery);

		// The report id is stored as a string property under REPORT_ID.
		if (reportId != null) {
			request.getProperties().setPropertyValue("REPORT_ID" ,
											    KDValue.valueOf(String.valueOf(reportId)));
		}
		if (commands != null) {
			for (OlapCommandInfo command : commands) {
				IKDQuery query = new KDQuery();
				query.setId(command.getKey());
				// A command without a SelectCommandInfo still adds a query, just with no
				// dimensions.
				if (command.getCommand() != null) {
					for (DimensionFilterItem item : command.getCommand().getFilter()) {
						dimCache = modelCacheHelper.getDimension(item.getName());
						if (dimCache == null) {
							throw new KDBizException(
									ResManager.loadResFormat("指定编码“%1”的维度不存在，请检查。", "KDOlapRequestUtils_5", "epm-eb-olap",
											new Object[] { item.getName() }));
						}
						// A fresh dimension is built per filter item with a null id and the filter
						// name as both number and name; the short number and field mapping come
						// from the cached dimension.
						dimension = new kd.epm.eb.common.model.Dimension(null, item.getName(), item.getName());
						dimension.setShortNumber(dimCache.getShortNumber());
						dimension.setFieldMapped(dimCache.getFieldMapped());
                        Long viewId = null;
                        // 按查询标识的分段查找维度方案
                        if(query.getId() != null && viewIds != null) {
                            String[] partition = query.getId().split("_");
                            for (String partitionKey : partition) {
                                viewId = viewIds.get(dimCache.getNumber() + "_" + partitionKey);
                                if (viewId != null)
                                    break;
                            }
                        }
                        // Otherwise the plain dimension number is tried; viewId can stay null and
                        // is passed to getMember as is.
                        if (viewId == null && viewIds != null)
                            viewId = viewIds.get(dimCache.getNumber());
						for (String memberNum : item.getValues()) {
							// A single null member number aborts the whole request.
							if (memberNum == null) {
								throw new KDBizException(ResManager.loadResFormat("指定编码“%1”的维度成员为空，请检查。",
										"KDOlapRequestUtils_6", "epm-eb-olap", new Object[] { dimension.getNumber() }));
							}
							memberCache = dimCache.getMember(viewId, memberNum);
							if (memberCache == null) {
								throw new KDBizException(ResManager.loadResFormat("指定编码（%1-%2）的维度成员不存在，请检查",
										"KDOlapRequestUtils_7", "epm-eb-olap",
										new Object[] { dimension.getNumber(), memberNum }));
							}
							// With isOnlyLeaf, non-leaf members are skipped without error, whereas
							// missing members throw above.
							if(isOnlyLeaf && !memberCache.isLeaf())
							    continue;
							member = new Member(dimension);
							member.setId(memberCache.getId());
							member.setNumber(memberNum);
							member.setLongNumber(memberCache.getLongNumber());
							dimension.add(member);
						}
						// If every value was skipped, or the filter had none, the query is
						// rejected with a NullPointerException carrying a localised message.
						if (dimension.getMembers().isEmpty()) {
							throw new NullPointerException(ResManager.loadResFormat("查询请求中“%1”的成员范围为空。",
									"KDOlapRequestUtils_3", "epm-eb-olap", new Object[] { dimension.getName() }));
						}
						query.addDimension(dimension);
					}
				}
				request.getOlapQuery().addQuery(query);
			}
		}
		// The full view map is attached to the query whatever view each dimension used.
		request.getOlapQuery().addViews(viewIds);
		return request;
	}
	
	public static IKDQuery of(String floatKey, List<kd.epm.eb.common.model.Dimension[]> rows, List<kd.epm.eb.common.model.Dimension> cols) {
		// Returns null for a missing key or no rows; null or empty rows are skipped, and cols is
		// passed on unchecked.
		if (floatKey == null || rows == null || rows.isEmpty()) {
			return null;
		}
		IKDQuery query = new KDQuery();
		query.setId(floatKey);
		for (kd.epm.eb.common.model.Dimension[] row : rows) {
			if (row == null || row.length == 0) {
				continue;
			}
			query.addFloatRow(row);
		}
		query.addFloatCols(cols);
		return query;
	}
	
	/**
	 * @param viewIds 方案Map： <维度编码，方案ID>
	 */
	@Deprecated
	public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long datasetId, SelectCommandInfo queryInfo, Map<String, Long> viewIds){
		// Unlike the main builder, the business model is derived here through
		// DatasetServiceHelper.
		Long bizModelIdByDataSetId = null;
		if (datasetId != null && datasetId != 0) {
			bizModelIdByDataSetId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);
		}
		return of(modelCacheHelper, cubeId, bizModelIdByDataSetId, datasetId, null, queryInfo, viewIds);
	}

	/**
	 * 构造IKDOlapRequest 对象
	 * @param modelCacheHelper  体系缓存
	 * @param cubeId  体系ID
	 * @param busModelId  业务模型ID
	 * @param datasetId  数据集ID
	 * @param queryInfo 查询信息
	 * @param viewIds   方案Map： <维度编码，方案ID>
	 * @return IKDOlapRequest
	 */
	@Deprecated
	public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo, Map<String, Long> viewIds){
		// Delegates with a null report id.
		return of(modelCacheHelper, cubeId, busModelId, datasetId, null, queryInfo, viewIds);
	}

    @Deprecated
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long busModelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo, Map<String, Long> viewIds) {
        // Delegates with isOnlyLeaf false, so non-leaf members are kept.
        return of(modelCacheHelper, cubeId, busModelId, datasetId, reportId, queryInfo, viewIds, false);
    }
}
