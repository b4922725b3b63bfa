/*
 * Read-only view of one model's metadata. Dimensions, members, datasets and views are resolved by
 * number or id. Datasets give the dimension order, business models give the view ids, and views
 * decide which member a number resolves to.
 */
package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/** 体系缓存：维度、成员、数据集、业务模型、视图 */
public interface IModelCacheHelper {
    Model getModelobj();

    Dimension getDimension(String number);

    /**
     * Looks up by database id instead of by number; null for an unknown or null id.
     */
    Dimension getDimension(Long id);

    /** 数据集的维度（按数据集中的顺序），未知数据集为空列表 */
    List<Dimension> getDimensionList(Long datasetId);

    /**
     * Union of the dimensions of every dataset in the business model, with duplicates removed.
     */
    List<Dimension> getDimensionListByBusModel(Long busModelId);

    Map<String, Dimension> getDimensionMap(Long datasetId);

    /**
     * Same order as getDimensionList, reduced to the dimension numbers.
     */
    String[] getDimensionNums(Long datasetId);

    /** 体系维度的位置（0 起；offsetOne 时从 1 起） */
    Map<String, Integer> getDimIndexMap(boolean offsetOne);

    Map<String, Integer> getDimIndexMap(Long datasetId, boolean offsetOne);

    Dataset getDataSet(Long datasetId);

    /** 成员，不存在时为 null */
    Member getMember(String dimNumber, String number);

    Member getMember(String dimNumber, Long id);

    /**
     * A viewId that names no view falls back to the base member with that number.
     */
    Member getMember(String dimNumber, Long viewId, String number);

    /** 按范围（RangeEnum 的 index）展开成员 */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    Collection<Member> getMembers(String dimNumber, Set<String> numbers);

    List<Member> getMembers(String dimNumber, Long viewId, Set<String> numbers);

    /** 同层成员中向后（负数向前）偏移 offset 个的成员，越界为 null */
    Member getMemberOffset(String dimNumber, String number, int offset);

    /**
     * Numbers of the member's leaf descendants, or the member's own number if it is a leaf.
     */
    Set<String> getLeafOfNumbers(Member member);

    Long getBusModelByDataSet(Long datasetId);

    /** 业务模型的维度视图：维度编码 -> 视图id */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    Map<String, Long> getViewsByDataSet(Long datasetId);

    /** 数据集所有维度的视图，无视图的维度为 0（基础成员） */
    Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId);

    Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber);

    /**
     * Picks the member's own view for an analysis member, otherwise returns baseViewId unchanged.
     */
    Long getAnalyzeMemberViewId(Long baseViewId, Member member);
}
