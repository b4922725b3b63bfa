package kd.epm.eb.olap.impl.ext.expr.face;

import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;

/** 分析列表达式：在单元格上计算 */
public interface IAnalyseExpr {
    /** key 为当前单元格的成员组合，dimIndex 为维度下标（从 0 起） */
    Object calc(MembersKey key, Map<MembersKey, IKDCell> cells, Map<String, Integer> dimIndex);
}
