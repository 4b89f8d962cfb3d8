/*
 * Gathers the findings of a run in one shared instance: results from external tools go in one list
 * and checker sites in another, with sites deduplicated by signature. showTraceAndSummary prints
 * both lists under a single running index, followed by a count per weakness. export turns the same
 * lists into a v1 report whose execution time runs from construction or from the last clear. Both
 * outputs build a site's locations through hints, which walks the site's trace and ends at the
 * site's edge.
 */
package cn.edu.valtarix.tsmart.report;

import cn.edu.valtarix.tsmart.report.external.ExternalResult;
import cn.edu.valtarix.tsmart.report.filter.ReportFilter;
import cn.edu.valtarix.tsmart.report.trace.HintTrace;
import cn.edu.valtarix.tsmart.report.trace.ReportTrace;
import cn.edu.valtarix.tsmart.report.trace.signature.Signature;
import cn.edu.valtarix.tsmart.report.trace.site.TargetSite;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.CodeAnalysisReport;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.Execution;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.ResultEntry;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.ResultSet;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.Target;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.WeaknessInfo;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Coordinate;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Position;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.AbstractSection;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.Location;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.util.ReportUtil;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FileLocation;
import cn.edu.valtarix.tsmart.util.config.GlobalRelativeLocator;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the reports of a run, filters them, prints them and exports them as a v1 report.
 */
public class ReportCollector {

  /**
   * Created eagerly and shared by every caller of getInstance.
   */
  private static final ReportCollector INSTANCE = new ReportCollector();

  private final List<ExternalResult> externalResults = Lists.newArrayList();
  private final List<TargetSite> sites = Lists.newArrayList();
  /**
   * Signatures of the sites collected since the last clear.
   */
  private final Set<Signature> signatures = Sets.newHashSet();
  /**
   * Set at construction and reset by clear; export measures the run's duration from it.
   */
  private long startTime = System.currentTimeMillis();

  private ReportCollector() {
  }

  public static ReportCollector getInstance() {
    return INSTANCE;
  }

  public void collect(ExternalResult result) {
    externalResults.add(result);
  }

  /**
   * Collects a checker report site; a site with the signature of one already collected is dropped.
   */
  public void collect(TargetSite site) {
    // Set.add returns false for a signature already present, so only the first site with a given
    // signature is kept, even when later sites have different traces.
    if (signatures.add(site.getSignature())) {
      sites.add(site);
    }
  }

  public List<TargetSite> getSites() {
    // Returns the live list, so the caller's edits show up in later printing and export.
    return sites;
  }

  /**
   * Drops the reports the filter does not accept.
   */
  public void filter(ReportFilter filter) {
    // Only external results are filtered; checker sites are not affected.
    externalResults.removeIf(r -> !filter.accept(r));
  }

  /**
   * Drops every report and starts timing a new run.
   */
  public void clear() {
    externalResults.clear();
    sites.clear();
    // Clearing the signatures together with the sites lets a site dropped as a duplicate earlier
    // be collected again in the next run.
    signatures.clear();
    startTime = System.currentTimeMillis();
  }

  /**
   * Prints each report with the locations of its trace, then the number of reports per weakness.
   */
  public void showTraceAndSummary(PrintStream out) {
    // A TreeMap, so the summary lists weaknesses in Weakness's natural order.
    Map<Weakness, Integer> counts = Maps.newTreeMap();
    // One running index across both lists: with two external results, the first checker site
    // prints as [3].
    int index = 0;
    for (ExternalResult result : externalResults) {
      index++;
      out.println(String.format("[%d] %s (%s): %s", index, result.getWeakness(),
          result.getWeakness().getDescription(), result.getMessage()));
      for (Location hint : result.getHints()) {
        out.println("    at " + hint.getPosition() + ": " + hint.getHint());
      }
      // merge starts a weakness at 1 and adds 1 for each further report of it.
      counts.merge(result.getWeakness(), 1, Integer::sum);
    }
    for (TargetSite site : sites) {
      index++;
      out.println(String.format("[%d] %s (%s): %s", index, site.getWeakness(),
          site.getWeakness().getDescription(), site.getMessage()));
      for (Location hint : hints(site)) {
        out.println("    at " + hint.getPosition() + ": " + hint.getHint());
      }
      counts.merge(site.getWeakness(), 1, Integer::sum);
    }
    out.println("Summary: " + (externalResults.size() + sites.size()) + " report(s)");
    for (Map.Entry<Weakness, Integer> e : counts.entrySet()) {
      out.println("    " + e.getKey() + ": " + e.getValue());
    }
  }

  /**
   * Writes the reports as a v1 CodeAnalysisReport to the given file.
   */
  public void export(String path) throws Exception {
    List<WeaknessInfo> weaknesses = Lists.newArrayList();
    ResultSet results = new ResultSet();
    for (ExternalResult result : externalResults) {
      Weakness weakness = result.getWeakness();
      WeaknessInfo info = new WeaknessInfo(weakness.name(), weakness.getDescription());
      // The contains check, which uses WeaknessInfo.equals, lists each weakness once in the header
      // while every report still gets its own entry.
      if (!weaknesses.contains(info)) {
        weaknesses.add(info);
      }
      List<AbstractSection> witness = Lists.newArrayList(result.getHints());
      // External results are tagged external and checker sites checker; every entry is ERROR with
      // certainty MAY.
      ResultEntry entry = new ResultEntry(weakness.name(), "external", result.getMessage(), "ERROR", "MAY", witness);
      // A CWE id is attached only when the weakness has one.
      if (weakness.getCweId().isPresent()) {
        entry.withCweId(weakness.getCweId().get());
      }
      results.addFaultResult(entry);
    }
    for (TargetSite site : sites) {
      Weakness weakness = site.getWeakness();
      WeaknessInfo info = new WeaknessInfo(weakness.name(), weakness.getDescription());
      if (!weaknesses.contains(info)) {
        weaknesses.add(info);
      }
      List<AbstractSection> witness = Lists.newArrayList(hints(site));
      ResultEntry entry = new ResultEntry(weakness.name(), "checker", site.getMessage(), "ERROR", "MAY", witness);
      if (weakness.getCweId().isPresent()) {
        entry.withCweId(weakness.getCweId().get());
      }
      results.addFaultResult(entry);
    }
    // Program names come from the IO manager when one is set; otherwise the target's inputs are
    // null.
    String inputs = GlobalInfo.getInstance().getIoManager() == null ? null
        : GlobalInfo.getInstance().getIoManager().getProgramNames();
    Target target = new Target(GlobalRelativeLocator.getInstance().getRootDirectory(), inputs);
    // Duration in milliseconds since startTime, cast to int for Execution.
    Execution execution = new Execution(startTime, (int) (System.currentTimeMillis() - startTime));
    ReportUtil.writeToFile(new CodeAnalysisReport(weaknesses, target, execution, results), path);
    System.out.println("Report written to: " + path);
  }

  /**
   * The locations of a site's trace, from the program start, ending with the site itself.
   */
  private static List<Location> hints(TargetSite site) {
    // Trace segments come first in trace order, then the site's own edge with the site's message;
    // a site with neither a trace nor an edge gives an empty list.
    List<Location> hints = Lists.newArrayList();
    ReportTrace trace = site.trace();
    if (trace != null) {
      for (HintTrace.Segment segment : trace.getTrace().getSegments()) {
        // Edges with no place in the source (blank edges and the like) are left out.
        if (segment.getEdge().getFileLocation() == FileLocation.DUMMY) {
          continue;
        }
        hints.add(location(segment.getEdge(), segment.getHint()));
      }
    }
    if (site.getEdge() != null) {
      hints.add(location(site.getEdge(), site.getMessage()));
    }
    return hints;
  }

  private static Location location(CFAEdge edge, String hint) {
    FileLocation loc = edge.getFileLocation();
    // Only the line is taken from the edge's file location, so the column is 0; the function name
    // comes from the edge's predecessor node.
    return new Location(new Position(loc.getFile(), edge.getPredecessor().getFunctionName(),
        new Coordinate((int) loc.getLine(), 0)), hint);
  }
}
