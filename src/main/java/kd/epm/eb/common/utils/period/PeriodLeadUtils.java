/*
 * Moves a period number by an integer offset. parse turns text into a PeriodLead, and get applies
 * it and can remember results in a caller-supplied cache map. A number must be a prefix, a
 * four-digit year, and an optional unit of H, Q or M, which may follow a dot, plus an index.
 * Anything else gives null.
 */
package kd.epm.eb.common.utils.period;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 期间偏移：偏移量为整数（如 "-1" 上一期），按期间自身的粒度（年、半年、季、月）移动 */
public class PeriodLeadUtils {
    /**
     * Groups: 1 prefix, 2 year, 3 unit with its optional dot, 4 index within the year.
     */
    private static final Pattern PERIOD = Pattern.compile("(\\D*)(\\d{4})(?:(\\.?[HQM])(\\d+))?");

    public static class PeriodLead {
        private final int offset;

        /**
         * Only parse creates a PeriodLead, so every offset comes from parsed text.
         */
        PeriodLead(int offset) {
            this.offset = offset;
        }
    }

    /** 表达式无效时为 null */
    public static PeriodLead parse(String lead) {
        try {
            // Text such as " -1 " or "+2" parses; null or non-integer text gives null, because the
            // exception is caught.
            return new PeriodLead(Integer.parseInt(lead.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 偏移后的期间编码，无法识别时为 null；cache 记录 “期间#偏移” 的结果 */
    public static String get(String period, PeriodLead lead, Map<String, String> cache) {
        if (period == null || lead == null) {
            return null;
        }
        String key = period + '#' + lead.offset;
        // Null results are cached too, so an unmatched period is matched only once.
        if (cache != null && cache.containsKey(key)) {
            return cache.get(key);
        }
        String target = null;
        Matcher m = PERIOD.matcher(period);
        if (m.matches()) {
            int year = Integer.parseInt(m.group(2));
            if (m.group(3) == null) {
                // A year-only number shifts the year: "FY2024" with +1 gives "FY2025".
                target = m.group(1) + (year + lead.offset);
            } else {
                char unit = m.group(3).charAt(m.group(3).length() - 1);
                // Periods per year: 12 for M, 4 for Q, and 2 for H.
                int per = unit == 'M' ? 12 : unit == 'Q' ? 4 : 2;
                // Counts periods from year 0: "FY2024.M01" with -1 gives n = 2024*12 + 0 - 1 =
                // 24287.
                int n = year * per + Integer.parseInt(m.group(4)) - 1 + lead.offset;
                // floorDiv and floorMod turn the count back: 24287 gives year 2023 and index 12,
                // so "FY2023.M12", padded to the width of the input index.
                target = m.group(1) + Math.floorDiv(n, per) + m.group(3)
                        + String.format("%0" + m.group(4).length() + "d", Math.floorMod(n, per) + 1);
            }
        }
        if (cache != null) {
            cache.put(key, target);
        }
        return target;
    }
}
