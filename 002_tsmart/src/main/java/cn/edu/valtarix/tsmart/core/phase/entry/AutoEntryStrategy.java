/*
 * Picks analysis entry points from the call graph so that every defined function falls within some
 * entry's reach. Functions are first indexed densely, and per-function caller counts are kept in
 * arrays. A first pass makes each uncovered function with at least two remaining callers an entry
 * of depth 3. A second pass repeatedly takes uncovered functions from a priority queue ordered by
 * remaining caller count. After each entry is chosen, everything it reaches is marked covered, and
 * the callees of those functions lose one from their caller count.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.callgraph.CallGraph;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * An entry strategy in which the analysis entry points are determined automatically
 * from the call graph of the CFA.
 */
public class AutoEntryStrategy implements StaticEntryStrategy {
  @Override
  public Collection<AnalysisEntry> getInitialEntry(Cfa pCFA) {
    CallGraph callgraph =
        GlobalInfo.getInstance().getCFAInfo().get().getCallGraph();
    int n = pCFA.getDefinedFunctionHeads().size();
    Map<FunctionEntryNode, Integer> index = buildIndex(pCFA);

    // The arrays below rely on the index being a bijection between defined function heads and
    // 0..n-1.
    Preconditions.checkState(n == index.size());
    FunctionEntryNode functions[] = new FunctionEntryNode[n];
    index.forEach((k, v) -> functions[v] = k);

    // Baseline reach for every automatic entry; the second pass can only raise it, never lower it.
    final int DEFAULT_DEPTH = 3;
    List<AnalysisEntry> entries = Lists.newArrayList();

    boolean covered[] = new boolean[n];
    int indegree[] = new int[n];
    // degree starts as the caller count and is decremented whenever a caller gets covered, so it
    // counts callers not yet inside any entry's reach.
    int degree[] = new int[n];
    for (FunctionEntryNode x : functions) {
      int ix = index.get(x);
      indegree[ix] = callgraph.getNumCaller(x);
      degree[ix] = indegree[ix];
    }
    Arrays.fill(covered, false);
    for (int i = 0; i < n; i++) {
      // A function still called from two or more uncovered places becomes an entry; the loop runs
      // in index order, so earlier picks can lower degree for later indices before they are
      // tested.
      if (degree[i] >= 2 && !covered[i]) {
        entries.add(new AnalysisEntry(functions[i], DEFAULT_DEPTH));
        Set<FunctionEntryNode> neighbour = range(callgraph, functions[i], DEFAULT_DEPTH);
        // remove outbounds of covered neighbours
        for (FunctionEntryNode x : neighbour) {
          covered[index.get(x)] = true;
          for (FunctionEntryNode y : callgraph.getCallee(x)) {
            --degree[index.get(y)];
          }
        }
      }
    }
    Comparator<FunctionEntryNode> comparator = Comparator.comparingInt(f -> {
      return degree[index.get(f)];
    });
    PriorityQueue<FunctionEntryNode> queue = new PriorityQueue<>(comparator);
    for (int i = 0; i < n; i++) {
      if (!covered[i]) {
        queue.add(functions[i]);
      }
    }
    while (!queue.isEmpty()) {
      FunctionEntryNode x = queue.poll();
      // A function heading a chain of single-callee calls gets a depth long enough to walk the
      // whole chain, for example 5 for a five-step chain instead of 3.
      int depth = Math.max(DEFAULT_DEPTH, determineSoleCallChainDepth(callgraph, x));

      entries.add(new AnalysisEntry(x, depth));
      Set<FunctionEntryNode> reached = range(callgraph, x, depth);
      for (FunctionEntryNode y : reached) {
        covered[index.get(y)] = true;
        // Reached functions leave the queue so that they are not picked again as entries.
        queue.remove(y);
        for (FunctionEntryNode z: callgraph.getCallee(y)) {
          --degree[index.get(z)];
        }
      }
    }
    return entries;
  }

  /**
   * Counts steps along a chain where each function has exactly one callee, stopping at a branch,
   * at a leaf, or on revisiting a function. For f→g→h where h has two callees, d becomes 1 at f, 2
   * at g and 3 at h, and the loop stops at h, so it returns 3. For the loop f→g→f it returns 2.
   */
  private int determineSoleCallChainDepth(CallGraph callGraph, FunctionEntryNode x) {
    int d = 0;
    Set<FunctionEntryNode> reached = new HashSet<>();
    reached.add(x);
    do {
      ++d;
      Collection<FunctionEntryNode> callees = callGraph.getCallee(x);
      if (callees.size() != 1)
        break;
      x = Iterables.getOnlyElement(callees);
      if (!reached.contains(x)) {
        reached.add(x);
      } else {
        break;
      }
    } while (true);
    return d;
  }

  /**
   * Breadth-first expansion over callees for a fixed number of steps, returning the start plus
   * every function reachable in at most that many calls; with 3 steps that means up to three calls
   * deep.
   */
  private Set<FunctionEntryNode> range(CallGraph callGraph, FunctionEntryNode start, int iteration) {
    Set<FunctionEntryNode> current = Sets.newHashSet(start);
    Set<FunctionEntryNode> reached = Sets.newHashSet(start);
    for (int i = 0; i < iteration; i++) {
      Set<FunctionEntryNode> newCurrent = Sets.newHashSet();
      for (FunctionEntryNode x : current) {
        newCurrent.addAll(callGraph.getCallee(x));
      }
      current = newCurrent;
      reached.addAll(current);
    }
    return reached;
  }

  /**
   * Numbers the defined function heads 0..n-1 in their iteration order.
   */
  private Map<FunctionEntryNode, Integer> buildIndex(Cfa pCFA) {
    int id = 0;
    Map<FunctionEntryNode, Integer> index = Maps.newHashMap();
    for (FunctionEntryNode entry : pCFA.getDefinedFunctionHeads()) {
      index.put(entry, id++);
    }
    return index;
  }
}
