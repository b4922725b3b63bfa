/*
 * Stand-in for the host platform's algo field (kd.bos.algo): a column name and an alias.
 */
package kd.bos.algo;

public class Field {

    private final String name;
    private final String alias;

    public Field(String name, DataType dataType) {
        this(name, name, dataType, true);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
