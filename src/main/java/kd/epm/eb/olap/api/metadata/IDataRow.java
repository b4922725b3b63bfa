/*
 * A data column in drill analysis, identified by an index and typed by DataRowEnum, with an
 * expression, a lead and dimension-to-member metas. A custom column points to another column
 * through getRefIndex. The calculation metas start from the column's own members and grow through
 * addCalcMetas. getExtMetas and getExpr resolve the members an expression refers to, using the
 * model cache, the other data rows and the common dimensions.
 */
package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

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

    /** 自定义列引用的数据列 */
    String getRefIndex();

    /** 计算用的维度成员（列维度成员、引用列的成员） */
    Map<String, String> getCalcMetas();

    void addCalcMetas(String dimNumber, String memberNumber);

    /** 表达式引用的、需额外查询的成员：维度编码 -> 成员编码 */
    Map<String, Set<String>> getExtMetas(IModelCacheHelper modelHelper, Map<String, IDataRow> dataRows, Map<String, String> commDims);

    void setExpression(String expression);

    /** 表达式中的成员引用；为空时表达式按数据列序号计算 */
    Collection<?> getExpressions();

    /** 成员引用表达式，无引用时为 null */
    IAnalyseExpr getExpr(MembersKey key, Map<String, Integer> dimIndex);
}
