package kd.epm.eb.olap.api.dataSource;

/** 多维数据服务器 */
public interface IKDOlapServer {
    IKDOlapSession getSession(Long cubeId);

    /** shared 为 false 时新建会话 */
    IKDOlapSession getSession(Long cubeId, boolean shared);
}
