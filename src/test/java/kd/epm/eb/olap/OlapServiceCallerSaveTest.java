/*
 * Exercises SQL-mode saving through OlapServiceCaller and the fact-table helpers of
 * OlapTableUtils, then reads the results back with raw SQL against the physical table. init
 * registers the fact table for version BV03 and records its name as the key plus "000"; the value
 * helpers query that table by entity, account and period member ids. Each test writes its own
 * entity/period combination, and rows inserted directly into setting or member tables are removed
 * in finally blocks so the other tests are not affected.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.KDServerManager;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;
import kd.epm.eb.olap.impl.utils.check.CheckCube;
import kd.epm.eb.olap.impl.utils.check.CheckDimension;

/** 保存（SQL 模式）与数据事实表 */
class OlapServiceCallerSaveTest {
    static final Long CUBE = 1L, DS = 1L;
    static IModelCacheHelper cache;
    /**
     * Physical fact table name: the registered key plus the "000" suffix, expected as the only
     * table for account A0101.
     */
    static String table;
    final OlapServiceCaller caller = new OlapServiceCaller();

    @BeforeAll
    static void init() {
        DemoModel.load();
        cache = ModelCacheContext.getOrCreate(CUBE);
        table = OlapTableUtils.getOrCreateFactTableKey(CUBE, DS, cache.getMember("Version", "BV03").getId()) + "000";
    }

    /** 数据事实表（SQL 模式）：登记一次，按科目分区取表；无登记时报错；删除体系检查不读 SQL 事实表 */
    @Test
    void factTableKeys() {
        Long version = cache.getMember("Version", "BV03").getId();
        // A second call returns the same key as init, so the registration is made once.
        String key = OlapTableUtils.getOrCreateFactTableKey(CUBE, DS, version);
        assertEquals(table, key + "000");
        // The per-cube map is keyed by "dataset_version", and the per-dataset variant returns an
        // array holding the key at index 2.
        assertEquals(key, OlapTableUtils.queryFactTableKey(CUBE).get(DS + "_" + version));
        assertEquals(key, OlapTableUtils.queryFactTableKey(CUBE, DS).get(DS + "_" + version)[2]);
        // With the registrations supplied, account A0101 resolves to a single table; passing an
        // empty registration map instead throws.
        assertEquals(Set.of(table), OlapTableUtils.getFactDataTable(CUBE, cache.getMember("Account", "A0101"),
                cache.getMember("Version", "BV03"), OlapTableUtils.queryFactTableKey(CUBE), new HashMap<>(), null));
        assertTrue(assertThrows(KDBizException.class, () -> OlapTableUtils.getFactDataTable(CUBE, cache.getMember("Account", "A0101"),
                cache.getMember("Version", "BV03"), new HashMap<>(), new HashMap<>(), null)).getMessage().contains("数据事实表不存在"));
        // Expected to finish without throwing.
        new CheckCube().checkDeleteCube(CUBE);
    }

    /** 不指定数据集删除维度时，维度下还有自建成员则拒绝 */
    @Test
    void deleteDimensionWithOwnMembersIsRefused() {
        IKDCube cube = (IKDCube) KDServerManager.getInstance().getServer(null).getSession(CUBE);
        // Adds a user-defined member under dimension 99 only for this check; the finally block
        // removes it even when the assertion fails.
        DB.execute(BgBaseConstant.epm, "insert into epm_userdefinedmembertree (id, model, dimension, number, membersource) values (902, 1, 99, 'U01', '1')");
        try {
            assertEquals("当前维度下有未删除的成员，不能删除维度。",
                    assertThrows(KDBizException.class, () -> new CheckDimension().checkDelete(cube, null, 99L)).getMessage());
        } finally {
            DB.execute(BgBaseConstant.epm, "delete from epm_userdefinedmembertree where id = 902");
        }
    }

    static String[] key(String org, String acc, String period, String metric) {
        // Positional order matches the dataset dimensions, with version BV03 and the other fixed
        // members inline.
        return new String[] {org, acc, period, "BV03", "Budget", "CurrentPeriod", "EntityInput", "ICNone", metric};
    }

    static IKDOlapRequest req(Long user, IKDCell... cells) {
        return KDOlapRequestUtils.of(user, CUBE, 1L, DS, new ArrayList<>(List.of(cells)));
    }

    static IKDOlapRequest req(String org, String period, String value) {
        // A null string gives a cell with a null value, which the save treats as a clear.
        return req(1L, KDCell.of(key(org, "A0101", period, "Money"), value == null ? null : new BigDecimal(value)));
    }

    /** 事实表中（组织, 科目, 期间）的值，多行时失败，无行为 null */
    static Object value(String tab, String col, String org, String acc, String period) {
        // The table and column are concatenated into the SQL text, while the member ids are bound
        // as parameters.
        SqlBuilder sql = new SqlBuilder().append("select " + col + " from " + tab + " where forgunitid = ? and faccountid = ? and fbgperiodid = ?",
                cache.getMember("Entity", org).getId(), cache.getMember("Account", acc).getId(), cache.getMember("BudgetPeriod", period).getId());
        try (DataSet ds = DB.queryDataSet("test", BgBaseConstant.epm, sql)) {
            // Takes at most one value; the assertFalse that follows fails the test if the
            // combination has more than one row.
            Object v = ds.hasNext() ? ds.next().get(0) : null;
            assertFalse(ds.hasNext());
            // Decimals are normalised so that 150.000 compares as "150".
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
        }
    }

    static Object value(String org, String period) {
        return value(table, "fvalue", org, "A0101", period);
    }

    @Test
    void saveWritesUpdatesAddsAndClears() {
        assertEquals(1, caller.save(req("E0101", "FY2024.M01", "100")).getResult());
        assertEquals("100", value("E0101", "FY2024.M01"));
        caller.save(req("E0101", "FY2024.M01", "150"));
        assertEquals("150", value("E0101", "FY2024.M01"));
        // saveByAdd adds to the stored value: 150 + 10 = 160.
        caller.saveByAdd(req("E0101", "FY2024.M01", "10"));
        assertEquals("160", value("E0101", "FY2024.M01"));
        // Saving null removes the row, so the helper returns null.
        caller.save(req("E0101", "FY2024.M01", null));
        assertNull(value("E0101", "FY2024.M01"));
        // 参数“清空置 0”
        DB.execute(BgBaseConstant.epm, "insert into epm_paramsetting values (901, 1, 'bg', 'removebudgetdata', 'false')");
        try {
            caller.save(req("E0101", "FY2024.M01", "5"));
            caller.save(req("E0101", "FY2024.M01", null));
            assertEquals("0", value("E0101", "FY2024.M01"));
        } finally {
            DB.execute(BgBaseConstant.epm, "delete from epm_paramsetting where id = 901");
        }
    }

    @Test
    void executeSaves() {
        caller.execute(req("E0102", "FY2024.M01", "7"));
        assertEquals("7", value("E0102", "FY2024.M01"));
    }

    @Test
    void saveCellSetSkipsNonLeaf() {
        SaveCommandInfo info = new SaveCommandInfo();
        // One measure column; Entity and Account vary per cell, and the other seven dimensions are
        // fixed.
        info.addMeasures("FMONEY");
        info.addDims("Entity", "Account");
        // key(null, null, ...) supplies the fixed members at positions 2 to 8, and fixed[i + 2]
        // pairs each entry of dims with its member.
        String[] fixed = key(null, null, "FY2024.M02", "Money");
        String[] dims = {"BudgetPeriod", "Version", "DataType", "ChangeType", "AuditTrail", "InternalCompany", "Metric"};
        for (int i = 0; i < dims.length; i++) {
            info.addFixedDimension(dims[i], fixed[i + 2]);
        }
        CellSet cells = new CellSet();
        cells.set("FMONEY", new MembersKey("E0102", "A0102"), 30);
        // E01 is a parent, so only the E0102 leaf cell is expected to be saved: one returned cell,
        // and no row for E01.
        cells.set("FMONEY", new MembersKey("E01", "A0102"), 99);
        // 每个单元格只保存一次
        assertEquals(1, caller.save(CUBE, info, cells, 1L, 1L, DS).getCells().size());
        assertEquals("30", value(table, "fvalue", "E0102", "A0102", "FY2024.M02"));
        assertNull(value(table, "fvalue", "E01", "A0102", "FY2024.M02"));
    }

    @Test
    void textMetricGoesToOtherTable() {
        caller.save(req(1L, KDCell.of(key("E0101", "A0102", "FY2025.M01", "Remark"), "说明文字")));
        // The text lands in fdata of t_eb_od plus the dataset id, not in the numeric fact table.
        assertEquals("说明文字", value("t_eb_od" + DS, "fdata", "E0101", "A0102", "FY2025.M01"));
        assertNull(value(table, "fvalue", "E0101", "A0102", "FY2025.M01"));
        // 清为空白：删除旧文本
        caller.save(req(1L, KDCell.of(key("E0101", "A0102", "FY2025.M01", "Remark"), "  ")));
        assertNull(value("t_eb_od" + DS, "fdata", "E0101", "A0102", "FY2025.M01"));
    }

    /** 不含组织与含全部维度的维度组合 key 各自计算；共用的空值不被改写 */
    @Test
    void cellKeysAndEmptyValue() {
        IKDOlapRequest r = req("E0101", "FY2024.M01", "1");
        IKDCell cell = r.getOlapData().getCells().get(0);
        // The key without the organisation and the key over all dimensions must differ for the
        // same cell.
        assertNotEquals(cell.getDimKey(r.getOlapData()), cell.getDimKeyByAll(r.getOlapData()));
        // valueOf(null) must give a separate object, since setting a string on it must leave the
        // shared NULL_VALUE empty.
        IKDValue empty = KDValue.valueOf((String) null);
        empty.setString("x");
        assertEquals("x", empty.getString());
        assertTrue(KDValue.NULL_VALUE.isEmpty());
    }

    @Test
    void refusesBadRequests() {
        assertEquals("数据保存错误，请求不能为空。", assertThrows(KDBizException.class, () -> caller.save(null)).getMessage());
        IKDOlapRequest noCube = req("E0101", "FY2024.M02", "1");
        // Each request differs from a valid one in a single field, so each message is tested on
        // its own.
        noCube.setCubeId(null);
        assertEquals("数据保存错误，体系id不能为空。", assertThrows(KDBizException.class, () -> caller.save(noCube)).getMessage());
        IKDOlapRequest noUser = req(null, KDCell.of(key("E0101", "A0101", "FY2024.M02", "Money"), BigDecimal.ONE));
        assertEquals("数据保存错误，用户不能为空或0。", assertThrows(KDBizException.class, () -> caller.save(noUser)).getMessage());
        // One above MAX_VALUE is rejected; the final assertion shows that none of the rejected
        // saves wrote the E0101/FY2024.M02 row.
        IKDOlapRequest tooBig = req("E0101", "FY2024.M02", BgConstant.MAX_VALUE.add(BigDecimal.ONE).toPlainString());
        assertTrue(assertThrows(KDBizException.class, () -> caller.save(tooBig)).getMessage().contains("超出范围"));
        assertNull(value("E0101", "FY2024.M02"));
    }
}
