/*
 * Singleton front for reading cells; both methods forward to the OlapManager singleton.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/** 取数服务 */
public class OlapCommService {
    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    /** 范围内有值的单元格（可修改的列表） */
    public List<BGCell> queryList(QueryRequest request) {
        // Copying into a new ArrayList lets the caller add or remove cells.
        return new ArrayList<>(OlapManager.getInstance().queryList(request));
    }

    /** 范围内的单元格，规则左侧单元格取规则计算值 */
    public List<BGCell> queryByRule(AlgoCalcRequest request) {
        // The list from algoCalc is returned as it is, not copied.
        return OlapManager.getInstance().algoCalc(request);
    }
}
