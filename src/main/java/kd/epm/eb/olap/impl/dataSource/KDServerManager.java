/*
 * Serves OLAP servers by name from a singleton. Each server is created lazily, once per name. A
 * server hands out sessions per cube id, either cached and shared or fresh. A session is both the
 * session and the cube, and it resolves its model cache on every call. query checks each request
 * with QueryUtils, runs it through KDDataQuery and merges all cells into one view. get runs a
 * query on a copy marked IGNORE_SAVE, and execute passes the request's data and properties to
 * CubeDataAgent for saving.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDOlapSession;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataAgent;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.KDQueryView;
import kd.epm.eb.olap.impl.query.kd.KDDataQuery;
import kd.epm.eb.olap.impl.utils.QueryUtils;

/** 多维数据服务器管理：按名称取服务器，服务器按体系给出会话 */
public class KDServerManager {
    /**
     * Package-private so KDOlapRequest.getOlapServerName can return it; it is also the key that a
     * null server name maps to.
     */
    static final String DEFAULT_SERVER = "kd";

    private static final KDServerManager INSTANCE = new KDServerManager();

    private final Map<String, IKDOlapServer> servers = new ConcurrentHashMap<>();

    public static KDServerManager getInstance() {
        return INSTANCE;
    }

    public IKDOlapServer getServer(String name) {
        // A null name maps to the default server, and ConcurrentHashMap.computeIfAbsent creates at
        // most one Server per name, even under concurrent calls.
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
            // Shared sessions are cached per cube id, so repeated calls return the same Session;
            // with shared false, each call builds a new uncached Session. ConcurrentHashMap
            // rejects a null key, so a null cubeId cannot be used for a shared session.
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
            // The cache is looked up through ModelCacheContext on each call instead of being
            // stored, so the session itself holds only the cube id.
            return ModelCacheContext.getOrCreate(cubeId);
        }

        /** 逐个请求校验、查询，合并结果 */
        @Override
        public IKDQueryView query(IKDOlapRequest[] requests) {
            IKDQueryView view = new KDQueryView(this);
            // A null array is treated as empty and yields an empty view.
            for (IKDOlapRequest request : requests == null ? new IKDOlapRequest[0] : requests) {
                QueryUtils.check(this, request);
                // Each request is checked before it is queried, and each gets its own KDDataQuery
                // with a fresh LogStats; cells are appended in request order.
                view.addCells(KDDataQuery.get(new LogStats("budget-olap-log : ")).doQuery(this, request).getCells());
            }
            return view;
        }

        /** 只读取数：查询副本，不回写 */
        @Override
        public IKDQueryView get(IKDOlapRequest request) {
            // Setting IGNORE_SAVE on a copy leaves the caller's properties unchanged, because
            // KDOlapRequest.copy gives the copy its own properties.
            IKDOlapRequest copy = request.copy();
            copy.getProperties().setPropertyValue("IGNORE_SAVE", KDValue.valueOf(Boolean.TRUE.toString()));
            return query(new IKDOlapRequest[] {copy});
        }

        /** 保存请求中的数据 */
        @Override
        public CubeDataResult execute(IKDOlapRequest request) {
            return CubeDataAgent.get().save(this, request.getOlapData(), request.getProperties(), null);
        }
    }
}
