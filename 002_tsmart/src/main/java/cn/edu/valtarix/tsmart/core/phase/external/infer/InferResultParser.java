/*
 * Converts an Infer JSON report into ExternalResult entries. parse reads the file as a JSON array
 * of reports. It keeps a report when its bug_type is one of four mapped kinds and passes the
 * CweFilter. It rewrites the report's qualifier into a short message through the weakness's
 * pattern and template. Each bug_trace step becomes a hint Location mapped back to original source
 * lines by the LineDirectiveResolver. Dropped reports are counted in ignoreResults, which each
 * parse resets.
 */
package cn.edu.valtarix.tsmart.core.phase.external.infer;

import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.util.Pair;
import cn.edu.valtarix.tsmart.core.phase.external.CweFilter;
import cn.edu.valtarix.tsmart.report.external.ExternalResult;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Coordinate;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Position;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.Location;
import cn.edu.valtarix.tsmart.util.c.CSourceOriginMapping;
import cn.edu.valtarix.tsmart.util.c.LineDirectiveResolver;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InferResultParser {
    /**
     * Only these four Infer bug types are kept; any other type is counted as ignored.
     */
    private ImmutableMap<String, Weakness> bugType = new ImmutableMap.Builder<String, Weakness>()
            .put("NULL_DEREFERENCE", Weakness.CWE_476)
            .put("DEAD_STORE", Weakness.CWE_563)
            .put("MEMORY_LEAK", Weakness.CWE_401)
            .put("RESOURCE_LEAK", Weakness.CWE_404)
            .build();

    /**
     * Matches a ${n} placeholder in a template, capturing the group number n.
     */
    private static final Pattern placeHolder = Pattern.compile("\\$\\{(\\d+)\\}");

    /**
     * The greedy leading .* makes this capture the last backquoted text in the message.
     */
    private static final Pattern pattern476 = Pattern.compile(".*`([^`]*)`.*");
    private static final String template476 = "Null pointer dereference to `${1}`";

    private static final Pattern pattern563 = Pattern.compile(".*value written to (.*) \\(.*\\) is never used.*");
    private static final String template563 = "Assignment to `${1}` is never used";

    private static final Pattern pattern401 = Pattern.compile(".*memory dynamically allocated (to `(.*)` )?by call to `(.*)`.*");
    private static final String template401 = "Memory leak of ${3}";

    private static final Pattern pattern404 = Pattern.compile(".*resource .* acquired by call to `(.*)`.*");
    private static final String template404 = "Resource leak of ${1}";

    private ImmutableMap<Weakness, Pair<Pattern, String>> REWRITER = new ImmutableMap.Builder<Weakness, Pair<Pattern, String>>()
            .put(Weakness.CWE_476, Pair.of(pattern476, template476))
            .put(Weakness.CWE_563, Pair.of(pattern563, template563))
            .put(Weakness.CWE_401, Pair.of(pattern401, template401))
            .put(Weakness.CWE_404, Pair.of(pattern404, template404))
            .build();

    private final LineDirectiveResolver resolver;
    private int ignoreResults = 0;

    public InferResultParser(LineDirectiveResolver resolver) {
        this.resolver = resolver;
    }

    public List<ExternalResult> parse(File outputFile, CweFilter filter) {
        // Reset so the count covers only this call.
        ignoreResults = 0;
        List<ExternalResult> results = Lists.newArrayList();

        JsonParser parser = new JsonParser();
        String content = null;
        try {
            // An unreadable file yields an empty list rather than an exception.
            content = Files.toString(outputFile, Charset.defaultCharset());
        } catch (IOException e) {
            return results;
        }

        JsonElement top = parser.parse(content);
        // The top-level JSON must be an array, otherwise getAsJsonArray throws.
        JsonArray reportList = top.getAsJsonArray();
        for (int i = 0; i  < reportList.size(); i++) {
            JsonObject report = reportList.get(i).getAsJsonObject();
            String bt = report.get("bug_type").getAsString();
            if (bugType.containsKey(bt) && filter.accept(bugType.get(bt))) {
                JsonArray trace = report.get("bug_trace").getAsJsonArray();

                String msg = report.get("qualifier").getAsString();
                Weakness weakness = bugType.get(bt);
                msg = pretty(msg, weakness);
                ExternalResult result = new ExternalResult(weakness, msg);
                // Trace steps are added as hints in their report order.
                for (int j = 0; j < trace.size(); j++) {
                    JsonObject pos = trace.get(j).getAsJsonObject();
                    Location loc = parseLoc(pos);
                    result.addHint(loc);
                }
                results.add(result);
            } else {
                ignoreResults++;
            }
        }
        return results;
    }

    private Location parseLoc(JsonObject json) {
        int line = json.get("line_number").getAsInt();
        String filename = json.get("filename").getAsString();

        // Turns the analysed file name and line back into the original file and line; the column
        // is set to 0 since only the line is read.
        CSourceOriginMapping.CodePosition cp = resolver.getMapping().getOriginLineFromAnalysisCodeLine(filename, line);
        Coordinate coordinate = new Coordinate(cp.getLineNumber(), 0);
        Position pos = new Position(cp.getFileName(), "", coordinate);
        return new Location(pos, json.get("description").getAsString());
    }

    /**
     * Falls back to the raw qualifier when the weakness has no rewriter or the message does not
     * match its pattern.
     */
    private String pretty(String msg, Weakness weakness) {
        String ret = null;
        if (REWRITER.containsKey(weakness)) {
            Pair<Pattern, String> handler = REWRITER.get(weakness);
            ret = rewrite(msg, handler.getFirst(), handler.getSecond());
        }
        return ret != null ? ret : msg;
    }

    /**
     * The whole message must match. Then each pass replaces the first ${n} in the template with
     * group n and rescans, until no placeholder remains. A group number above the pattern's count
     * throws, which is caught and yields null, so pretty keeps the original.
     */
    private String rewrite(String original, Pattern pattern, String template) {
        Matcher matcher = pattern.matcher(original);
        if (!matcher.matches()) {
            return null;
        }

        String ret = template;
        try {
            while (true) {
                Matcher m = placeHolder.matcher(ret);
                if (!m.find()) {
                    break;
                }
                int groupId = Integer.parseInt(m.group(1));
                ret = ret.substring(0, m.start(0)) + matcher.group(groupId) + ret.substring(m.end(0));
            }
        } catch (Exception e) {
            return null;
        }
        return ret;
    }

    /**
     * Number of reports skipped by the latest parse, for an unmapped bug type or by the filter.
     */
    public int getIgnoreResults() {
        return ignoreResults;
    }

    /**
     * Manual driver: parses the report at a fixed relative path with an accept-all filter and
     * prints the count and the results.
     */
    public static void main(String[] args) throws InvalidConfigurationException {
        File outputFile = new File("external/infer/infer-work/infer-out/report.json");
        InferResultParser parser = new InferResultParser(new LineDirectiveResolver());
        List<ExternalResult> results = parser.parse(outputFile, CweFilter.build("*"));
        System.out.println(results.size());
        System.out.println(results);
    }
}
