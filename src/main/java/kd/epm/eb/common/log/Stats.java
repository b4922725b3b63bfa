/*
 * Collects timing and messages for one named call. The constructor starts the clock, then messages
 * and child timing items are appended in call order. close records the elapsed milliseconds, and
 * toString(prefix) prints the name, the cost and every item.
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/** 调用统计：消息与计时项 */
public class Stats {
    private final String name;
    private final long start = System.currentTimeMillis();
    /**
     * Stays -1 until close is called, so a report taken before close shows -1ms; StatItem follows
     * the same rule.
     */
    private long cost = -1;
    /**
     * Holds plain strings and StatItem objects in insertion order; the list prints through each
     * element's toString.
     */
    private final List<Object> items = new ArrayList<>();

    public Stats(String name) {
        this.name = name;
    }

    public void appendMessage(String message) {
        items.add(message);
    }

    public StatItem createStatItem(String name) {
        StatItem item = new StatItem(name);
        items.add(item);
        return item;
    }

    public void close() {
        cost = System.currentTimeMillis() - start;
    }

    public String toString(String prefix) {
        return prefix + name + "(" + cost + "ms): " + items;
    }

    public static class StatItem {
        private final String name;
        private final long start = System.currentTimeMillis();
        private final StringBuilder msg = new StringBuilder();
        private long cost = -1;

        StatItem(String name) {
            this.name = name;
        }

        public void append(String message) {
            // Each message is followed by a space, so successive messages read as space-separated
            // words.
            msg.append(message).append(' ');
        }

        public void close() {
            cost = System.currentTimeMillis() - start;
        }

        @Override
        public String toString() {
            return name + "(" + cost + "ms) " + msg;
        }
    }
}
