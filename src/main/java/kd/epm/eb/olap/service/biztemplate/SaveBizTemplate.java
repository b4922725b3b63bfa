/*
 * Saves only the cells whose value changes. It reads current values over the member ranges of the
 * incoming cells, and AlgoCalcUtils.getOnlyNewChangeCell keeps the incoming cells that differ.
 * Those cells are written through OlapManager.saveList, and whatever saveList returns is passed
 * back.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/** 保存单元格：与原值比较，只写有变化的单元格，返回写入的单元格 */
public class SaveBizTemplate {
    /**
     * Null until set; doService then writes with a new default OlapWriteOption.
     */
    private OlapWriteOption olapWriteOption;

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    public void setOlapWriteOption(OlapWriteOption olapWriteOption) {
        this.olapWriteOption = olapWriteOption;
    }

    public List<BGCell> doService(SaveRequest request) {
        // Null or empty input returns a new empty list without reading or writing.
        if (request.getCells() == null || request.getCells().isEmpty()) {
            return new ArrayList<>();
        }
        List<Dimension> dims = ModelCacheContext.getOrCreate(request.getModelId()).getDimensionList(request.getDatasetId());
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        for (BGCell cell : request.getCells()) {
            // The read scope is the per-dimension union over all incoming cells. For example,
            // cells (A,X) and (B,Y) give {A,B}x{X,Y}, so the old-value read may cover four cells.
            cell.getMemberMap().forEach((d, m) -> scope.computeIfAbsent(d, k -> new LinkedHashSet<>()).add(m));
        }
        List<BGCell> old = OlapManager.getInstance().queryList(new QueryRequest(request.getModelId(), request.getDatasetId(), scope));
        List<BGCell> changed = AlgoCalcUtils.getOnlyNewChangeCell(old, request.getCells(), dims);
        return OlapManager.getInstance().saveList(new SaveRequest(request.getModelId(), request.getDatasetId(), changed),
                olapWriteOption == null ? new OlapWriteOption() : olapWriteOption);
    }
}
