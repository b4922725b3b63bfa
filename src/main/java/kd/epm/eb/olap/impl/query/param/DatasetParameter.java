/*
 * Wraps a cube and a dataset id, and loads the dataset record from the eb_dataset cache and the
 * dataset's dimension list on first read, keeping both in fields. builder checks that a dataset id
 * is present unless the request properties ask to ignore the dataset.
 */
package kd.epm.eb.olap.impl.query.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

public class DatasetParameter {
	/**
	 * 体系
	 */
	private IKDCube cube = null;

	public IKDCube getCube() {
		return cube;
	}
	/**
	 * 数据集ID
	 */
	private Long datasetId;

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	/**
	 * 数据集实体
	 */
	private DynamicObject dataset = null;
	public DynamicObject getDataset() {
		if (dataset == null) {
			// Loaded once and cached in the field; setting a different dataset id afterwards does
			// not reload it.
			dataset = BusinessDataServiceHelper.loadSingleFromCache(getDatasetId(), "eb_dataset");
		}
		return dataset;
	}

	private List<Dimension> dimension = null;
	public void setDimension(List<Dimension> dimension) {
		this.dimension = dimension;
	}

	public List<Dimension> getDimension() {
		if (dimension == null) {
			// A list given through setDimension is returned as is and skips this model-cache
			// lookup.
			dimension = getCube().getModelCache().getDimensionList(getDatasetId());
		}
		return dimension;
	}

	/**
	 * 构造函数
	 * @param cube 体系
	 * @param datasetId 数据集ID
	 */
	public DatasetParameter(IKDCube cube, Long datasetId) {
		this.cube = cube;
		this.datasetId = datasetId;
	}

	/**
	 * 无数据集且未设置忽略数据集时报错
	 *
	 * @param request 查询请求
	 * @return 当前参数
	 */
	public DatasetParameter builder(IKDOlapRequest request) {
		// A null dataset id is allowed only when the ignore-dataset property is set; otherwise the
		// exception is thrown. The method returns itself so calls can be chained.
		if (datasetId ==null && !PropertyUtils.isIgnDataset(request.getProperties())) {
			throw new KDBizException(
					ResManager.loadKDString("构造业务模型参数时，数据集id不能为空。", "DatasetParameter_0", "epm-eb-olap", new Object[0]));
		}

		return this;
	}

	
}
