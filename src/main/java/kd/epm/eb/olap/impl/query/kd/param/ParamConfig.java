/*
 * Builds the XML schema an OLAP engine reads for a budget cube, and fills a map with the data
 * inputs that the schema refers to by name. getSchema writes a Schema element with StAX. It holds
 * a Table parameter for the fact data (budgetFact) and one per dimension, a Dimension element per
 * dimension, and a BudgetCube with a DimensionUsage per dimension and one summed measure.
 * getSchemaParam puts inputs into the shared schemaParams map under the same names: fact inputs
 * under budgetFact, and one member input per dimension keyed by its number. Every step skips the
 * dimensions that hasOptimizeDimension marks, so the OPTIMIZE_TAG_ properties and the org check
 * must not change between building the schema and building the parameters. buildDataFactSql and
 * getCubeMeta build a fact-table select and its row layout, with column lists that match one
 * another.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IMemberFilter;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

/**
 * 参数配置
 */
public class ParamConfig implements IParamConfig {

    private static final Log log = LogFactory.getLog(ParamConfig.class);

    /**
     * Static factory; it does the same as calling the constructor with the given manager.
     */
    public static ParamConfig get(ParamManager manager) {
        return new ParamConfig(manager);
    }

    /**
     * Supplies parameter values through getParamValue and is handed to the lazily created
     * ParamCheck; buildSchema throws if it is null.
     */
    private ParamManager manager = null;

    public ParamManager getManager() {
        return manager;
    }

    public ParamConfig(ParamManager manager) {
        this.manager = manager;
    }

    /**
     * 事实表参数名称
     */
    public static final String FACT_NAME = "budgetFact";

    /**
     * 获取 schema 信息配置语句
     */
    @Override
    public InputStream getSchema(QueryParameter parameter, DatasetParameter datasetParam) {
        String schema =  buildSchema(parameter, datasetParam);
        if (schema == null) {
            throw new KDBizException(ResManager.loadKDString("OLAP的schema配置信息错误，参数不能为空", "ParamConfig_0", "epm-eb-olap", new Object[0]));
        }
        // The bytes are UTF-8 to match the encoding declared in the XML header written by
        // buildSchema.
        return new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8));
    }

    private String buildSchema(QueryParameter parameter, DatasetParameter datasetParam) {
        if (getManager() == null || parameter == null) {
            throw new KDBizException(ResManager.loadKDString("OLAP的schema配置信息错误，参数不能为空", "ParamConfig_0", "epm-eb-olap", new Object[0]));
        }
        String schema = null;
        OutputStream os = null;
        XMLStreamWriter writer = null;
        try {
            os = new ByteArrayOutputStream();
            // XML is written into an in-memory buffer; that buffer is decoded as UTF-8 once the
            // document is complete.
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("Schema");
            writer.writeAttribute("name", "KDOLAP");
            // 参数配置
            outParams(writer, parameter, datasetParam);
            // 维度
            List<Dimension> dimensions = datasetParam.getDimension();
            // The Entity dimension is switched to a flat model before its Dimension element is
            // written, so its Level gets no parentColumn; the change is made on the Dimension
            // object held by datasetParam, so it stays for later readers of that object.
            for (Dimension dim : dimensions) {
                if (SysDimensionEnum.Entity.getNumber().equals(dim.getNumber())) {
                    dim.setTreeModel(false);
                }
                dimensionCommon(writer, dim, parameter);
            }
            // Cube
            schemaCube(writer, datasetParam);

            writer.writeEndElement();
            writer.writeEndDocument();
            // Flushes the writer so the whole document is in the buffer before it is read as a
            // string.
            writer.flush();
            schema = ((ByteArrayOutputStream) os).toString(StandardCharsets.UTF_8);

        } catch (XMLStreamException ex) {
            throw new KDBizException(ResManager.loadKDString("Schema配置参数构建错误", "ParamConfig_5", "epm-eb-olap", new Object[0]));
        } finally {
            // Closes the writer first, then the stream; failures here are only logged, so a schema
            // already built is still returned.
            if (writer != null) {
                try {
                    writer.close();
                } catch (XMLStreamException ex) {
                    log.error("budget-olap-log : build schema error.", ex);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    log.error("budget-olap-log : build schema error.", ex);
                }
            }
        }
        return schema;
    }

    @Override
    public String getParamValue(String key) {
        return getManager().getParamValue(key);
    }

    /**
     * 输出schema-parameter参数配置
     *
     * @throws XMLStreamException
     */
    protected void outParams(XMLStreamWriter writer, QueryParameter parameter, DatasetParameter datasetParam) throws XMLStreamException {
        if (writer == null || parameter == null || datasetParam == null) {
            throw new KDBizException(ResManager.loadKDString("OLAP的schema配置信息错误，参数不能为空", "ParamConfig_0", "epm-eb-olap", new Object[0]));
        }

        // DATA_FACT_TABLES must be present as a comma-separated value. However many tables it
        // lists, only one fact parameter, budgetFact, is declared below.
        String cubeTables = getParamValue("DATA_FACT_TABLES");
        if (cubeTables == null) {
            throw new KDBizException(ResManager.loadKDString("LAP的schema配置信息错误，数据的事实表不能为空", "ParamConfig_6", "epm-eb-olap", new Object[0]));
        }
        String[] tables = cubeTables.split(",");
        if (tables == null || tables.length == 0) {
            throw new KDBizException(ResManager.loadKDString("LAP的schema配置信息错误，数据的事实表不能为空", "ParamConfig_6", "epm-eb-olap", new Object[0]));
        }
        // The fact data parameter; buildCubeInfo stores the fact Input array under this same name.
        writer.writeStartElement("Parameter");
        writer.writeAttribute("name", FACT_NAME);
        writer.writeAttribute("type", "Table");
        writer.writeEndElement();

        List<Dimension> dimensions = datasetParam.getDimension();
        for (Dimension dimension : dimensions) {
            // Optimized dimensions get no table parameter. The same skip happens in
            // dimensionCommon, schemaCube and buildCubeInfo, so declared parameters and supplied
            // inputs line up.
            if (hasOptimizeDimension(dimension.getNumber())) {
                continue;
            }
            writer.writeStartElement("Parameter");
            writer.writeAttribute("name", dimension.getNumber());
            writer.writeAttribute("type", "Table");
            writer.writeEndElement();
        }
    }

    /**
     * 输出schema-Dimension参数配置
     *
     * @throws XMLStreamException
     */
    protected void dimensionCommon(XMLStreamWriter writer, Dimension dimension, QueryParameter parameter) throws XMLStreamException {
        if (writer == null || dimension == null || dimension.getNumber() == null || parameter == null) {
            throw new KDBizException(ResManager.loadKDString("OLAP的schema配置信息错误，参数不能为空", "ParamConfig_0", "epm-eb-olap", new Object[0]));
        }

        if (hasOptimizeDimension(dimension.getNumber())) {
            return;
        }

        // The element is named by the short number, while its table attribute is the long number,
        // which matches the Parameter name from outParams and the schemaParams key. fid is the
        // member key column.
        writer.writeStartElement("Dimension");
        writer.writeAttribute("name", dimension.getShortNumber());
        writer.writeAttribute("primaryKey", "fid");
        writer.writeAttribute("table", dimension.getNumber());

        writer.writeStartElement("Hierarchy");
        writer.writeAttribute("name", dimension.getShortNumber() + " hierarchy");

        writer.writeStartElement("Level");
        writer.writeAttribute("name", dimension.getShortNumber() + " Level");
        writer.writeAttribute("column", "fid");
        // fparent makes the level parent-child. This is never set for Entity, because buildSchema
        // turns its tree model off first.
        if (dimension.isTreeModel()) {
            writer.writeAttribute("parentColumn", "fparent");
        }
        // 是否排序
        if (dimension.isOrder()) {
            writer.writeAttribute("orderBy", "fnumber");
        }
        // Every level maps the member property name to the fnumber column.
        writer.writeStartElement("Property");
        writer.writeAttribute("name", "name");
        writer.writeAttribute("column", "fnumber");
        writer.writeEndElement();

        // Extra properties depend on the system dimension. weight is added for Account,
        // ChangeType, DataType and AuditTrail, disableAgg for Metric, and bpType for BudgetPeriod.
        if (hasWeight(dimension)) {
            writer.writeStartElement("Property");
            writer.writeAttribute("name", "weight");
            writer.writeAttribute("column", "fweight");
            writer.writeEndElement();
        }

        if (hasAggregate(dimension)) {
            writer.writeStartElement("Property");
            writer.writeAttribute("name", "disableAgg");
            writer.writeAttribute("column", "faggregate");
            writer.writeEndElement();
        }

        if (hasProperty(dimension)) {
            writer.writeStartElement("Property");
            writer.writeAttribute("name", "bpType");
            writer.writeAttribute("column", "fbptype");
            writer.writeEndElement();
        }

        // Closes Level, Hierarchy and Dimension, in that order.
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * True only for the Account, ChangeType, DataType and AuditTrail system dimensions; false for
     * null.
     */
    public static boolean hasWeight(Dimension dimension) {
        if (dimension == null) {
            return false;
        }
        return hasWeight(dimension.getNumber());
    }

    private static boolean hasWeight(String dimensionNumber) {
        if (dimensionNumber == null) {
            return false;
        }
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.DataType.getNumber().equals(dimensionNumber)
                || (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the Metric dimension, which is the only one given the faggregate column.
     */
    public static boolean hasAggregate(Dimension dimension) {
        if (dimension == null || dimension.getNumber() == null) {
            return false;
        }
        return SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber());
    }

    /**
     * True only for the BudgetPeriod dimension, which is the only one given the fbptype column.
     */
    public static boolean hasProperty(Dimension dimension) {
        if (dimension == null || dimension.getNumber() == null) {
            return false;
        }
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber());
    }

    /**
     * Schema->Cube参数配置
     *
     * @throws XMLStreamException
     */
    protected void schemaCube(XMLStreamWriter writer, DatasetParameter dataSetParam) throws XMLStreamException {

        if (writer == null || dataSetParam == null) {
            throw new KDBizException(ResManager.loadKDString("OLAP的schema配置信息错误，参数不能为空", "ParamConfig_0", "epm-eb-olap", new Object[0]));
        }

        // The cube reads its rows from the budgetFact table parameter.
        writer.writeStartElement("Cube");
        writer.writeAttribute("name", "BudgetCube");
        writer.writeAttribute("table", FACT_NAME);

        List<Dimension> dimensions = dataSetParam.getDimension();
        for (Dimension dim : dimensions) {
            if (hasOptimizeDimension(dim.getNumber())) {
                continue;
            }
            writer.writeStartElement("DimensionUsage");
            writer.writeAttribute("name", dim.getShortNumber());
            // The foreign key is the fact-table column that holds this dimension's member id.
            writer.writeAttribute("foreignKey", getDimUsageField(dim));
            writer.writeEndElement();
        }

        measure(writer); // 度量

        writer.writeEndElement();
    }

    @Override
    public boolean hasOptimizeDimension(String dimensionNumber) {
        if (dimensionNumber == null) {
            return false;
        }
        boolean re = false;
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) && !getCheck().hasOrgDim()) {
            re = true;
        } else {
            String dimTag = "OPTIMIZE_TAG_" + dimensionNumber;
            IKDValue propertyValue = getProperties().getPropertyValue(dimTag);
            if (propertyValue != null
                    && OlapConstant.OPTIMIZE_VALUE_TRUE.equals(propertyValue.getString())) {
                re = true;
            }
        }
        return re;
    }

    @Override
    public boolean hasOptimizeDimensionBySN(String dimensionShortNumber) {
        if (dimensionShortNumber == null) {
            return false;
        }
        boolean re = false;
        if (SysDimensionEnum.Entity.getShortNumber().equals(dimensionShortNumber) && !getCheck().hasOrgDim()) {
            re = true;
        } else {
            String dimTag = "OPTIMIZE_TAG_" + dimensionShortNumber;
            IKDValue propertyValue = getProperties().getPropertyValue(dimTag);
            if (propertyValue != null
                    && OlapConstant.OPTIMIZE_VALUE_TRUE.equals(propertyValue.getString())) {
                re = true;
            }
        }
        return re;
    }

    @Override
    public boolean hasOptimizeEntity() {
        return hasOptimizeDimension(SysDimensionEnum.Entity.getNumber());
    }

    /**
     * dim字段
     */
    protected String getDimUsageField(Dimension dimension) {
        // System dimensions use the fixed field map. Any other dimension falls back to 'f' plus
        // its mapped field; for example, a mapped field dim1 gives column fdim1.
        String field = OlapConstant.getFieldMap().get(dimension.getNumber());
        if (field == null) {
            field = 'f' + dimension.getFieldMapped();
        }
        return field;
    }

    /**
     * Schema->Measure
     *
     * @throws XMLStreamException
     */
    protected void measure(XMLStreamWriter writer) throws XMLStreamException {
        if (writer == null) {
            throw new KDBizException(ResManager.loadKDString("OLAP的schema配置信息错误，参数不能为空", "ParamConfig_0", "epm-eb-olap", new Object[0]));
        }
        // A single measure va sums the fvalue column, which getCubeMeta also places as the last
        // column.
        writer.writeStartElement("Measure");
        writer.writeAttribute("name", "va");
        writer.writeAttribute("column", "fvalue");
        writer.writeAttribute("aggregator", "sum");
        writer.writeEndElement();
    }

    @Override
    public Map getSchemaParam(QueryParameter parameter, DatasetParameter datasetParam, IKDOlapRequest request) {
        // Fills the shared map in place and returns that same map. Entries from earlier calls stay
        // unless the same key is written again.
        buildCubeInfo(getSchemaParams(), parameter, datasetParam, request);
        return getSchemaParams();
    }

    /**
     * Shared across calls; setSchemaParams replaces it with another map.
     */
    private Map schemaParams = new HashMap();

    public void setSchemaParams(Map schemaParams) {
        this.schemaParams = schemaParams;
    }

    @Override
    public Map getSchemaParams() {
        return schemaParams;
    }

    /**
     * 构造事实表、维度的数据对象集合
     */
    protected void buildCubeInfo(Map schemaParams, QueryParameter parameter, DatasetParameter datasetParam, IKDOlapRequest request) {

        if (schemaParams == null || parameter == null || datasetParam.getCube() == null) {
            throw new KDBizException(ResManager.loadKDString("OLAP的参数集合不能为空。", "ParamConfig_2", "epm-eb-olap", new Object[0]));
        }

        IKDCube cube = datasetParam.getCube();
        List<Dimension> dimensions = datasetParam.getDimension();
        // View ids are resolved once and then passed to every dimension's member input.
        Map<String, Long> views = getViewId(request, datasetParam);

        // 构造事实表数据
        List<Input> cubeInputs = getCubeInputs(parameter, datasetParam, request);
        // Stores the fact inputs as an array under budgetFact. The inputs come from getCubeInputs,
        // which returns an empty list here, so the array has length zero unless a subclass
        // overrides it.
        schemaParams.put(FACT_NAME, cubeInputs.toArray(new Input[cubeInputs.size()]));

        // A single filter, set up with the query parameter and request first, is shared by every
        // dimension's member input.
        IMemberFilter filter = getMemberFilter();
        filter.setQueryParameter(parameter);
        filter.setOlapRequest(request);

        for (Dimension dimension : dimensions) {
            if (hasOptimizeDimension(dimension.getNumber())) {
                continue;
            }
            schemaParams.put(dimension.getNumber(), getDimensionMemberInput(request, cube, dimension, filter, views));
        }
    }

    /**
     * 构造维度表数据
     */
    protected Input getDimensionMemberInput(IKDOlapRequest request, IKDCube cube, Dimension dimension, IMemberFilter filter, Map<String, Long> views) {
        // Builds a new DimensionMemberInput for each dimension; it gets the resolved view ids and
        // the shared filter.
        return new DimensionMemberInput().of(request, cube, dimension, filter, views);
    }

    /**
     * 重写方法：获取事实表的输入构造Input
     *
     * @return List<Input>
     */
    protected List<Input> getCubeInputs(QueryParameter parameter, DatasetParameter datasetParam, IKDOlapRequest request) {
        // Returns an empty list here. An overriding class can use buildDataFactSql, getCubeMeta
        // and buildFactInput to produce the fact inputs.
        return new ArrayList<>();
    }

    /**
     * 获取事实表的记录对象格式
     */
    protected RowMeta getCubeMeta(List<Dimension> dimensions) {
        // Column order must match the select list from buildDataFactSql. Both walk the same
        // dimension list, skip the same optimized dimensions and end with fvalue. Dimensions
        // outside the dataset still get a column, because the SQL selects a constant for them.
        List<Field> fields = new ArrayList<>();
        for (Dimension dimension : dimensions) {
            if (hasOptimizeDimension(dimension.getNumber())) {
                continue;
            }
            if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                fields.add(new Field('f' + dimension.getFieldMapped(), dimension.getNumber(), getDimDataType(), false));
                continue;
            }
            // System dimensions take their column name from the fixed field map, while
            // user-defined ones use 'f' plus the mapped field, the same rule as
            // getFieldByDimension.
            fields.add(new Field(OlapConstant.getFieldMap().get(dimension.getNumber()), dimension.getNumber(), getDimDataType(), false));
        }
        // 度量
        fields.add(new Field("fvalue", DataType.BigDecimalType));
        return new RowMeta(fields.toArray(new Field[fields.size()]));
    }

    /**
     * Type of every dimension column in the fact row meta; overriding it changes all of those
     * columns at once.
     */
    protected DataType getDimDataType() {
        return DataType.LongType;
    }

    /**
     * Uses the request's own views when the dataset id is null, zero, or the request's dataset.
     * Otherwise, if the dataset's business model matches the request's, it still uses the
     * request's views. Only a different model has its own view ids loaded: request model 10 with
     * dataset model 20 gives the views of model 20.
     */
    private Map<String, Long> getViewId(IKDOlapRequest request, DatasetParameter datasetParam) {
        Map<String, Long> viewIds = request.getOlapQuery().getViews();
        if (datasetParam.getDatasetId() == null
                || datasetParam.getDatasetId().longValue() == 0L
                || datasetParam.getDatasetId().equals(request.getOlapQuery().getDatasetId())
                ) {
            return viewIds;
        }
        DynamicObject dataset = datasetParam.getDataset();
        if (dataset != null) {
            Long busModelId = dataset.getDynamicObject("businessmodel").getLong("id");
            if (busModelId.equals(request.getOlapQuery().getBusModelId())) {
                return viewIds;
            }
            return BusinessModelServiceHelper.getViewIds(busModelId);
        }
        return viewIds;
    }

    /**
     * Logs the SQL with its parameters, then wraps them in a database input. cubeRowMeta must list
     * columns in the same order as the select.
     */
    protected Input buildFactInput(String dataTable, DataFactInfo factInfo, Member orgMember, RowMeta cubeRowMeta, IKDCube cube, LogStats stats) {
        String sql = factInfo.getSql().toString();
        Object[] sqlParams = factInfo.toArrays();
        log.info("budget-olap-log : " + sql + "; params =" + Arrays.toString(sqlParams));
        return new DbInput("olap", "epm", sql, sqlParams, cubeRowMeta);
    }

    /**
     * 生成事实表
     */
    protected DataFactInfo buildDataFactSql(IKDOlapRequest request,
                                            DatasetParameter datasetParam,
                                            String factTable,
                                            Long datasetId,
                                            Member currOrgUnit,
                                            List<Long> accountIds) {
        // Returns null when any argument is null, so callers must check the result before using
        // it.
        if( request==null || datasetParam ==null ||
                factTable==null || datasetId==null ||
                currOrgUnit==null || accountIds==null
                ){
            return null;
        }
        DataFactInfo info = new DataFactInfo();

        final IModelCacheHelper modelCacheHelper = datasetParam.getCube().getModelCache();
        final Long cubeId = modelCacheHelper.getModelobj().getId();
        final List<Dimension> dimensions = datasetParam.getDimension();
        final Dimension orgDim = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // Stays null unless PropertyUtils.isIgnDataset reports true, in which case it holds the
        // ids of the dimensions linked to datasetId. Dimensions outside that set are then selected
        // as their none member and left out of the filters and the group by.
        Set<Long> datasetDims = null;//null为忽略数据集判断
        if (PropertyUtils.isIgnDataset(request.getProperties())) {
            List<Dimension> dataDims = modelCacheHelper.getDimensionList(datasetId);
            datasetDims = dataDims.stream().map(BaseCache::getId).collect(Collectors.toSet());
        }
        boolean hasOrgId = false;
        boolean hasUserDefined = false;
        String field = null;
        // The Entity view id picks which org closure table is joined for a non-leaf org.
        Long viewId = request.getOlapQuery().getViews().get(SysDimensionEnum.Entity.getNumber());

        info.getSql().append("select ");
        for (Dimension dimension : dimensions) {
            if (hasOptimizeDimension(dimension.getNumber())) {
                continue;
            }
            hasUserDefined = BgDimensionServiceHelper.hasUserDefinedDimension(dimension);
            field = getFieldByDimension(hasUserDefined, dimension);
            // A dimension outside the dataset keeps its column position but selects the model's
            // none member id as a constant.
            if (datasetDims != null && !datasetDims.contains(dimension.getId())) {//维度未关联数据集
                Long noneId = getNoneMember(request.getCubeId()).get(dimension.getNumber());
                info.getSql().append(noneId).append(" as ").append(field).append(',');
                continue;
            } else if (hasUserDefined) {//自定义维度
                info.getSql().append("t.").append(field);
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) && getCheck().hasOrgDim() && !currOrgUnit.isLeaf()) {//实体维度，查询非叶子组织时
                hasOrgId = true;
                info.getSql().append(currOrgUnit.getId()).append(" as ").append(field);
            } else {
                info.getSql().append("t.").append(field);
            }
            info.getSql().append(',');
        }
        // Values are summed only for a non-leaf org when OlapConstant.hasGroupBy is on; the
        // matching group by is appended at the end.
        if (!currOrgUnit.isLeaf() && OlapConstant.hasGroupBy) {//传参查询非叶子组织时可启用SUM优化
            info.getSql().append("sum(t.fvalue) as fvalue");
        } else {
            info.getSql().append("t.fvalue");
        }
        info.getSql().append(" from ").append(factTable).append(" t ");
        // A leaf org filters on its own id. A non-leaf org joins the closure table and matches all
        // descendant rows through c.fid. In both cases the first bound parameter is the org id.
        if (currOrgUnit.isLeaf()) {
            info.getSql().append(" where t.forgunitid = ?");
        } else {//传参查询非叶子组织时需要关联全组织树闭包表
            info.getSql().append(" join ").append(OlapTableUtils.getDimClosureTable(cubeId, orgDim,  viewId)).append(" c on t.forgunitid = c.fchild");
            info.getSql().append(" where c.fid = ?");
        }
        info.getSqlParams().add(currOrgUnit.getId());
        // Account ids follow as batch placeholders. Parameters are added in the same order as
        // their placeholders in the SQL text.
        info.getSql().append(" and t.faccountid in (").append(SqlBatchUtils.getBatchParamsSql(accountIds.size())).append(')');
        info.getSqlParams().addAll(accountIds);

        // This pass handles only optimized, non-Entity dimensions that belong to the dataset. Each
        // one with a DEF_MEMBER_ID_ property is fixed to that member by an equality filter;
        // without the property, no filter is added.
        for (Dimension dimension: dimensions) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            hasUserDefined = BgDimensionServiceHelper.hasUserDefinedDimension(dimension);
            field = getFieldByDimension(hasUserDefined, dimension);
            if (datasetDims != null && !datasetDims.contains(dimension.getId())) {//未关联数据集，忽略优化维度过滤条件
                continue;
            }
            if (!hasOptimizeDimension(dimension.getNumber())) {
                continue;//非优化维度，忽略处理
            }
            IKDValue memberVal = getProperties().getPropertyValue("DEF_MEMBER_ID_" + dimension.getNumber());
            if (memberVal != null) {//优化维度，添加过滤条件
                info.getSql().append(" and t.").append(field).append(" = ?");
                // The stored member id is parsed as a long, so a non-numeric value throws
                // NumberFormatException here.
                info.getSqlParams().add(Long.valueOf(memberVal.getString()));
            }
        }

        if (!currOrgUnit.isLeaf() && OlapConstant.hasGroupBy) {//传参查询非叶子组织时可启用SUM优化
            // When summing, only metrics marked as aggregatable for this model are kept; cubeId
            // fills the subquery's placeholder.
            info.getSql().append(" and t.").append(OlapConstant.getFieldMap().get(SysDimensionEnum.Metric.getNumber())).append(" in (select fid from t_eb_structofmetric where fmodelid = ? and fisagg = 1)");
            info.getSqlParams().add(cubeId);
            info.getSql().append(" group by ");
            // The group-by columns are the select columns that are not constants. Optimized
            // dimensions, Entity when it was replaced by the org id, and dimensions outside the
            // dataset are skipped.
            for (Dimension dimension: dimensions) {
                if (hasOptimizeDimension(dimension.getNumber()) || (hasOrgId && SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()))) {
                    continue;
                }
                hasUserDefined = BgDimensionServiceHelper.hasUserDefinedDimension(dimension);
                field = getFieldByDimension(hasUserDefined, dimension);
                if (datasetDims != null && !datasetDims.contains(dimension.getId())) {//忽略非关联数据集维度
                    continue;
                }
                info.getSql().append("t.").append(field).append(',');
            }
            // Drops the comma after the last group-by column.
            info.getSql().setLength(info.getSql().length() - 1);
        }
        return info;
    }

    /**
     * User-defined dimensions map to 'f' plus their mapped field; all others use the fixed field
     * map.
     */
    private String getFieldByDimension(boolean hasUserDefined, Dimension dimension) {
        String field = null;
        if (hasUserDefined) {
            field = 'f' + dimension.getFieldMapped();
        } else {
            field = OlapConstant.getFieldMap().get(dimension.getNumber());
        }
        return field;
    }

    /**
     * Overridable factory for the filter that buildCubeInfo shares across all dimensions.
     */
    protected IMemberFilter getMemberFilter() {
        return new MemberFilter();
    }

    /**
     * Removes the optimize tag and both default-member properties. The dimension is then no longer
     * optimized, except Entity when there is no org dimension, and gets no default-member filter.
     */
    public void clearOptimize(String dimensionNumber){
        if (dimensionNumber == null) {
            return;
        }
        getProperties().removeProperty("OPTIMIZE_TAG_" + dimensionNumber );
        getProperties().removeProperty("DEF_MEMBER_NUM_" + dimensionNumber );
        getProperties().removeProperty("DEF_MEMBER_ID_" + dimensionNumber );
    }

    @Override
    public OlapConfig getSchemaConfig(IKDOlapRequest request) {
        // A new config is created for each call.
        OlapConfig config = new OlapConfig();
        // 是否让olap引擎拼接事实表sql
        config.BUILD_AUTOJOINFACTSQL = false;
        return config;
    }

    private IParamCheck check = null;

    @Override
    public IParamCheck getCheck() {
        // Created on first use from the current manager and reused afterwards.
        if( check == null ){
            check = new ParamCheck(getManager());
        }
        return check;
    }

    /**
     * Per-instance store of the OPTIMIZE_TAG_, DEF_MEMBER_ID_ and DEF_MEMBER_NUM_ keys that decide
     * dimension optimization.
     */
    private IKDProperties properties = new KDProperties();

    @Override
    public IKDProperties getProperties() {
        return properties;
    }

    private Map<String, Long> noneMemberIds = null;

    private Map<String, Long> getNoneMember(Long cubeId) {
        // Loaded once per instance and keyed by dimension number; later calls reuse it whatever
        // cubeId they pass.
        if (noneMemberIds == null) {//延迟获取
            noneMemberIds = MemberServiceHelper.queryNoneMemberIds(cubeId);
        }
        return noneMemberIds;
    }

    /**
     * Holds SQL text and its bind values built side by side. The list keeps insertion order, so
     * the values match the placeholders in the text, and toArrays gives them in the form DbInput
     * takes.
     */
    public static class DataFactInfo{
        private StringBuilder sql = new StringBuilder();
        public StringBuilder getSql() {
            return sql;
        }
        private List<Object> sqlParams = new LinkedList<>();
        public List<Object> getSqlParams() {
            return sqlParams;
        }
        public Object[] toArrays(){
            return sqlParams.toArray(new Object[sqlParams.size()]);
        }
    }


}
