/*
 * Validates an OLAP query request against its cube before the query runs, and throws a
 * KDBizException with a localized message at the first rule that fails. The checks run in a fixed
 * order. First come the null checks on the cube, request and query. Next come the business model
 * and dataset ids, unless the request properties say to ignore the dataset. Then the list of used
 * dimensions must be non-empty and each entry must belong to the business model. Last, each query
 * is checked for its dimension count and for non-empty members.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;

public class QueryUtils {

    public static void check(IKDCube cube, IKDOlapRequest request){
        if (cube == null || request == null) {
            throw new KDBizException(ResManager.loadKDString("查询请求参数不能为空。", "KDDataQueryAgent_0", "epm-eb-olap"));
        }
        // 查询对象不能为空
        if (request.getOlapQuery() == null) {
            throw new KDBizException(ResManager.loadKDString("查询请求参数不能为空。", "KDDataQueryAgent_0", "epm-eb-olap"));
        }
        // When this flag is set, the id checks are skipped and the allowed dimension set becomes
        // the request's own dimensions, so the membership check below passes for every used
        // dimension.
        boolean ignBusModel = PropertyUtils.isIgnDataset(request.getProperties());
        if (!ignBusModel) {
            // A zero business model id counts as missing, but the dataset id below is rejected
            // only when null, so a zero dataset id passes.
            if (request.getOlapQuery().getBusModelId() == null
                    || request.getOlapQuery().getBusModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("查询请求中业务模型不能为空。", "KDDataQueryAgent_1", "epm-eb-olap"));
            }
            if (request.getOlapQuery().getDatasetId() == null) {
                throw new KDBizException(ResManager.loadKDString("查询请求中数据集不能为空。", "KDDataQueryAgent_2", "epm-eb-olap"));
            }
        }

        if (request.getOlapQuery().getUseDimensions() == null
                || request.getOlapQuery().getUseDimensions().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询请求中的维度范围不能为空。", "KDDataQueryAgent_3", "epm-eb-olap"));
        }

        List<Dimension> dimensions = request.getOlapQuery().getUseDimensions();
        // Allowed dimension numbers come from the business model, e.g. a model with Account,
        // Entity and Period and a request using Account and Version fails on Version.
        Set<String> allDimensions = (ignBusModel ? dimensions : cube.getModelCache().getDimensionListByBusModel(request.getOlapQuery().getBusModelId()))
                .stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        // Joined only to show the used dimensions in the count-mismatch message.
        String useDimStr = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.joining(","));
        for (Dimension dimension : dimensions) {
            // The entity dimension is exempt, so a request may use it even when the business
            // model's list lacks it.
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            if (!allDimensions.contains(dimension.getNumber())) {
                throw new KDBizException(ResManager.loadResFormat("查询请求中有业务模型中不存在的维度“%1”。", "KDDataQueryAgent_4", "epm-eb-olap", dimension.getNumber()));
            }
        }

        int queryCount = request.getOlapQuery().getQueries().size();
        for (int i = 0; i < queryCount; i++) {
            IKDQuery query = request.getOlapQuery().getQueries().get(i);

            // Only counts are compared: a query may carry fewer dimensions than the used list but
            // not more, e.g. three used dimensions and a query with four fails, and the message
            // lists both sets.
            if (dimensions.size() < query.getDimension().size()) {
                String reqStr = query.getDimension().stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.joining(","));
                throw new KDBizException(ResManager.loadResFormat("查询请求的维度数量“%1”与体系维度数量“%2”不一致。", "KDDataQueryAgent_5", "epm-eb-olap", reqStr, useDimStr));
            }

            for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                // Every dimension in every query needs at least one member; the first empty one
                // found ends the check.
                if (dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                    throw new KDBizException(ResManager.loadResFormat("查询请求中编码为“%1”维度的维度成员为空。", "KDDataQueryAgent_6", "epm-eb-olap", dimension.getNumber()));
                }
            }
        }

    }
}
