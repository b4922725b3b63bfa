/*
 * Writes one info log line per call, listing the model, dataset, user, dimension numbers and each
 * deleted cell's member numbers with its old value.
 */
package kd.epm.eb.olap.impl.data;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;

/** 数据操作日志：记录被删除的数据 */
public class CubeDataLog {
    private static final Log log = LogFactory.getLog(CubeDataLog.class);

    private static final CubeDataLog INSTANCE = new CubeDataLog();

    public static CubeDataLog get() {
        return INSTANCE;
    }

    public void log(Long modelId, IOlapData olapData, List<IKDCell> deletes) {
        // Example: model 1, dataset 2, user 3, dimensions [A, B] and one cell [x, y] with old
        // value 10 give "budget-data-log : delete model=1, dataset=2, user=3, dims=[A, B]; [x,
        // y]=10". An empty delete list still logs the header part.
        StringBuilder str = new StringBuilder("budget-data-log : delete model=").append(modelId)
                .append(", dataset=").append(olapData.getDatasetId()).append(", user=").append(olapData.getModifierId())
                .append(", dims=").append(Arrays.toString(olapData.getUseDimension()));
        for (IKDCell cell : deletes) {
            str.append("; ").append(Arrays.toString(cell.getMeta().getNumber())).append('=').append(cell.getOldValue());
        }
        log.info(str.toString());
    }
}
