/*
 * Loads text and date cell values for one OLAP request from a dataset's separate "other" table and
 * returns them as cells keyed by member numbers. call() runs doQuery, turns any failure into a
 * KDBizException, then releases the latch if one is set and logs the stats. doQuery gathers
 * requested member numbers per dimension through getRequestMember and builds one SQL select with
 * an IN filter per dimension. It then maps each row's member ids back to numbers, in the order of
 * the request's used dimensions.
 */
package kd.epm.eb.olap.impl.query.kd;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.queryData.AbstractQueryBase;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

import org.jetbrains.annotations.NotNull;

public class KDOtherDataQueryThread extends AbstractQueryBase {
	public KDOtherDataQueryThread(QueryParameter parameter, IKDCube cube, IKDOlapRequest request) {
		super(parameter, cube, request);
	}

	@Override
	@NotNull
	public CubeDataResult call() throws Exception {
		// The countdown sits in finally so a caller waiting on the latch is released whether the
		// query succeeds or throws.
		try {
			return doQuery();
		} catch (Throwable e) {
			throw new KDBizException(e.getMessage());
		} finally {
			if (getCdl() != null) {
				getCdl().countDown();
			}

			getParameter().getStats().addInfo("end olap query thread.");
			getLog().info(getParameter().getStats().toString());
		}
	}

	@Override
	@NotNull
	protected CubeDataResult doQuery() {
		CubeDataResult result = new CubeDataResult();
		// The result stays 9 on the early returns below and is set to 1 only after every row has
		// been read without error.
		result.setResult(9);

		String tableName = OlapTableUtils.getOtherTableName(getRequest().getOlapQuery().getDatasetId());
		if (!hasTable(tableName)) {
			return result;
		}

		getParameter().getStats().addInfo("begin olap query thread. requestId = " + getRequest().getId());

		List<Dimension> dimensions = getRequest().getOlapQuery().getUseDimensions();
		Map<String, Set<String>> memberMap = getRequestMember();
		if (memberMap == null || memberMap.isEmpty()) {
			return result;
		}

		Long viewId = null;
		String field = null;
		String dataType = null;
		String[] metas = null;
		Set<String> numbers = null;
		IKDCell cell = null;
		IKDValue value = null;

		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid");
		// Column order must match the row reading below: fid comes first, then one column per used
		// dimension, so dimension i is read at column i+1. User-defined dimensions use "f" plus
		// their mapped field, others the constant field map.
		for (Dimension dimension : dimensions) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				field = "f" + dimension.getFieldMapped();
			} else {
				field = OlapConstant.getFieldMap().get(dimension.getNumber());
			}
			sql.append(",").append(field);
		}
		sql.append(", fdata, fdatatype").append(" from ").append(tableName).append(" where ");

		// Dimensions with no requested numbers get no condition, and first keeps " and " off the
		// first condition. Each IN list holds member ids resolved through the request's view for
		// that dimension.
		boolean first = true;
		for (Dimension dimension : dimensions) {
			numbers = memberMap.get(dimension.getNumber());
			if (numbers == null || numbers.isEmpty()) {
				continue;
			}

			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				field = "f" + dimension.getFieldMapped();
			} else {
				field = OlapConstant.getFieldMap().get(dimension.getNumber());
			}

			if (first) {
				first = false;
			} else {
				sql.append(" and ");
			}

			viewId = getRequest().getOlapQuery().getViews().get(dimension.getNumber());
			sql.appendIn(field, dimension.getMemberId(viewId, numbers).toArray());
		}

		try (@SuppressWarnings("deprecation")
		DataSet ds = DB.queryDataSet("queryOtherData", BgBaseConstant.epm, sql)) {

			Dimension dimension = null;
			Member member = null;
			for (Row row : ds) {
				metas = new String[dimensions.size()];
				value = null;

				int dimensionCount = dimensions.size();
				for (int i = 0; i < dimensionCount; i++) {
					dimension = dimensions.get(i);
					member = dimension.getMember(row.getLong(i + 1));
					// An id with no member in the cached dimension fails the whole query with an
					// error naming the dimension and the raw id.
					if (member == null) {
						throw new KDBizException(ResManager.loadResFormat("维度“%1”下指定ID“%2”的维度成员不存在。", "KDOtherDataQueryThread_0", "epm-eb-olap", dimension.getName(), row.getString(i + 1)));
					}

					metas[i] = member.getNumber();
				}

				// Only text and date types set a value; for any other type, or when conversion
				// throws, value stays null and the cell is still added. Conversion errors are only
				// recorded in the stats.
				dataType = row.getString("fdatatype");
				try {
					if (MetricDataTypeEnum.TEXT.getIndex().equals(dataType)) {
						value = KDValue.valueOf(row.getString("fdata"));
					} else if (MetricDataTypeEnum.DATE.getIndex().equals(dataType)) {
						value = KDValue.valueOf(row.getDate("fdata"));
					} else if (MetricDataTypeEnum.ENUM.getIndex().equals(dataType)) {
					}
				} catch (Throwable e) {
					getParameter().getStats().addInfo("data trans error" + e.getMessage());
				}

				cell = KDCell.of(metas);
				cell.setValue(value);

				result.getCells().add(cell);
			}

			result.setResult(1);
		} catch (Exception e) {
			getLog().error("budget-olap-log : ", e);
			throw new KDBizException(e.getMessage());
		} finally {
			getParameter().getStats().addInfo("end olap query thread.");
			getLog().info(getParameter().getStats().toString());
		}

		return result;
	}

	/**
	 * Collects requested member numbers per dimension across all queries of the request,
	 * deduplicated in first-seen order, or returns null when the model has no metric dimension.
	 * For the metric dimension only members whose cached data type is text, date or enum are kept,
	 * and ids missing from the cache are skipped. computeIfAbsent creates an entry even when
	 * nothing is added, so a set can be empty; doQuery skips those.
	 */
	protected Map<String, Set<String>> getRequestMember() {
		Dimension metric = getCube().getModelCache().getDimension(SysDimensionEnum.Metric.getNumber());
		if (metric == null) {
			return null;
		}

		Map<String, Set<String>> memberMap = Maps.newHashMapWithExpectedSize(32);
		Set<String> numbers = null;
		Member member = null;

		for (IKDQuery query : getRequest().getOlapQuery().getQueries()) {
			for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
				numbers = memberMap.computeIfAbsent(dimension.getNumber(), k -> Sets.newLinkedHashSetWithExpectedSize(100));

				if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
					for (kd.epm.eb.common.model.Member memberItem : dimension.getMembers()) {
						member = metric.getMember(memberItem.getId());
						if (member == null) {
							continue;
						}

						if (MetricDataTypeEnum.TEXT.getIndex().equals(member.getDatatype()) 
								|| MetricDataTypeEnum.DATE.getIndex().equals(member.getDatatype() )
								|| MetricDataTypeEnum.ENUM.getIndex().equals(member.getDatatype())) {
							numbers.add(memberItem.getNumber());
						}
					}	
				} else {
					for (kd.epm.eb.common.model.Member memberItem : dimension.getMembers()) {
						numbers.add(memberItem.getNumber());	
					}
				}
			}
		}

		return memberMap;
	}
	
	/**
	 * When this returns false, doQuery returns the empty result with code 9.
	 */
	protected boolean hasTable(String tableName) {
		return SqlBatchUtils.hasTable(tableName);
	}
}
