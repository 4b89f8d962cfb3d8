package cn.edu.valtarix.tsmart.core.util.graph;

import java.util.Map;

/**
 * Helpers for writing dot files.
 */
public class DotUtil {

    /**
     * Formats attributes as in key="value", key2="value2". Quotes, backslashes and newlines in
     * values are escaped.
     */
    public static String formatDotAttributes(Map<String, String> attributes) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append("=\"").append(escape(e.getValue())).append("\"");
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
