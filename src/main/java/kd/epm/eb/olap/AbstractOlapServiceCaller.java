/*
 * Validates OLAP requests before they are saved or queried, throwing a KDBizException with a
 * localized message at the first failed check. verifySave and verifyQuery check the request, cube,
 * user data, business model and dataset ids. verifyDimension checks each query's dimensions
 * against the dataset's dimension map taken from the model cache. It appends the dimensions the
 * query may omit, each with its none member, and fails on the others. When the dataset is ignored,
 * it instead requires a fixed default set of dimensions.
 */
package kd.epm.eb.olap;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

public abstract class AbstractOlapServiceCaller implements IOlapServiceCaller {

	protected void verifySave(IKDOlapRequest request) {
		if (request == null) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，请求不能为空。", "AbstractOlapServiceCaller_0", "epm-eb-olap", new Object[0]));
		}
		// Null and zero cube ids are both rejected here by hand, whereas verifyQuery uses
		// IDUtils.isNull for the same kind of check.
		if (request.getCubeId() == null  || request.getCubeId().longValue() == 0) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空。", "AbstractOlapServiceCaller_1", "epm-eb-olap", new Object[0]));
		}
		// Fails when the data is missing or when its own check() returns false.
		if (request.getOlapData() == null || !request.getOlapData().check()) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，用户不能为空或0。", "AbstractOlapServiceCaller_2", "epm-eb-olap", new Object[0]));
		}
	}



	protected void verifyQuery(IKDOlapRequest request) {
		if (request == null || request.getOlapQuery() == null) {
			throw new KDBizException(ResManager.loadKDString("数据查询错误，请求不能为空。", "AbstractOlapServiceCaller_3", "epm-eb-olap", new Object[0]));
		}
		if (IDUtils.isNull(request.getCubeId())) {
			throw new KDBizException(ResManager.loadKDString("数据查询错误，请填写体系id。", "AbstractOlapServiceCaller_4", "epm-eb-olap", new Object[0]));
		}
		if (IDUtils.isNull(request.getOlapQuery().getBusModelId())) {
			throw new KDBizException(ResManager.loadKDString(
					"数据查询错误，业务模型id不能为空或0，请检查业务模型是否设置控制维度。", "AbstractOlapServiceCaller_5", "epm-eb-olap", new Object[0]));
		}
		// The dataset id is required only when the request properties do not ask to ignore the
		// dataset.
		boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());
		if (!ignDataset && IDUtils.isNull(request.getOlapQuery().getDatasetId())) {
			throw new KDBizException(ResManager.loadKDString("数据查询错误，数据集id不能为空或0。", "AbstractOlapServiceCaller_6", "epm-eb-olap", new Object[0]));
		}
	}



	protected void verifyDimension(IKDOlapRequest request, boolean hasFloatQuery) {
		if (request == null || request.getOlapQuery() == null) {
			return;
		}
		IModelCacheHelper cacheHelper = request.getOlapQuery().getModelCacheHelper();
	
		
		// The created helper is stored back on the query, so this method changes the request and
		// later users of the query get the same helper.
		if(cacheHelper == null){
			cacheHelper = ModelCacheContext.getOrCreate(request.getOlapQuery().getModelId());
			request.getOlapQuery().setModelCacheHelper(cacheHelper);
		}
		
		
		boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());
		
		Map<String, Dimension> dimensionMap = null;
		// When the dataset is ignored, dimensionMap stays null, and the loop below checks the
		// default fixed dimensions instead.
		if(!ignDataset){
			dimensionMap = cacheHelper.getDimensionMap(request.getOlapQuery().getDatasetId());
		}
		
		for (IKDQuery query : request.getOlapQuery().getQueries()) {
			// An empty dimension list is accepted only for a float query that has at least one
			// float row or float column.
			if (query.getDimension() == null || query.getDimension().isEmpty()) {
				if (!hasFloatQuery) {
					throw new KDBizException(ResManager.loadKDString("数据查询错误，数据查询的维度数据不能为空。",
							"AbstractOlapServiceCaller_7", "epm-eb-olap", new Object[0]));
				} else {
					if (query.getFloatRows().isEmpty() && query.getFloatCols().isEmpty()) {
						throw new KDBizException(ResManager.loadKDString("数据查询错误，数据查询的维度数据不能为空。",
								"AbstractOlapServiceCaller_7", "epm-eb-olap", new Object[0]));
					}
				}
			}
			for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
				if (dimension.getMembers().isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("数据查询错误，数据查询的维度成员数据不能为空。",
							"AbstractOlapServiceCaller_8", "epm-eb-olap", new Object[0]));
				}
			}
			// This set collects the dimension numbers the query already covers, including its
			// float dimensions.
			Set<String> queryDims = query.getDimension().stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());
			if (hasFloatQuery) {
				if (!query.getFloatRows().isEmpty()) {
					// Only the first float row's dimension array is read to collect float row
					// dimensions.
					kd.epm.eb.common.model.Dimension[] dimensions = query.getFloatRows().get(0);
					if(dimensions != null) {
						for (kd.epm.eb.common.model.Dimension _floatRow : dimensions) {
							queryDims.add(_floatRow.getNumber());
						}
					}
				}
				if (!query.getFloatCols().isEmpty()) {
					for (kd.epm.eb.common.model.Dimension _floatCol : query.getFloatCols()) {
						queryDims.add(_floatCol.getNumber());
					}
				}
			}
			
			//这里是查询条件维度不全，增加维度
			if(dimensionMap != null){
				for (Dimension dimension : dimensionMap.values()) {
					if (!queryDims.contains(dimension.getNumber())) {
						if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
								&& !SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
							throw new KDBizException(ResManager.loadResFormat(
									"数据查询错误，参数缺少 %1 维度(%2)。",  "AbstractOlapServiceCaller_9",  "epm-eb-olap", new Object[]{dimension.getName(),dimension.getNumber()}));
						}
						kd.epm.eb.common.model.Dimension _dimension = kd.epm.eb.common.model.Dimension.loadFormCache(dimension);
						_dimension.add(Member.loadFormCache(dimension.getMember(dimension.getNoneNumber())));
						// Appends to the query's own dimension list, so that list must accept
						// additions.
						query.getDimension().add(_dimension);
					}
				}
			}else{//无数据集维度时，校验默认固定维度
				// Each number in DEFAULT_EPM_FIX_DIMENSION must appear among the query's dimension
				// numbers, and none is filled in automatically.
				for (String dimNumber : OlapConstant.DEFAULT_EPM_FIX_DIMENSION) {
					if (!queryDims.contains(dimNumber)) {
						throw new KDBizException(ResManager.loadResFormat(
								"数据查询错误，参数缺少“%1”维度。",  "AbstractOlapServiceCaller_10",  "epm-eb-olap", new Object[]{dimNumber}));
					}
				}
			}
			
		}
	}
}
