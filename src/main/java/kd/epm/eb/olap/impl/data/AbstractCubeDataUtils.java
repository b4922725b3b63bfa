/*
 * Drives the save of one batch of OLAP cells. save validates its inputs and calls the subclass
 * hook beforeSave. It then walks the cells of the olap data and drops those that are not detail
 * members for the edit views or that fall under a data lock. Each remaining cell the modifier may
 * write is handed to addCell, and afterSave runs last. The permission and lock checks are each
 * skipped when the inherited properties say to ignore them. The result object is shared with
 * subclasses through setResult and getResult and is returned at the end; run delegates to save so
 * an instance can be handed to a thread.
 */
package kd.epm.eb.olap.impl.data;

import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

public abstract class AbstractCubeDataUtils extends KDProperties implements Runnable {
	private static final long serialVersionUID = -2422334403726809308L;
	
	private static final Log log = LogFactory.getLog(AbstractCubeDataUtils.class);
	
	private IKDCube cube = null;
	protected IKDCube getCube() {
		return cube;
	}
	
	private IOlapData olapData = null;
	protected IOlapData getOlapData() {
		return olapData;
	}
	
	private RequestContext context = null;
	
	public RequestContext getContext() {
		return context;
	}

	public void setContext(RequestContext context) {
		this.context = context;
	}

	private Map<String, Long> viewIds = null;
	
	public void setViewIds(Map<String, Long> viewIds) {
		this.viewIds = viewIds;
	}

	/**
	 * Loads the edit view ids of the business model on first use when none were set, so olapData
	 * must already be non-null.
	 */
	public Map<String, Long> getViewIds() {
		if (this.viewIds == null) {
			this.viewIds = BusinessModelServiceHelper.getEditViewIds(getOlapData().getBusModelId());
		}
		return this.viewIds;
	}

	private CubeDataResult result = new CubeDataResult();
	
	protected void setResult(CubeDataResult result) {
		this.result = result;
	}

	protected CubeDataResult getResult() {
		return result;
	}

	/**
	 * copyProperty copies in the flags that PropertyUtils later reads, such as whether to ignore
	 * write permission or data locks.
	 */
	public AbstractCubeDataUtils(IKDCube cube, IOlapData olapData, IKDProperties properties) {
		this.cube = cube;
		this.olapData = olapData;
		this.copyProperty(properties);
	}
	
	@Override
	public void run() {
		save();
	}
	
	public CubeDataResult save() {
		
		if ((getCube() == null) || (getOlapData() == null)) {
			throw new KDBizException(ResManager.loadKDString("数据保存失败，参数为空。",
			        "AbstractCubeDataUtils_0", "epm-eb-olap", new Object[0]));
		}
		
		this.beforeSave();
		
		IModelCacheHelper cacheHelper = getCube().getModelCache();
		String[] useDimension = getOlapData().getUseDimension();
		IKDCell cell = null;
		Iterator<IKDCell> cells = getOlapData().getCells().iterator();
		// Stays null when write permission is ignored, and isHasPerm then lets every cell through.
		IMemberPermCache memberPermCache = null;
		if (!PropertyUtils.isIgnWritePerm(this)) {
			memberPermCache = MemberPermCacheServiceHelper.build(
					getOlapData().getModifierId(),
					getCube().getId(),
					getOlapData().getBusModelId(),
					useDimension);
		}
		
		IBgmdDataLockCache dataLockCache = null;
		int[] lockDimIndexes = null;
		{//加锁效验
			if(!PropertyUtils.isIgnDataLock(this)){
				dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(cacheHelper.getModelobj().getId(), getOlapData().getBusModelId());
				Map<String, Integer> controlDimNumberMap = BgmdDataLockUtils.getControlDimNumberMap();
				// lockDimIndexes maps each control dimension's slot to that dimension's position
				// in useDimension. For example, control map {A→0, B→1} with useDimension [B, X, A]
				// gives [2, 0]. A slot whose dimension is not in useDimension keeps 0.
				lockDimIndexes = new int[controlDimNumberMap.size()];
				for(int i = 0; i < useDimension.length; i++){
					String number = useDimension[i];
					if(controlDimNumberMap.containsKey(number)){
						lockDimIndexes[controlDimNumberMap.get(number)] = i;
					}
				}
			}
		}
		
		while (cells.hasNext()) {
			cell = cells.next();
			// Non-detail cells are skipped before locks or permission are checked, and a lock
			// check only runs when the lock cache was built.
			if (!cell.isDetail(cacheHelper, useDimension, getViewIds())
					|| dataLockCache != null && cell.isLock(dataLockCache, lockDimIndexes)) {
				continue;
			}
			
			if (isHasPerm(memberPermCache, useDimension, cell)) {
				this.addCell(cell);
			}
		}
		
		this.afterSave();
		
		return getResult();
	}
	
	private boolean isHasPerm(IMemberPermCache memberPermCache, String[] useDimension, IKDCell cell) {
		if (memberPermCache == null) {
			return true;
		}
		return cell.hasWrite(memberPermCache, useDimension);
	}

	protected abstract void beforeSave();
	
	protected abstract void addCell(IKDCell cell);
	
	protected abstract void afterSave();
}
