/*
 * Shared base for save tasks on one dataset and fact table. It holds the cube, the olap data, the
 * dataset id, a result supplied by the caller and whether numeric data is expected, and it gives
 * subclasses checks to run before writing. The checks throw KDBizException on a missing cube id,
 * fact table or modifier id, or on a dimension-count mismatch. checkCell filters cells by value
 * kind, and checkCellValue shortens over-long text in place.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

public abstract class AbstractCubeData implements ICubeData {

	private IKDCube cube = null;
	protected IKDCube getCube() {
		return cube;
	}
	
	private Long datasetId = null;

	private IOlapData olapData = null;
	
	private CubeDataResult result = null;
	
	protected Long getDatasetId() {
		return datasetId;
	}

	protected IOlapData getOlapData() {
		return olapData;
	}
	
	protected CubeDataResult getResult() {
		return result;
	}

	/**
	 * 是否包含数值数据   默认数值数据
	 */
	private boolean hasNumericData = true;

	protected boolean isHasNumericData() {
		return hasNumericData;
	}
	
	public AbstractCubeData(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
		this.cube = cube;
		this.olapData = olapData;
		this.datasetId = datasetId;
		this.result = result;
		this.hasNumericData = hasNumericData;
	}

	protected void checkCubeId() {
		if (cube == null || cube.getId() == null) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空或者为0。",
			        "AbstractCubeData_0", "epm-eb-olap", new Object[0]));
		}
	}
	
	protected void checkFactTable(String factTable) {
		if (factTable == null) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，数据事实表不能为空。",
			        "AbstractCubeData_1", "epm-eb-olap", new Object[0]));
		}
	}
	
	/**
	 * Only the first cell is compared against the used dimensions, and an empty or null list skips
	 * that comparison. A null olap data or modifier id always throws.
	 */
	protected void checkOther(List<IKDCell> cells) {
		if((this.getOlapData()==null) || (getOlapData().getModifierId()==null)) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，用户id不能为空。",
			        "AbstractCubeData_2", "epm-eb-olap", new Object[0]));
		}

		if (cells!= null && !cells.isEmpty()) {
			IKDCell cell = cells.get(0);
			if (cell != null) {
				String[] dimension = this.getOlapData().getUseDimension();
				if((dimension==null) || (dimension.length!=cell.getMeta().getNumber().length)) {
					throw new KDBizException(ResManager.loadKDString("数据保存错误，数据上的维度信息与体系中的维度信息不一致。",
					        "AbstractCubeData_4", "epm-eb-olap", new Object[0]));
				}
			}
		}
	}
	
	/**
	 * Null values, and values that are not a string, date or decimal, map to 0.
	 */
	protected Integer getDataType(IKDValue value) {
		if(value == null) {
			return 0;
		}
		if (value.isString()) {
			return Integer.valueOf(MetricDataTypeEnum.TEXT.getIndex());
		}
		if (value.isDate()) {
			return Integer.valueOf(MetricDataTypeEnum.DATE.getIndex());
		}
		if (value.isDecimal()) {
			return Integer.valueOf(MetricDataTypeEnum.TEXT.getIndex());
		}
		return 0;
	}
	
	/**
	 * When numeric data is expected only decimal values pass; otherwise every cell passes.
	 */
	protected boolean checkCell(IKDCell cell) {
		if (this.isHasNumericData()) {
			return cell.getValue().isDecimal();
		} else {
			//如果是文本，返回true
			return true;
		}
	}
	
	/**
	 * Text longer than CubeOtherDataFacade.TEXT_DATA_LENGTH is trimmed first and then cut. With a
	 * limit of 10, a 13-character value with two trailing spaces trims to 11 and is cut to 10.
	 * Values within the limit are left untouched, spaces included.
	 */
	protected void checkCellValue(IKDCell cell) {
		if (cell == null) {
			return;
		}
		if (!cell.getValue().isString()) {
			return;
		}
		String value = cell.getValue().getString();
		if (StringUtils.isNotEmpty(value)) {
			if (value.length() > CubeOtherDataFacade.TEXT_DATA_LENGTH) {
				value = value.trim();
				if (value.length() > CubeOtherDataFacade.TEXT_DATA_LENGTH) {
					value = value.substring(0, CubeOtherDataFacade.TEXT_DATA_LENGTH);
				}
				cell.getValue().setString(value);
			}
		}
	}
}
