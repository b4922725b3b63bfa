package kd.epm.eb.olap.impl.dataSource;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.impl.base.KDProperties;

/** 多维数据请求 */
public class KDOlapRequest implements IKDOlapRequest {
    private static final long serialVersionUID = 1L;

    private Long cubeId;
    private IOlapData olapData;
    private IOlapQuery olapQuery;
    private final KDProperties properties = new KDProperties();

    @Override
    public Long getCubeId() {
        return cubeId;
    }

    @Override
    public void setCubeId(Long cubeId) {
        this.cubeId = cubeId;
    }

    /** 只有一个服务器 */
    @Override
    public String getOlapServerName() {
        return KDServerManager.DEFAULT_SERVER;
    }

    @Override
    public IOlapData getOlapData() {
        return olapData;
    }

    @Override
    public void setOlapData(IOlapData olapData) {
        this.olapData = olapData;
    }

    @Override
    public IOlapQuery getOlapQuery() {
        return olapQuery;
    }

    @Override
    public void setOlapQuery(IOlapQuery olapQuery) {
        this.olapQuery = olapQuery;
    }

    @Override
    public IKDProperties getProperties() {
        return properties;
    }

    /** 复制请求：查询条件与属性各自独立 */
    @Override
    public IKDOlapRequest copy() {
        KDOlapRequest copy = new KDOlapRequest();
        copy.cubeId = cubeId;
        copy.olapData = olapData;
        copy.olapQuery = olapQuery == null ? null : olapQuery.copy();
        copy.properties.copyProperty(properties);
        return copy;
    }
}
