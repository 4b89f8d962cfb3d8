/*
 * Holds the summary results for one summary name, mapping each subject to its instance. Entries
 * get in only through the Builder, whose map build copies into the store. After that the store is
 * read by query and printed by display, and no public method changes it.
 */
package cn.edu.valtarix.tsmart.core.summary;

import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.core.summary.subject.LoopSubject;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;

import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SummaryStore {

  private final SummaryName name;

  private final Map<SummarySubject, SummaryInstance> summary;


  public static class Builder {
    /**
     * Empty until from() is called, so build() alone gives an empty store.
     */
    private Map<SummarySubject, SummaryInstance> summary = Maps.newHashMap();

    /**
     * Keeps the caller's map itself rather than a copy, so changes made to it before build() still
     * reach the store.
     */
    public Builder from(Map<SummarySubject, SummaryInstance> entries) {
      this.summary = entries;
      return this;
    }

    public SummaryStore build(SummaryName name) {
      SummaryStore store = new SummaryStore(name);
      // Copies the entries into the store's own map, so later changes to the builder's map do not
      // affect the built store.
      store.updateAll(summary);
      return store;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public SummaryStore(final SummaryName name) {
    this.name = name;
    this.summary = Maps.newHashMap();
  }

  public SummaryName getName() {
    return name;
  }

  /**
   * Null for a subject that has no entry.
   */
  public SummaryInstance query(SummarySubject subject) {
    return this.summary.get(subject);
  }

  private int size() {
    return summary.size();
  }

  private boolean isEmpty() {
    return summary.isEmpty();
  }

  private void clear(Map<SummarySubject, SummaryInstance> summary) {
    summary.clear();
  }

  private void update(SummarySubject subject, SummaryInstance instance) {
    summary.put(subject, instance);
  }

  private void updateAll(Map<SummarySubject, SummaryInstance> partial) {
    summary.putAll(partial);
  }

  public void display(PrintStream ps) {
    // Only FunctionSubject and LoopSubject keys are printed; keys of any other subject type are
    // left out.
    List<FunctionSubject> functionSubjects = summary.keySet().stream()
        .filter(x -> x instanceof FunctionSubject)
        .map(x -> (FunctionSubject) x)
        .collect(Collectors.toList());
    List<LoopSubject> loopSubjects = summary.keySet().stream()
        .filter(x -> x instanceof LoopSubject)
        .map(x -> (LoopSubject) x)
        .collect(Collectors.toList());
    ps.println(String.format("<begin of summary store (%s)>", this.name));
    ps.println("Functions [" + Joiner.on(", ").join(functionSubjects) + "]");
    ps.println("Loops     [" + Joiner.on(", ")
        .join(FluentIterable.from(loopSubjects)
            .transform(LoopSubject::findFirstHead)) + "]");
    // Sorting happens after the two header lines, so those lines list subjects in hash order while
    // the per-subject sections below come out sorted.
    Collections.sort(functionSubjects);
    Collections.sort(loopSubjects);
    for (FunctionSubject key : functionSubjects) {
      ps.println("----");
      ps.println("function: " + key);
      ps.println(summary.get(key));
    }
    for (LoopSubject key : loopSubjects) {
      ps.println("----");
      ps.println(
          String.format("loop %s in %s: ", key.findFirstHead(), key.findFunctionName()));
      ps.println(summary.get(key));
    }
    ps.println("<end of summary store>");
  }

}
