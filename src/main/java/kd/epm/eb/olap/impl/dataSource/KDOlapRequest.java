/*
 * Holds everything one multidimensional request needs: the cube id, the data to write, the query,
 * the properties and a random id. It also keeps a map from dimension to the member numbers that
 * business rules reference. copy shares the data, the view and the rule-reference map, but gives
 * the copy its own query and properties. copy(orgNumbers) builds on copy and narrows each query's
 * entity dimension to the given organisations. getRefMember collects member numbers per dimension
 * from the query, and getRefMemberByCalc filters the rule references against a cube's model cache.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.metadata.OlapData;
import kd.epm.eb.olap.impl.query.KDQuery;

/** 多维数据请求 */
public class KDOlapRequest implements IKDOlapRequest {
    private static final long serialVersionUID = 1L;

    private Long cubeId;
    private IOlapData olapData;
    private IOlapQuery olapQuery;
    private final KDProperties properties = new KDProperties();
    /**
     * A new UUID is generated for each constructed request, and copy() carries it over, so a copy
     * reports the same id as its source.
     */
    private String id = UUID.randomUUID().toString();
    private transient IKDQueryView view;
    /**
     * Starts as an empty map so getRefMemberByCalc returns an empty result when BizRuleManager has
     * not set anything; setRefMemberByCalc replaces the map rather than filling it, and copies
     * share whichever map is current.
     */
    private Map<String, Set<String>> refMemberByCalc = new HashMap<>();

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
        // The query is copied so that copy(orgNumbers) can clear and rebuild the copy's queries
        // without touching this request's queries.
        copy.olapQuery = olapQuery == null ? null : olapQuery.copy();
        copy.properties.copyProperty(properties);
        copy.id = id;
        copy.view = view;
        copy.refMemberByCalc = refMemberByCalc;
        return copy;
    }

    @Override
    public IKDOlapRequest copy(Set<String> orgNumbers) {
        // Requires olapQuery to be non-null: the copy's query is cleared here, and the loop below
        // reads this request's original queries.
        IKDOlapRequest copy = copy();
        copy.getOlapQuery().clearQuery();
        for (IKDQuery query : olapQuery.getQueries()) {
            KDQuery q = new KDQuery();
            q.setId(query.getId());
            for (Dimension dim : query.getDimension()) {
                // Only the entity dimension is copied before filtering, so the original query
                // keeps all its members; other dimensions are added as the same objects. Example:
                // entity members {A,B,C} with orgNumbers {B} leaves only B in the copy.
                if (SysDimensionEnum.Entity.getNumber().equals(dim.getNumber())) {
                    dim = dim.copy();
                    dim.getMembers().removeIf(m -> !orgNumbers.contains(m.getNumber()));
                }
                q.addDimension(dim);
            }
            // A query whose entity members all fall outside orgNumbers is dropped. Example: entity
            // {A,B} with orgNumbers {X} adds no query for that id.
            if (!q.getMemberNums(SysDimensionEnum.Entity.getNumber()).isEmpty()) {
                copy.getOlapQuery().addQuery(q);
            }
        }
        return copy;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public IOlapData from(IOlapQuery query, List<IKDCell> cells) {
        // Builds the data for the current user from the query's business model, dataset, used
        // dimensions and dimension map, together with the given cells.
        return OlapData.of(UserUtils.getUserId(), query.getBusModelId(), query.getDatasetId(), query.getUseDimension(), query.getDimensionMap(), cells);
    }

    @Override
    public IKDQueryView getView() {
        return view;
    }

    /** 由 BizRuleManager 设置 */
    public void setRefMemberByCalc(Map<String, Set<String>> refMemberByCalc) {
        this.refMemberByCalc = refMemberByCalc;
    }

    @Override
    public Map<String, Set<String>> getRefMemberByCalc(IKDCube cube, boolean onlyLeaf) {
        Map<String, Set<String>> refs = new HashMap<>();
        refMemberByCalc.forEach((dim, numbers) -> {
            for (String number : numbers) {
                Member member = cube.getModelCache().getMember(dim, number);
                if (member != null && (!onlyLeaf || member.isLeaf())) {
                    refs.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(number);
                }
            }
        });
        return refs;
    }

    @Override
    public Map<String, Set<String>> getRefMember() {
        // Requires olapQuery to be non-null; numbers are merged per dimension across all queries,
        // and each LinkedHashSet keeps the order in which numbers were first seen.
        Map<String, Set<String>> refs = new HashMap<>();
        for (IKDQuery query : olapQuery.getQueries()) {
            for (Dimension dim : query.getDimension()) {
                refs.computeIfAbsent(dim.getNumber(), k -> new LinkedHashSet<>()).addAll(query.getMemberNums(dim.getNumber()));
            }
        }
        return refs;
    }
}
