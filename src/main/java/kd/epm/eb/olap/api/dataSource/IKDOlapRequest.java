package kd.epm.eb.olap.api.dataSource;

import java.io.Serializable;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;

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
}
