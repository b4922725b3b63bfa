/*
 * Builds one log line of named steps with the milliseconds each took.
 */
package kd.epm.eb.common.utils;

/** 耗时日志：按步骤记录距上一步的毫秒数 */
public class LogStats {
    private final StringBuilder sb;
    /**
     * The clock starts at construction, so the first add measures time since the object was
     * created.
     */
    private long last = System.currentTimeMillis();

    public LogStats(String prefix) {
        sb = new StringBuilder(prefix == null ? "" : prefix);
    }

    /** 记录一步及其耗时 */
    public void add(String step) {
        long now = System.currentTimeMillis();
        // A step "load" taking 12 ms appends "load(12ms); ", and the clock resets for the next
        // step.
        sb.append(step).append('(').append(now - last).append("ms); ");
        last = now;
    }

    public void addInfo(String info) {
        sb.append(info).append("; ");
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
