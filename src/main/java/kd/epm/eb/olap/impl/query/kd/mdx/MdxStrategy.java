/*
 * Turns one IKDQuery into an MDX SELECT against BudgetCube. getAxis first sorts the query's
 * dimensions into rows, columns and filters using the optional relation and the param config.
 * transMdx then writes the column set crossed with the measures on COLUMNS, the row set on ROWS,
 * and a where tuple built from the filters. Both axes get NON EMPTY only when the relation reports
 * a relation.
 */
package kd.epm.eb.olap.impl.query.kd.mdx;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public class MdxStrategy implements IMdxStrategy {
	
	private IKDCube cube = null;
	
	protected IKDCube getCube() {
		return cube;
	}

	private IKDProperties properties = null;
	
	protected IKDProperties getProperties() {
		return properties;
	}
	
	private IParamConfig paramConfig = null;
	
	protected IParamConfig getParamConfig() {
		return paramConfig;
	}

	public MdxStrategy(IKDCube cube, IKDProperties properties, IParamConfig paramConfig){
		this.cube = cube;
		this.properties = properties;
		this.paramConfig = paramConfig;
	}
	
	@Override
	public String transMdx(QueryParameter parameter, IKDQuery query) {
		return transMdx(parameter, query, null);
	}

	@Override
	public String transMdx(QueryParameter parameter, IKDQuery query, IRelation relation) {
		// Missing input or param config yields null rather than an exception, so callers must
		// handle a null MDX string.
		if (parameter == null || getCube() == null || query == null) {
			return null;
		}
		
		if (getParamConfig() == null) {
			return null;
		}
		
		Axis axis = this.getAxis(query, relation);
		
		List<Dimension> rows = axis.getRows();
		List<Dimension> cols = axis.getCols();
		List<Dimension> filters = axis.getFilters();
	
		StringBuilder mdx = new StringBuilder();
		
		boolean hasRelation = relation != null && relation.hasRelation();
		if (hasRelation) {
			mdx.append(" SELECT NON EMPTY ");
		} else {
			mdx.append(" SELECT ");
		}
		
		MdxUtils.appendSet(mdx, cols);
		mdx.append(" * ");	    
		MdxUtils.appendMeasures(mdx);
		
		if (hasRelation) {
			mdx.append(" ON COLUMNS, NON EMPTY ");
		} else {
			mdx.append(" ON COLUMNS,");
		}
		
		MdxUtils.appendSet(mdx, rows);
		
		mdx.append(" ON ROWS from BudgetCube");
		
		// The where clause is appended only when the filter tuple text comes out non-empty.
		if (filters != null && !filters.isEmpty()){
			StringBuilder where = new StringBuilder();
			MdxUtils.appendTuple(where, filters);
			
			if(where.length() > 0){
				mdx.append(" where ").append(where);
			}
		}
		
		return mdx.toString();
	}
	
	/**
	 * Dimensions the param config optimizes are skipped; the rest go to rows or columns by the
	 * relation's short numbers. Otherwise a single-member dimension becomes a filter, an account
	 * or user-defined one goes to columns when the relation has row dimensions and to rows if not,
	 * and any other goes to columns. Entity dimensions are switched out of tree mode on the
	 * query's own object.
	 */
	private Axis getAxis(IKDQuery query, IRelation relation) {
		Axis axis = new Axis();
		for (Dimension dimension : query.getDimension()) {
			if (this.getParamConfig().hasOptimizeDimension(dimension.getNumber())) {
				continue;
			}
			
			if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
				dimension.setTreeModel(false);
			}

			Set<String> rowDims = relation == null ? null : relation.getRowDims();
			Set<String> colDims = relation == null ? null : relation.getColDims();
			
			if (rowDims != null && rowDims.contains(dimension.getShortNumber())) {
				axis.getRows().add(dimension);
			} else if (colDims != null && colDims.contains(dimension.getShortNumber())) {
				axis.getCols().add(dimension);
			} else {
				if (dimension.getMembers().size() == 1) {
					axis.getFilters().add(dimension);
				} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) || BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					if (rowDims != null && !rowDims.isEmpty()) {
						axis.getCols().add(dimension);
					} else {
						axis.getRows().add(dimension);
					}
				} else {
					axis.getCols().add(dimension);
				}
			}
		}
		
		// Empty axes are filled from the filters, rows first, then columns, each taking the first
		// remaining filter. With no relation and single-member dimensions A, B, C: A becomes the
		// row, B the column, C stays a filter.
		Dimension dimension = null;
		if (axis.getRows().isEmpty() && !axis.getFilters().isEmpty()) {
			List<Dimension> tmpList = new ArrayList<>();
			
			int filterCount = axis.getFilters().size();
			for (int i = 0; i < filterCount; i++) {
				dimension = axis.getFilters().get(i);
				
				if (axis.getRows().isEmpty()) {
					axis.getRows().add(dimension);
				} else {
					tmpList.add(dimension);
				}
			}
			
			axis.getFilters().clear();
			axis.getFilters().addAll(tmpList);
		}
		
		if (axis.getCols().isEmpty() && !axis.getFilters().isEmpty()) {
			List<Dimension> tmpList = new ArrayList<>();
			
			int filterCount = axis.getFilters().size();
			for (int i = 0; i < filterCount; i++) {
				dimension = axis.getFilters().get(i);
				
				if (axis.getCols().isEmpty()) {
					axis.getCols().add(dimension);
				} else {
					tmpList.add(dimension);
				}
			}
			
			axis.getFilters().clear();
			axis.getFilters().addAll(tmpList);
		}
		
		// With rows still empty and two or more columns, the last column moves to rows; two
		// multi-member non-account dimensions D and E both land in columns, then E becomes the
		// row.
		if (axis.getRows().isEmpty() && axis.getCols().size() > 1) {
			axis.getRows().add(axis.getCols().remove(axis.getCols().size() - 1));
		}
		
		// A lone multi-member column dimension with nothing else cannot fill both axes, so the
		// query fails here.
		if (axis.getRows().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("OlAP查询错误，MDX构造错误，行维度不能为空。", "MdxStrategy_0", "epm-eb-olap"));
		}
		
		if (axis.getCols().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("OLAP查询错误，MDX构造错误，列维度不能为空。", "MdxStrategy_1", "epm-eb-olap"));
		}
		
		return axis;
	}
	
	/**
	 * Holder for the three dimension lists that getAxis fills; each setter swaps in the given list
	 * itself.
	 */
	public static class Axis {
		private List<Dimension> rows = new LinkedList<>();
		
		public void setRows(List<Dimension> rows) {
			this.rows = rows;
		}

		public List<Dimension> getRows() {
			return rows;
		}
		
		
		private List<Dimension> cols = new LinkedList<>();

		public void setCols(List<Dimension> cols) {
			this.cols = cols;
		}

		public List<Dimension> getCols() {
			return cols;
		}
		
		
		private List<Dimension> filters = new LinkedList<>();

		public void setFilters(List<Dimension> filters) {
			this.filters = filters;
		}

		public List<Dimension> getFilters() {
			return filters;
		}
		
	}
	
}
