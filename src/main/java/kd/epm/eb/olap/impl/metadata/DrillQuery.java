/*
 * Drill-down query settings: on top of the base model, dataset, used-dimension and dimension-map
 * values from OlapBase, it holds row, column and common dimensions plus the list of data rows
 * (analysis columns). The setters store the given lists directly, and add builds the data-row list
 * on demand. check runs the base validation first and then the drill-specific rules, throwing
 * KDBizException on the first failure. copy builds a new instance whose lists are rebuilt from
 * each element's copy(), and toString writes the settings as text.
 */
package kd.epm.eb.olap.impl.metadata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IDrillQuery;
import kd.epm.eb.olap.enums.DataRowEnum;

public class DrillQuery extends OlapBase implements IDrillQuery {
	
	private static final long serialVersionUID = -5731497132389629708L;
	
	private List<Dimension> rowDims = null;
	@Override
	public void setRowDims(List<Dimension> rowDims) {
		this.rowDims = rowDims;
	}
	@Override
	public List<Dimension> getRowDims() {
		return rowDims;
	}
	
	private List<Dimension> colDims = null;
	@Override
	public void setColDims(List<Dimension> colDims) {
		this.colDims = colDims;
	}
	@Override
	public List<Dimension> getColDims() {
		return colDims;
	}
	
	private List<IDataRow> dataRows = null;
	@Override
	public void setDataRows(List<IDataRow> dataRows) {
		this.dataRows = dataRows;
	}
	@Override
	public List<IDataRow> getDataRows() {
		return dataRows;
	}
	@Override
	public void add(IDataRow dataRow) {
		if(dataRow == null)return;
		// Creates the list on the first add, so add works after setDataRows(null) or with no
		// setter call; a null row is ignored before this.
		if(dataRows == null)dataRows = new ArrayList<>();
		dataRows.add(dataRow);
	}
	
	private List<Dimension> dims = null;
	@Override
	public void setCommDims(List<Dimension> dims) {
		this.dims = dims;
	}
	@Override
	public List<Dimension> getCommDims() {
		return dims;
	}
	
	@Override
	public boolean check() {
		// The drill rules run only when the base check returns true; any failure throws rather
		// than returning false, so the method returns true or the base result.
		boolean re = super.check();
		if(re){ //操作了基类的验证...
			// Row dimensions are required; column and common dimensions may be null and are
			// skipped below.
			if(getRowDims() == null || getRowDims().isEmpty())
				throw new KDBizException(ResManager.loadKDString("数据查询错误，数据钻取行维度或维度成员为空。", "DrillQuery_0", "epm-eb-olap", new Object[0]));
			// A null or empty data-row list fails here, before any dimension counting.
			if(getDataRows() == null || getDataRows().isEmpty())
				throw new KDBizException(ResManager.loadKDString("数据查询错误，数据钻取列维度或维度成员为空。", "DrillQuery_1", "epm-eb-olap", new Object[0]));
			
			//检查维度是否重复或者个数不一致.
			Set<String> dimensionSet = new HashSet<>(32);
			// Dimensions are gathered by number into a set, so a number repeated across the lists
			// counts once. For example, rows {A,B}, columns {B} and common {C} give {A,B,C}, size
			// 3, which must equal a used-dimension array of length 3.
			for(Dimension dimension : getRowDims()){
				dimensionSet.add(dimension.getNumber());
			}
			if(getColDims() != null){
				for(Dimension dimension : getColDims()){
					dimensionSet.add(dimension.getNumber());
				}
			}
			if(getCommDims() != null){
				for(Dimension dimension : getCommDims()){
					dimensionSet.add(dimension.getNumber());
				}
			}
			if(dimensionSet.size() != getUseDimension().length){
				throw new KDBizException(ResManager.loadKDString("数据查询错误，维度与数据集的维度数量不一致。", "DrillQuery_2", "epm-eb-olap", new Object[0]) + " " + dimensionSet + " " + Arrays.toString(getUseDimension()));
			}
			
			//数据列是否全部完整.
			//数值列的个数.
			int dataSize = 0;
			// Counts the DATA rows for the next loop. DIFF and RATIO rows pass here unchecked, and
			// a CUSTOM row must carry an expression. A row of any other type is neither counted
			// nor rejected.
			for(IDataRow row : getDataRows()){
				if(row.getDataRowType() == null){
					throw new KDBizException(ResManager.loadKDString("数据查询错误，数据分析列“1”的数据类型为空。", "DrillQuery_3", "epm-eb-olap", new Object[]{row.getIndex()}));
				}else if(row.getDataRowType().getIndex() == DataRowEnum.DATA.getIndex()){
					dataSize++;
				}else if(row.getDataRowType().getIndex() == DataRowEnum.DIFF.getIndex()
					|| row.getDataRowType().getIndex() == DataRowEnum.RATIO.getIndex()){
				}else if(row.getDataRowType().getIndex() == DataRowEnum.CUSTOM.getIndex()){
					if(StringUtils.isEmpty(row.getExpression())){
						throw new KDBizException(ResManager.loadKDString("数据查询错误，数据分析列“1”的计算表达式为空。", "DrillQuery_4", "epm-eb-olap", new Object[]{row.getIndex()}));
					}
				}
			}
			//数值列多于两个时，差异列和比率列必须有计算表达式.
			for(IDataRow row : getDataRows()){
				// This loop can read the type without a null test because the first loop has
				// already thrown on any row whose type is null.
				if(row.getDataRowType().getIndex() == DataRowEnum.DIFF.getIndex()
						|| row.getDataRowType().getIndex() == DataRowEnum.RATIO.getIndex()){
					// With one or two DATA rows, a DIFF or RATIO row may have an empty expression.
					// With three or more, for example three DATA rows and one DIFF row, that DIFF
					// row must carry an expression.
					if(dataSize > 2){
						if(StringUtils.isEmpty(row.getExpression())){
							throw new KDBizException(ResManager.loadKDString("数据查询错误，数据分析列“1”的计算表达式为空。", "DrillQuery_5", "epm-eb-olap", new Object[]{row.getIndex()}));
						}
					}
				}
			}
		}
		return re;
	}
	@Override
	public IDrillQuery copy(){
		IDrillQuery clone = new DrillQuery();
		clone.setBusModelId(getBusModelId());
		clone.setDatasetId(getDatasetId());
		// The used-dimension array and dimension map are passed on exactly as the getters return
		// them.
		clone.setUseDimension(getUseDimension());
		clone.setDimensionMap(getDimensionMap());
		// A local list that shadows the field. Each list stays null in the clone when the source
		// list is null, and otherwise it holds element copies in the same order.
		List<Dimension> rowDims = null;
		if(getRowDims() != null){
			rowDims = Lists.newArrayListWithCapacity(getRowDims().size());
			for(int i = 0, in = getRowDims().size(); i < in; i++){
				rowDims.add(getRowDims().get(i).copy());
			}
		}
		clone.setRowDims(rowDims);
		List<Dimension> colDims = null;
		if(getColDims() != null){
			colDims = Lists.newArrayListWithCapacity(getColDims().size());
			for(int i = 0, in = getColDims().size(); i < in; i++){
				colDims.add(getColDims().get(i).copy());
			}
		}
		clone.setColDims(colDims);
		List<IDataRow> dataRows = null;
		if(getDataRows() != null){
			dataRows = Lists.newArrayListWithCapacity(getDataRows().size());
			for(int i = 0, in = getDataRows().size(); i < in; i++){
				dataRows.add(getDataRows().get(i).copy());
			}
		}
		clone.setDataRows(dataRows);
		List<Dimension> commDims = null;
		if(getCommDims() != null){
			commDims = Lists.newArrayListWithCapacity(getCommDims().size());
			for(int i = 0, in = getCommDims().size(); i < in; i++){
				commDims.add(getCommDims().get(i).copy());
			}
		}
		clone.setCommDims(commDims);
		return clone;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// Each section is written only when its value is non-null. Member separators differ by
		// section: a space for row members, a comma and space for column members, and the range in
		// brackets for common members.
		sb.append("DrillQuery info:").append('\n');
		sb.append("BusModelId:").append(getBusModelId()).append('\n');
		sb.append("DatasetId:").append(getDatasetId()).append('\n');
		if(getUseDimension() != null){
			sb.append("UseDimension:");
			for(int i = 0; i < getUseDimension().length; i++){
				sb.append(getUseDimension()[i]).append(' ');
			}
			sb.append('\n');
		}
		if(getDimensionMap() != null){
			sb.append("DimensionMap:");
			sb.append("keys").append(getDimensionMap().keySet());
			sb.append('\n');
		}
		if(rowDims != null){
			sb.append("rowDims:").append('\n');
			for(Dimension dimension : rowDims){
				sb.append(dimension.getNumber()).append(" members: ");
				if(dimension.getMembers() != null){
					for(Member member : dimension.getMembers()){
						sb.append(member.getNumber()).append(' ');
					}
				}
				sb.append('\n');
			}
		}
		if(colDims != null){
			sb.append("colDims:").append('\n');
			for(Dimension dimension : colDims){
				sb.append(dimension.getNumber()).append(" members: ");
				if(dimension.getMembers() != null){
					for(Member member : dimension.getMembers()){
						sb.append(member.getNumber()).append(", ");
					}
				}
				sb.append('\n');
			}
		}
		if(dims != null){
			sb.append("commonDims:").append('\n');
			for(Dimension dimension : dims){
				sb.append(dimension.getNumber()).append(" members: ");
				if(dimension.getMembers() != null){
					for(Member member : dimension.getMembers()){
						sb.append(member.getNumber()).append('[').append(member.getRange()).append(']').append(' ');
					}
				}
				sb.append('\n');
			}
		}
		if(dataRows != null){
			sb.append("dataRows:").append('\n');
			for (IDataRow d : dataRows) {
				sb.append(d.getIndex()).append('|')
				  .append(d.getDataRowType()).append('|')
				  .append(d.getLead()).append('|')
				  .append(d.getExpression()).append('|')
				  .append(d.getMetas()).append('\n');
				// A row's view ids are written only when present and non-empty, with no trailing
				// newline.
				if(d.getDimensionViews() != null && d.getDimensionViews().size() > 0){
					sb.append("viewIds:").append(d.getDimensionViews());
				}
			}
		}
		// The query-level views, read through getViews(), are appended last, also without a
		// newline.
		if(getViews() != null) sb.append("viewIds:").append(getViews());
		return sb.toString();
	}

}
