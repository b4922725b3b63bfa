/*
 * Runs a calculation request rule by rule: each rule is calculated through OlapManager, the stored
 * values of the same scope are read back, and only the differing cells are saved before the next
 * rule runs. Settings are fields set before doService; any runtime failure queues the request with
 * this template for retry and is rethrown.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.RuleRetryService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/** 规则计算并写入：逐条执行规则（后一条读到前一条写入的结果），只写值有变化的单元格 */
public class CalcBizTemplate {
    private boolean calcOneRule;
    private boolean returnChangeData;
    private OlapWriteOption writeOption;

    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    /** 只执行请求中的第一条规则 */
    public void setCalcOneRule(boolean calcOneRule) {
        this.calcOneRule = calcOneRule;
    }

    /** 返回写入的变化单元格（否则返回最后一条规则的计算结果） */
    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public void setWriteOption(OlapWriteOption writeOption) {
        this.writeOption = writeOption;
    }

    public List<BGCell> doService(AlgoCalcRequest request) {
        try {
            List<Dimension> dims = ModelCacheContext.getOrCreate(request.getModelId()).getDimensionList(request.getDatasetId());
            List<RuleDto> rules = request.getRules() == null ? Collections.emptyList() : request.getRules();
            List<BGCell> changed = new ArrayList<>(), calc = new ArrayList<>();
            // Truncation applies only with more than one rule; with no rules nothing runs and
            // empty lists are returned.
            for (RuleDto rule : calcOneRule && rules.size() > 1 ? rules.subList(0, 1) : rules) {
                // Each rule runs in its own single-rule request, so one rule's results never mix
                // into another's overlay.
                calc = OlapManager.getInstance().algoCalc(new AlgoCalcRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(),
                        request.getMemberInfo(), Collections.singletonList(rule), request.getOptions()));
                QueryRequest old = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
                old.setViewMap(request.getViewMap());
                // Stored values are read after the calculation and before the save, so they
                // include what earlier rules wrote.
                List<BGCell> diff = AlgoCalcUtils.getOnlyNewChangeCell(OlapManager.getInstance().queryList(old), calc, dims);
                // A null write option means default options; changed gathers every rule's accepted
                // cells, so a cell changed by two rules appears twice.
                changed.addAll(OlapManager.getInstance().saveList(new SaveRequest(request.getModelId(), request.getDatasetId(), diff),
                        writeOption == null ? new OlapWriteOption() : writeOption));
            }
            return returnChangeData ? changed : calc;
        } catch (RuntimeException e) {
            // Registers this instance so a retry keeps the same settings; a retry that fails again
            // registers itself again.
            RuleRetryService.getInstance().addErrorCalc(request, this);
            throw e;
        }
    }
}
