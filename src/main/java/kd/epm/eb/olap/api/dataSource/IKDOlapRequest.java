/*
 * Describes one request against a cube: the cube id, the data to save or the query to run, shared
 * properties and an id. Sessions receive it through query, get and execute. The copy methods
 * produce independent requests, one of them narrowed to given organizations, and from turns query
 * results back into data to save. The two reference methods report, per dimension, which members
 * the calculations or conditions touch.
 */
package kd.epm.eb.olap.api.dataSource;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;

/** 多维数据请求：保存的数据或查询 */
public interface IKDOlapRequest extends Serializable {
    Long getCubeId();

    void setCubeId(Long cubeId);

    String getOlapServerName();

    IOlapData getOlapData();

    void setOlapData(IOlapData olapData);

    IOlapQuery getOlapQuery();

    void setOlapQuery(IOlapQuery olapQuery);

    IKDProperties getProperties();

    IKDOlapRequest copy();

    /** 只查询给定组织的副本，不含这些组织的查询条件被去掉 */
    IKDOlapRequest copy(Set<String> orgNumbers);

    String getId();

    /** 查询结果转为保存的数据 */
    IOlapData from(IOlapQuery olapQuery, List<IKDCell> cells);

    /** 比较用的原视图，可为空 */
    IKDQueryView getView();

    /** 计算公式引用的成员：维度编码 -> 成员编码 */
    Map<String, Set<String>> getRefMemberByCalc(IKDCube cube, boolean onlyLeaf);

    /** 查询条件中的成员：维度编码 -> 成员编码 */
    Map<String, Set<String>> getRefMember();
}
