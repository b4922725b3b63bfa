/*
 * Walks the Cartesian product of several lists and can stop early.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class CommonServiceHelper {

    /**
     * 笛卡尔积：依次把每个组合交给 handler，handler 返回 true 时停止
     */
    public static <T> void buildDescartes(List<List<T>> lists, Function<List<T>, Boolean> handler) {
        // Any empty list means no combinations, so the handler is never called; an empty outer
        // list yields one empty combination.
        for (List<T> list : lists) {
            if (list.isEmpty()) {
                return;
            }
        }
        int[] index = new int[lists.size()];
        while (true) {
            // Each combination is a new list, so a handler can keep it.
            List<T> item = new ArrayList<>(lists.size());
            for (int i = 0; i < index.length; i++) {
                item.add(lists.get(i).get(index[i]));
            }
            if (Boolean.TRUE.equals(handler.apply(item))) {
                return;
            }
            // Advances like an odometer with the last list fastest: [[a,b],[x,y]] gives ax, ay,
            // bx, by, then every index wraps to 0 and the walk ends.
            int i = index.length - 1;
            while (i >= 0 && ++index[i] == lists.get(i).size()) {
                index[i--] = 0;
            }
            if (i < 0) {
                return;
            }
        }
    }
}
