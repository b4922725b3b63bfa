/*
 * Seeds the demo model into the database on the epm route and returns its fixed id. A probe on
 * epm_model decides whether the script runs. The script path comes from the epm.demo.sql system
 * property, with a relative default.
 */
package kd.epm.eb.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.bos.db.SqlBuilder;

/** 演示体系：把 example/demo-model.sql 装入替身数据库（每个 JVM 一次，库里已有时跳过） */
public class DemoModel {
    public static final long MODEL_ID = 1L;
    private static boolean loaded;

    public static synchronized long load() {
        if (!loaded) {
            DBRoute route = BgBaseConstant.epm;
            try (DataSet ds = DB.queryDataSet("demo", route, new SqlBuilder().append("select id from epm_model where id = ?", MODEL_ID))) {
                if (!ds.hasNext()) {
                    String sql = Files.readString(Path.of(System.getProperty("epm.demo.sql", "example/demo-model.sql")), StandardCharsets.UTF_8);
                    // Splits only where a semicolon ends a line or the text, so "a;\nb;" gives "a"
                    // and "b".
                    for (String s : sql.split(";\\s*(\\r?\\n|$)")) {
                        // Skips chunks made only of -- comment lines.
                        if (!s.replaceAll("(?m)^--.*$", "").isBlank()) {
                            DB.execute(route, s);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            loaded = true;
        }
        return MODEL_ID;
    }
}
