/*
 * Loads one model's metadata from the entity tables into memory when constructed and then answers
 * only from memory. The loading order matters. Dimensions come first so views can find their
 * dimension by id. Views come before members so that analysis members can register in their view.
 * Datasets come before the dataset-dimension rows that fill their lists. Rows are sorted by dseq,
 * and that order becomes the order of dimensions, members and dataset dimensions.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;

/** 从实体表加载的体系缓存 */
public class ModelCacheHelper implements IModelCacheHelper {
    private final Model model;
    /**
     * Insertion order follows dseq, so getDimIndexMap without a dataset numbers dimensions in that
     * order.
     */
    private final Map<String, Dimension> dims = new LinkedHashMap<>();
    private final Map<Long, Dimension> dimIds = new HashMap<>();
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>();
    /**
     * Business model id to (dimension number to view id); a second view for the same dimension and
     * business model overwrites the first.
     */
    private final Map<Long, Map<String, Long>> busModelViews = new HashMap<>();

    public ModelCacheHelper(Long modelId) {
        DynamicObject m = QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype", filter("id", modelId));
        if (m == null) {
            // An unknown model id stops construction, so a cache entry for it is never created.
            throw new KDBizException(ResManager.loadResFormat("体系“%1”不存在。", "ModelCacheHelper_0", "epm-eb-olap", modelId));
        }
        model = Model.of(m);
        // Sorted by dseq before insertion so that dims keeps that order.
        List<DynamicObject> rows = sorted(QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,fieldmapped,membermodel,dseq,keeptree,isorder", filter("model", modelId)));
        for (DynamicObject row : rows) {
            Dimension d = new Dimension();
            d.id = row.getLong("id");
            d.number = row.getString("number");
            d.name = row.getString("name");
            d.shortNumber = row.getString("shortnumber");
            d.fieldMapped = row.getString("fieldmapped");
            d.memberModel = row.getString("membermodel");
            d.keepTree = row.getBoolean("keeptree");
            d.order = row.getBoolean("isorder");
            dims.put(d.number, d);
            dimIds.put(d.id, d);
        }
        for (DynamicObject row : QueryServiceHelper.query("epm_dimensionview", "id,number,dimension,businessmodel", filter("model", modelId))) {
            // The view's dimension must be one loaded above; the dimension column holds its id.
            Dimension d = dimIds.get(row.getLong("dimension"));
            View v = new View(row.getLong("id"), row.getString("number"), d, row.getLong("businessmodel"));
            d.views.put(v.id, v);
            busModelViews.computeIfAbsent(v.busModelId, k -> new HashMap<>()).put(d.number, v.id);
        }
        for (Dimension d : dims.values()) {
            // Run only after all views exist, since loadMembers puts analysis members into
            // d.views.
            loadMembers(d);
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel", filter("model", modelId))) {
            Dataset ds = Dataset.of(row);
            ds.busModelId = row.getLong("businessmodel");
            datasets.put(ds.id, ds);
        }
        // When there are no datasets the query is skipped instead of being sent with an empty in
        // filter.
        for (DynamicObject row : datasets.isEmpty() ? new ArrayList<DynamicObject>() : sorted(QueryServiceHelper.query("eb_datasetdim",
                "dataset,dimension,dseq", new QFilter[]{new QFilter("dataset", "in", datasets.keySet())}))) {
            // The rows are sorted by dseq across all datasets, so each dataset's dimensions are
            // appended in dseq order.
            datasets.get(row.getLong("dataset")).dimensions.add(dimIds.get(row.getLong("dimension")));
        }
    }

    /**
     * Single equality filter, wrapped in the array form the query helpers take.
     */
    private static QFilter[] filter(String field, Object value) {
        return new QFilter[]{new QFilter(field, "=", value)};
    }

    private static List<DynamicObject> sorted(Collection<DynamicObject> rows) {
        List<DynamicObject> list = new ArrayList<>(rows);
        // List.sort is stable, so rows with the same dseq keep the order the query returned.
        list.sort(Comparator.comparingInt(r -> r.getInt("dseq")));
        return list;
    }

    /**
     * Builds the member tree in two passes over the same rows. The first pass creates every
     * member, because a parent row may come after its child. The second pass links parents and
     * registers members. A final preorder walk fills the number index.
     */
    private void loadMembers(Dimension d) {
        // memberModel names the entity that holds this dimension's member rows.
        QFilter[] qf = {new QFilter("model", "=", model.id), new QFilter("dimension", "=", d.id)};
        List<DynamicObject> rows = sorted(QueryServiceHelper.query(d.memberModel,
                "id,number,name,longnumber,parent,isleaf,level,dseq,aggoperation,dataset,datatype,partindex,view", qf));
        Map<Long, Member> byId = new HashMap<>();
        for (DynamicObject row : rows) {
            Member m = new Member();
            m.id = row.getLong("id");
            m.number = row.getString("number");
            m.name = row.getString("name");
            m.longNumber = row.getString("longnumber");
            m.leaf = row.getBoolean("isleaf");
            m.level = row.getInt("level");
            m.aggOperation = row.getString("aggoperation");
            long ds = row.getLong("dataset"), view = row.getLong("view");
            // An id of 0 means no dataset or view and is stored as null, which isAnalyzeMember and
            // getDatasetId rely on.
            m.datasetId = ds == 0L ? null : ds;
            m.viewId = view == 0L ? null : view;
            m.datatype = row.getString("datatype");
            m.partIndex = row.getInt("partindex");
            byId.put(m.id, m);
        }
        List<Member> roots = new ArrayList<>();
        for (DynamicObject row : rows) {
            Member m = byId.get(row.getLong("id"));
            // A parent id not among these rows, such as 0, gives null and makes the member a root.
            m.parent = byId.get(row.getLong("parent"));
            if (m.parent == null) {
                roots.add(m);
            } else if (m.viewId == null || m.parent.viewId != null) {
                m.parent.children.add(m);
            }
            d.memberIds.put(m.id, m);
            if (m.viewId != null) {
                d.viewMembers.add(m);
                View v = d.views.get(m.viewId);
                // An analysis member whose view was not loaded stays reachable by id and in
                // viewMembers, but through no view.
                if (v != null) {
                    v.members.put(m.number, m);
                }
            }
        }
        // Roots and children are both in dseq order, so the walk gives a dseq-ordered preorder of
        // each tree.
        List<Member> preorder = new ArrayList<>();
        for (Member r : roots) {
            r.collect(preorder, false);
        }
        for (Member m : preorder) {
            // Analysis members reached by the walk are dropped here; they are found only through
            // their View.
            if (m.viewId == null) {
                d.members.put(m.number, m);
            }
        }
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String number) {
        return number == null ? null : dims.get(number);
    }

    @Override
    public Dimension getDimension(Long id) {
        return id == null ? null : dimIds.get(id);
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset ds = getDataSet(datasetId);
        // Returns a copy, so callers cannot reorder or change the dataset's list; an unknown
        // dataset gives an empty list.
        return ds == null ? new ArrayList<>() : new ArrayList<>(ds.dimensions);
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        // A LinkedHashSet keeps first-seen order across the datasets and drops a dimension shared
        // by two datasets.
        Set<Dimension> set = new LinkedHashSet<>();
        for (Dataset ds : datasets.values()) {
            if (ds.busModelId != null && ds.busModelId.equals(busModelId)) {
                set.addAll(ds.dimensions);
            }
        }
        return new ArrayList<>(set);
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        for (Dimension d : getDimensionList(datasetId)) {
            map.put(d.number, d);
        }
        return map;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(BaseCache::getNumber).toArray(String[]::new);
    }

    @Override
    public Map<String, Integer> getDimIndexMap(boolean offsetOne) {
        // Covers every model dimension in dseq order; with offsetOne true the first dimension gets
        // 1 instead of 0.
        return indexMap(dims.values(), offsetOne);
    }

    @Override
    public Map<String, Integer> getDimIndexMap(Long datasetId, boolean offsetOne) {
        return indexMap(getDimensionList(datasetId), offsetOne);
    }

    private static Map<String, Integer> indexMap(Collection<Dimension> list, boolean offsetOne) {
        Map<String, Integer> map = new HashMap<>();
        int i = offsetOne ? 1 : 0;
        for (Dimension d : list) {
            map.put(d.number, i++);
        }
        return map;
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        return datasetId == null ? null : datasets.get(datasetId);
    }

    @Override
    public Member getMember(String dimNumber, String number) {
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(number);
    }

    @Override
    public Member getMember(String dimNumber, Long id) {
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(id);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(viewId, number);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        List<Member> list = new ArrayList<>();
        Member m = getMember(dimNumber, viewId, number);
        if (m == null) {
            return list;
        }
        RangeEnum r = RangeEnum.getRangeByVal(range);
        if (r.self) {
            list.add(m);
        }
        if (r == RangeEnum.CHILDREN || r == RangeEnum.ICHILDREN) {
            list.addAll(m.children);
        } else if (r == RangeEnum.DESCENDANTS || r == RangeEnum.ALL) {
            for (Member c : m.children) {
                c.collect(list, false);
            }
        } else if (r == RangeEnum.LEAF) {
            list.addAll(m.getLeaf());
        }
        return list;
    }

    @Override
    public Collection<Member> getMembers(String dimNumber, Set<String> numbers) {
        // A null view means only base members are found.
        return getMembers(dimNumber, null, numbers);
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Set<String> numbers) {
        List<Member> list = new ArrayList<>();
        for (String n : numbers) {
            Member m = getMember(dimNumber, viewId, n);
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    @Override
    public Member getMemberOffset(String dimNumber, String number, int offset) {
        Member m = getMember(dimNumber, number);
        if (m == null) {
            return null;
        }
        Dimension d = getDimension(dimNumber);
        List<Member> same = new ArrayList<>();
        for (Member o : d.members.values()) {
            if (o.level == m.level && !o.number.equals(d.getNoneNumber())) {
                same.add(o);
            }
        }
        int i = same.indexOf(m) + offset;
        return i < 0 || i >= same.size() ? null : same.get(i);
    }

    @Override
    public Set<String> getLeafOfNumbers(Member member) {
        Set<String> set = new LinkedHashSet<>();
        // Leaf numbers in preorder, with duplicates removed.
        for (Member m : member.getLeaf()) {
            set.add(m.number);
        }
        return set;
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset ds = getDataSet(datasetId);
        return ds == null ? null : ds.busModelId;
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        // Returns a copy so callers may add entries, as getViewsByDataSetIncludeBase does; an
        // unknown or null business model gives an empty map.
        return new HashMap<>(busModelViews.getOrDefault(busModelId, new HashMap<>()));
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        return getViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId) {
        // Dimensions without a view get 0. The map can also hold views of business model
        // dimensions that this dataset does not use.
        Map<String, Long> map = getViewsByDataSet(datasetId);
        for (Dimension d : getDimensionList(datasetId)) {
            map.putIfAbsent(d.number, 0L);
        }
        return map;
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        return getViewsByBusModel(busModelId).get(dimNumber);
    }

    @Override
    public Long getAnalyzeMemberViewId(Long baseViewId, Member member) {
        // An analysis member's own view wins over baseViewId; base members and null keep
        // baseViewId.
        return member == null || member.viewId == null ? baseViewId : member.viewId;
    }
}
