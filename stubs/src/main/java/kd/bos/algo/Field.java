/*
 * Stand-in for the host platform's algo field (kd.bos.algo): a column name, an alias and a type.
 */
package kd.bos.algo;

public class Field {

    private final String name;
    private final String alias;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, name, dataType, true);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }
}
