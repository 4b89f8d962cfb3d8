/*
 * Loads and saves CodeAnalysisReport XML with Simple's Persister and combines several reports into
 * one. The path-based merge reads every input file, the collection merge gathers each report's
 * parts into hash sets, and private helpers fold each set into one part of the result. The merged
 * report holds new or cloned objects rather than the inputs' own.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1.util;

import cn.edu.valtarix.tsmart.tool.bd.report.v1.CodeAnalysisReport;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.Execution;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.ResultEntry;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.ResultSet;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.Target;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.WeaknessInfo;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ReportUtil {
    
    public static CodeAnalysisReport readFromFile(String filename) throws Exception {
        File source = new File(filename);
        Serializer serializer = new Persister();
        return serializer.read(CodeAnalysisReport.class, source);
    }

    public static void writeToFile(CodeAnalysisReport result, String filename) throws Exception{
        File out = new File(filename);
        // Must run before writing so that a path into directories that do not exist yet still
        // works.
        ensureFile(out);
        Serializer serializer = new Persister();
        serializer.write(result, out);
    }

    /**
     * ensure that the dir and file exists
     * @param file
     * @throws IOException
     */
    private static void ensureFile(File file) throws IOException {
        // A bare file name has no parent, so nothing is created and the file lands in the working
        // directory.
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
    }

    public static void merge(Collection<String> inputPaths, String outputPath) throws Exception {
        // toList forces every file to be read now; a failed read is wrapped in an unchecked
        // RuntimeException, so the first bad path stops the merge before anything is written.
        Collection<CodeAnalysisReport> reportList = FluentIterable.from(inputPaths)
                .transform(new Function<String, CodeAnalysisReport>() {
                    @Override
                    public CodeAnalysisReport apply(String input) {
                        try {
                            return readFromFile(input);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                })
                .toList();
        writeToFile(merge(reportList), outputPath);
    }

    public static CodeAnalysisReport merge(Collection<CodeAnalysisReport> reports) {

        // Hash sets drop parts that are equal under their classes' equals and iterate in no
        // defined order, so entry order and which same-named item survives need not follow the
        // input order.
        Set<WeaknessInfo> allWeaknesses = Sets.newHashSet();
        Set<Target> allTargets = Sets.newHashSet();
        Set<Execution> allExecutions = Sets.newHashSet();
        Set<ResultSet> allResultSets = Sets.newHashSet();

        for (CodeAnalysisReport report : reports) {
            // getWeakness must not return null here; an empty report collection ends in a
            // ReportMergeException from mergeTarget.
            allWeaknesses.addAll(report.getWeakness());
            allTargets.add(report.getTarget());
            allExecutions.add(report.getExecution());
            allResultSets.add(report.getResults());
        }

        return new CodeAnalysisReport(
                mergeWeakness(allWeaknesses),
                mergeTarget(allTargets),
                mergeExecution(allExecutions),
                mergeResultSets(allResultSets)
        );
    }

    private static ResultSet mergeResultSets(Set<ResultSet> allResultSets) {
        ResultSet resultSet = new ResultSet();
        // Concatenates the entries of every set, cloning each, with no duplicate check between
        // reports.
        for (ResultSet rs : allResultSets) {
            for (ResultEntry entry : rs.getFaultResult()) {
                resultSet.addFaultResult(entry.clone());
            }
        }
        return resultSet;
    }

    private static Execution mergeExecution(Set<Execution> allExecutions) {
        // Keeps the earliest timestamp and the total time, e.g. runs (100, 5) and (80, 7) give
        // (80, 12).
        long timestamp = Long.MAX_VALUE;
        int consumed = 0;
        for (Execution exec : allExecutions) {
            consumed += exec.getConsumedTime();
            if (exec.getTimestamp() < timestamp) {
                timestamp = exec.getTimestamp();
            }
        }
        return new Execution(timestamp, consumed);
    }

    private static Target mergeTarget(Set<Target> allTargets) {
        // All reports must describe one target: an empty set, or any target unequal to the first
        // one seen, raises ReportMergeException.
        if (allTargets.size() == 0) {
            throw new ReportMergeException("no target is specified.");
        }
        Target result = null;
        for (Target target : allTargets) {
            if (result == null) {
                result = target;
                continue;
            }
            if (!result.equals(target)) {
                throw new ReportMergeException("encountered distinct reports");
            }
        }
        return result.clone();
    }

    private static List<WeaknessInfo> mergeWeakness(Set<WeaknessInfo> allWeaknesses) {
        List<WeaknessInfo> result = Lists.newArrayList();
        Set<String> names = Sets.newHashSet();
        // Keeps a clone of only the first info seen for each name; later ones with that name are
        // dropped even if their other fields differ.
        for (WeaknessInfo wi : allWeaknesses) {
            if (!names.contains(wi.getName())) {
                result.add(wi.clone());
                names.add(wi.getName());
            }
        }
        return result;
    }
}
