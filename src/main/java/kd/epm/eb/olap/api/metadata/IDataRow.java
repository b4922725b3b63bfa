package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.olap.enums.DataRowEnum;

/** 钻取分析的数据列 */
public interface IDataRow extends Serializable {
    String getIndex();

    DataRowEnum getDataRowType();

    String getExpression();

    String getLead();

    /** 维度编码 -> 成员编码 */
    Map<String, String> getMetas();

    Map<String, Long> getDimensionViews();

    IDataRow copy();
}
