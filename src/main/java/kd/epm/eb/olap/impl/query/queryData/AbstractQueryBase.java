/*
 * Runs a query as a Callable whose call() delegates to the subclass's doQuery(). Whether doQuery
 * returns or throws, call() counts down an optional CountDownLatch, so a caller waiting on several
 * tasks is released even when one fails. The latch has to be set through setCdl before the task
 * runs for that countdown to happen. The parameter, cube and request are fixed at construction.
 */
package kd.epm.eb.olap.impl.query.queryData;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/** 查询任务：结果 1 为成功 */
public abstract class AbstractQueryBase implements Callable<CubeDataResult> {
    private static final Log log = LogFactory.getLog(AbstractQueryBase.class);

    private final QueryParameter parameter;
    private final IKDCube cube;
    private final IKDOlapRequest request;
    /**
     * Optional; when it is null, call() skips the countdown.
     */
    private CountDownLatch cdl;

    public AbstractQueryBase(QueryParameter parameter, IKDCube cube, IKDOlapRequest request) {
        this.parameter = parameter;
        this.cube = cube;
        this.request = request;
    }

    public QueryParameter getParameter() {
        return parameter;
    }

    public IKDCube getCube() {
        return cube;
    }

    public IKDOlapRequest getRequest() {
        return request;
    }

    protected Log getLog() {
        return log;
    }

    public CountDownLatch getCdl() {
        return cdl;
    }

    public void setCdl(CountDownLatch cdl) {
        this.cdl = cdl;
    }

    @Override
    public CubeDataResult call() throws Exception {
        try {
            return doQuery();
        } finally {
            if (cdl != null) {
                cdl.countDown();
            }
        }
    }

    protected abstract CubeDataResult doQuery();
}
