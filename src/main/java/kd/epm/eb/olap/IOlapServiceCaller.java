/*
 * Defines the calls into the multidimensional data service. Most calls take an IKDOlapRequest:
 * saves return a CubeDataResult, reads return cells, and execute returns nothing. Some overloads
 * take the cube, business model and dataset ids with the platform's save or select command
 * instead. A separate call checks a cube dimension for data on given member ids.
 */
package kd.epm.eb.olap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;

/**
 * 多维数据服务：保存、查询、执行
 */
public interface IOlapServiceCaller {
    CubeDataResult save(IKDOlapRequest request);

    /**
     * Overload taking explicit cube, business model and dataset ids, a save command, the cells and
     * the modifier id.
     */
    CubeDataResult save(Long cubeId, SaveCommandInfo saveInfo, CellSet cellSets, Long modifierId, Long busModelId, Long datasetId);

    /** 累加保存 */
    CubeDataResult saveByAdd(IKDOlapRequest request);

    /** 只读查询（不回写） */
    List<IKDCell> queryByRead(IKDOlapRequest request);

    List<IKDCell> query(IKDOlapRequest request);

    /**
     * The query result comes back as a string-keyed map instead of cells.
     */
    Map<String, Object> query(Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo);

    List<IKDCell> get(IKDOlapRequest request);

    void execute(IKDOlapRequest request);

    /**
     * Float data comes back as string keys, each mapped to rows of FloatValue.
     */
    Map<String, List<List<FloatValue>>> floatData(IKDOlapRequest request);

    /**
     * Asks whether the cube holds data for any of the given member ids in one dimension.
     */
    boolean existData(Long cubeId, String dimensionNumber, Set<Long> memberIds);
}
