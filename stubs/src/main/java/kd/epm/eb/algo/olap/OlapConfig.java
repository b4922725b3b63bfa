/*
 * Stand-in for the OLAP engine's configuration (kd.epm.eb.algo.olap): the stand-in always reads the fact rows it is given.
 */
package kd.epm.eb.algo.olap;

public class OlapConfig {
    /** 是否由引擎拼接事实表 SQL（替身只读入给定的事实行）。 */
    public boolean BUILD_AUTOJOINFACTSQL = true;
}
