/*
 * Stand-in for the host OLAP data source's cell key (kd.bos.olap.common): the member numbers of a cell,
 * in the order of the save command's dimensions.
 */
package kd.bos.olap.common;

import java.util.Arrays;

public class MembersKey {
    private final String[] keys;

    public MembersKey(String... keys) {
        this.keys = keys;
    }

    public String getKey(int index) {
        return keys[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
