/*
 * Stand-in for the Shrek engine client's save session (kd.epm.eb.common.shrek): cells buffered by add, committed by close.
 */
package kd.epm.eb.common.shrek.controller;

public interface IShrekSave extends AutoCloseable {

    /** 成员编码按保存时给定的维度顺序；value 为 null 时删除该单元格。 */
    void add(String[] members, Object value);

    /** 提交。 */
    @Override
    void close();
}
