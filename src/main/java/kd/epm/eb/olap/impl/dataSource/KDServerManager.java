package kd.epm.eb.olap.impl.dataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDOlapSession;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.data.CubeDataAgent;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/** 多维数据服务器管理：按名称取服务器，服务器按体系给出会话 */
public class KDServerManager {
    static final String DEFAULT_SERVER = "kd";

    private static final KDServerManager INSTANCE = new KDServerManager();

    private final Map<String, IKDOlapServer> servers = new ConcurrentHashMap<>();

    public static KDServerManager getInstance() {
        return INSTANCE;
    }

    public IKDOlapServer getServer(String name) {
        return servers.computeIfAbsent(name == null ? DEFAULT_SERVER : name, n -> new Server());
    }

    private static class Server implements IKDOlapServer {
        private final Map<Long, IKDOlapSession> sessions = new ConcurrentHashMap<>();

        @Override
        public IKDOlapSession getSession(Long cubeId) {
            return getSession(cubeId, true);
        }

        @Override
        public IKDOlapSession getSession(Long cubeId, boolean shared) {
            return shared ? sessions.computeIfAbsent(cubeId, Session::new) : new Session(cubeId);
        }
    }

    /** 体系上的会话 */
    private static class Session implements IKDOlapSession, IKDCube {
        private final Long cubeId;

        Session(Long cubeId) {
            this.cubeId = cubeId;
        }

        @Override
        public Long getId() {
            return cubeId;
        }

        @Override
        public IModelCacheHelper getModelCache() {
            return ModelCacheContext.getOrCreate(cubeId);
        }

        // 查询与取数在查询路径（KDDataQuery）完成后接入
        @Override
        public IKDQueryView query(IKDOlapRequest[] requests) {
            throw new KDBizException(ResManager.loadKDString("数据查询暂不支持。", "KDServerManager_0", "epm-eb-olap"));
        }

        @Override
        public IKDQueryView get(IKDOlapRequest request) {
            throw new KDBizException(ResManager.loadKDString("数据查询暂不支持。", "KDServerManager_0", "epm-eb-olap"));
        }

        /** 保存请求中的数据 */
        @Override
        public CubeDataResult execute(IKDOlapRequest request) {
            return CubeDataAgent.get().save(this, request.getOlapData(), request.getProperties(), null);
        }
    }
}
