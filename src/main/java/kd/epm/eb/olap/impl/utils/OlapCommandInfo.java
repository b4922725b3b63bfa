/*
 * Immutable pair of a string key and a SelectCommandInfo. It can only be built through the static
 * of method, because the constructor is private.
 */
package kd.epm.eb.olap.impl.utils;

import kd.bos.olap.dataSources.SelectCommandInfo;

/** 带标识的查询命令 */
public class OlapCommandInfo {
    private final String key;
    private final SelectCommandInfo command;

    private OlapCommandInfo(String key, SelectCommandInfo command) {
        this.key = key;
        this.command = command;
    }

    public static OlapCommandInfo of(String key, SelectCommandInfo command) {
        return new OlapCommandInfo(key, command);
    }

    public String getKey() {
        return key;
    }

    public SelectCommandInfo getCommand() {
        return command;
    }
}
