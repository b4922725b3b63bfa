/*
 * Splits incoming cells into inserts, updates and deletes by matching them against existing fact
 * rows. The match uses query(), keyed by org member id plus dimension combination. It runs insert,
 * update and delete in that order, either inside a new transaction or directly, depending on
 * ignTransaction. addTo routes updates to CubeDataUpdateAddTo and sends every matched cell to the
 * update list without comparing values. For matched cells with an empty value, a parameter decides
 * between deleting the row and writing zero. Unmatched cells with an empty value are dropped. The
 * processed cells are returned in the result, and deletes can be logged.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataLog;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 数据保存外观对象，支持累加更新、不走事务、删除或塞零值等场景。
 */
public class CubeDataFacade extends AbstractDataFacade {

	private static final Log log = LogFactory.getLog(CubeDataFacade.class);
	/**
	 * Must be set before saveData runs. When true, a matched cell goes to updates even if its
	 * value is empty or unchanged.
	 */
	private boolean addTo = false;

	public void setAddTo(boolean addTo) {
		this.addTo = addTo;
	}

	public boolean isAddTo() {
		return this.addTo;
	}

	/**
	 * When true, the three write steps run without a surrounding transaction.
	 */
	private boolean ignTransaction = false;

	public void setIgnTransaction(boolean ignTransaction) {
		this.ignTransaction = ignTransaction;
	}

	public boolean isIgnTransaction() {
		return ignTransaction;
	}

	/**
	 * 数据保存外观对象。
	 * 
	 * @param cube
	 *            cube对象。
	 * @param olapData
	 *            组合对象。
	 * @param factTable
	 *            事实表。
	 * @param cells
	 *            数据对象。
	 * @param context
	 *            请求上下文对象。
	 * @param stats
	 *            日志对象。
	 */
	public CubeDataFacade(IKDCube cube, IOlapData olapData, String factTable, List<IKDCell> cells,
			RequestContext context, LogStats stats) {
		super(cube, olapData, factTable, cells, context, stats);
	}

	/**
	 * 数据保存。
	 * 
	 * @return 保存结果。
	 */
	@Override
	protected CubeDataResult saveData() {
		CubeDataResult result = new CubeDataResult();

		// An empty input returns a fresh result without running check or query.
		if (this.getCells() == null || this.getCells().isEmpty()) {
			return result;
		}

		this.getStats().addInfo(
				"begin save cubeData. factTable = " + this.getFactTable() + "; dataSize = " + this.getCells().size());

		try {
			this.check();

			/* 组织数据。 */
			List<IKDCell> ups = new LinkedList<>();
			List<IKDCell> news = new LinkedList<>();
			List<IKDCell> deletes = new LinkedList<>();

			// Keys have the form orgId + "!" + fdimid, the same format CubeDataQuery builds.
			Map<String, IKDCell> queries = this.query();//查询已存在的数据
			//queries里面有值代表的是更新，没值代表的是新增
			if (queries.isEmpty()) {
				// When nothing exists, every cell goes to news unfiltered. CubeDataAddnew then
				// skips those with an empty value itself.
				news.addAll(this.getCells());//查询不到就是新增
			}
			else {
				
				IKDCell oldCell = null;
				String cellKey = null;

				Member member = null;
				// The org member is looked up by number on the Entity dimension, without a view.
				// An unknown number throws and aborts the whole save.
				Dimension orgDim = this.getCube().getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
				int orgIndex = this.getOlapData().getOrgDimIndex();
				for (IKDCell cell : this.getCells()) {
					member = orgDim.getMember(cell.getMeta().getNumber()[orgIndex]);
					if (member == null) {
						throw new KDBizException(
								ResManager.loadResFormat("维度“%1”下指定编码“%2”的维度成员不存在。", "CubeDataFacade_6",
										"epm-eb-olap", orgDim.getName(), cell.getMeta().getNumber()[orgIndex]));
					}

					// For example, org member id 1001 and dimension key 55 give "1001!55".
					cellKey = member.getId() + "!" + cell.getDimKey(this.getOlapData());//组织id + 维度组合id
					oldCell = queries.get(cellKey);//从key直接拿到cell
					
					if (oldCell != null) {//数据已存在
						// The row id and the stored value are copied onto the incoming cell. The
						// update writers need the id, and numeric updates use the old value as a
						// match condition.
						cell.setId(oldCell.getId());
						cell.setOldValue(oldCell.getValue());//记录原值
						
						if (this.isAddTo()) {
							ups.add(cell);
							continue;
						}
						//更新或者删除，
						if (cell.getValue() == null || cell.getValue().isEmpty()) {
							// The parameter chooses between deleting the row and overwriting it
							// with zero.
							if (BgParamUtils.isRemoveBudgetData()) {
								deletes.add(cell);//删除数据
							}
							//塞空值模式
							else {
								cell.setValue(KDValue.valueOf(BigDecimal.ZERO));//塞入 0
								ups.add(cell);
							}
							continue;
						}
						
						// Cells whose value equals the stored one are left out of every list.
						if (!cell.compareValue(oldCell)) {
							ups.add(cell);
						}
						continue;
					}

					// A new cell with no value produces no insert.
					if (cell.getValue() == null || cell.getValue().isEmpty()) {
						continue;
					}

					news.add(cell);
				}
			}

			// Returns early when nothing needs writing, which also skips result filling and delete
			// logging.
			if (news.isEmpty() && ups.isEmpty() && deletes.isEmpty()) {
				return result;
			}
            //是否使用事务,如果不要使用事务,直接执行,如果使用事务,进入事务。
			if (this.isIgnTransaction()) {
				this.execute(news, ups, deletes, result);
			}
			else {
				this.executeByTrans(news, ups, deletes, result);
			}
			
			// 返回数据更新结果。
			result.getCells().addAll(news);
			result.getCells().addAll(ups);
			result.getCells().addAll(deletes);

			// 写入数据操作日志。
			if (!deletes.isEmpty() && BgParamUtils.isWriteDataOperationLog()) {
				// The delete log is written only when deletes exist and the log parameter is
				// enabled.
				CubeDataLog.get().log(this.getCube().getModelCache().getModelobj().getId(), this.getOlapData(),
						deletes);// 打印cubeDataLog
			}
		}
		finally {
			// The end marker is recorded even when the save throws.
			this.getStats().add("end save cubeData.");
		}

		return result;
	}

	/**
	 * 执行事务数据保存。
	 * 
	 * @param news
	 *            新增数据。
	 * @param ups
	 *            更新数据。
	 * @param deletes
	 *            删除数据。
	 * @param result
	 *            保存结果。
	 */
	private void executeByTrans(List<IKDCell> news, List<IKDCell> ups, List<IKDCell> deletes, CubeDataResult result) {
		// requiresNew opens a transaction of its own for the three steps.
		try (TXHandle tx = TX.requiresNew()) {
			/* 开始事务代码。 */
			try {
				this.executeAddNew(news, result);
				this.executeUpdate(ups, result);
				this.executeDelete(deletes, result);
			}
			catch (Exception ex) {
				// 如果发生异常，则回滚事务。
				log.error("budget-data-log : ", ex);
				// Result code 9 and the message are set before rethrowing. markRollback then makes
				// all three steps roll back together. The rethrown KDBizException carries only the
				// original message.
				result.setResult(9);
				result.setMessage(ex.getMessage());

				tx.markRollback();

				throw new KDBizException(ex.getMessage());
			}
			/* 提交事务代码。 */
		}
	}

	/**
	 * 执行数据保存（不使用事务）。
	 * 
	 * @param news
	 *            新增数据。
	 * @param ups
	 *            更新数据。
	 * @param deletes
	 *            删除数据。
	 * @param result
	 *            保存结果。
	 */
	private void execute(List<IKDCell> news, List<IKDCell> ups, List<IKDCell> deletes, CubeDataResult result) {

		// Without a transaction, steps that finished before a failure stay applied.
		try {
			this.executeAddNew(news, result);
			this.executeUpdate(ups, result);
			this.executeDelete(deletes, result);
		}
		catch (Exception ex) {
			log.error("budget-data-log : ", ex);
			result.setResult(9);
			result.setMessage(ex.getMessage());
			throw new KDBizException(ex.getMessage());
		}
	}


	@Override
	protected boolean hasNumericData() {
		// Always numeric, so the writers use fvalue rather than fdata/fdatatype.
		return true;
	}
	
	@Override
	protected int[] executeUpdate(List<IKDCell> cells, CubeDataResult result) {
		// addTo picks the additive update writer, otherwise the plain writer is used. Both get the
		// same arguments.
		if (this.isAddTo()) {
			return CubeDataUpdateAddTo.get(this.getCube(), this.getOlapData(), this.getDatasetId(), result,
					this.hasNumericData()).execute(this.getFactTable(), cells);
		}
		else {
			return CubeDataUpdate.get(this.getCube(), this.getOlapData(), this.getDatasetId(), result,
					this.hasNumericData()).execute(this.getFactTable(), cells);
		}
	}
	
	
	private void check() {
		// A missing cube is reported with the "system id" message.
		if (this.getCube() == null) {
			throw new KDBizException(
					ResManager.loadKDString("数据保存错误，体系id不能为空或者为0。", "CubeDataFacade_0", "epm-eb-olap"));
		}
		
		if (this.getFactTable() == null) {
			throw new KDBizException(
					ResManager.loadKDString("数据保存错误，数据事实表不能为空。", "CubeDataFacade_1", "epm-eb-olap"));
		}
	}
}
