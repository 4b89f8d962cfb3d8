/*
 * Holds analysis entries keyed by their function entry node, so each function has at most one
 * entry. Callers add or revise entries through update, and drain them through poll or remove.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

public class EntryPool implements Iterable<AnalysisEntry> {
  private Map<FunctionEntryNode, AnalysisEntry> entries;

  public EntryPool() {
    entries = Maps.newHashMap();
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public AnalysisEntry remove(FunctionEntryNode entry) {
    return entries.remove(entry);
  }

  /**
   * Keeps the pool's own entry object and copies only the depth, so the argument object is not
   * stored.
   */
  public AnalysisEntry update(AnalysisEntry info) {
    return this.update(info.getEntry(), info.getExpectedDepth());
  }

  /**
   * Creates an entry with the default depth if the function is new, then overwrites its depth;
   * returns the pooled entry.
   */
  public AnalysisEntry update(FunctionEntryNode entry, int depth) {
    if (!entries.containsKey(entry)) {
      entries.put(entry, new AnalysisEntry(entry));
    }
    return set(entry, depth);
  }

  private AnalysisEntry set(FunctionEntryNode entry, int depth) {
    AnalysisEntry info = entries.get(entry);
    info.setExpectedDepth(depth);
    return info;
  }

  /**
   * Takes whatever key the hash map yields first, so the order in which entries are polled is
   * unspecified; throws on an empty pool.
   */
  public AnalysisEntry poll() {
    if (entries.isEmpty()) {
      throw new IllegalStateException("can not poll from empty pool");
    }
    FunctionEntryNode fen = Iterables.getFirst(entries.keySet(), null);
    AnalysisEntry info = entries.get(fen);
    entries.remove(fen);
    return info;
  }

  private AnalysisEntry get(FunctionEntryNode entry) {
    return entries.get(entry);
  }

  public int size() {
    return entries.size();
  }

  /**
   * Iterates the live map values, so changing the pool during iteration is not supported by the
   * underlying map.
   */
  @Override
  public Iterator<AnalysisEntry> iterator() {
    return entries.values().iterator();
  }
}
