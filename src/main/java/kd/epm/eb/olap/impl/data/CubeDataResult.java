/*
 * Collects cells and a status for a save or query task, starting as success with no message.
 */
package kd.epm.eb.olap.impl.data;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;

/** 数据保存（或查询任务）结果：1 成功，3 数据已被修改，9 失败 */
public class CubeDataResult {
    private final List<IKDCell> cells = new ArrayList<>();
    private int result = 1;
    private String message;

    public List<IKDCell> getCells() {
        return cells;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** 合并结果：单元格追加，保留非成功的结果码 */
    public void merge(CubeDataResult other) {
        if (other == null) {
            return;
        }
        cells.addAll(other.cells);
        // A non-success code from the other result replaces the current code and message. So
        // merging 3 then 9 ends at 9, while merging 9 then a success keeps 9.
        if (other.result != 1) {
            result = other.result;
            message = other.message;
        }
    }
}
