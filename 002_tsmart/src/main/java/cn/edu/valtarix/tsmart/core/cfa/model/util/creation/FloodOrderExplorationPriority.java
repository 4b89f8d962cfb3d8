/*
 * Assigns exploration priorities to the nodes of one function's control-flow graph, flooding
 * backwards from the exit node. Tarjan's algorithm splits the intra-procedural graph into strongly
 * connected components, and the components are walked in the order TarjanVisitor returns them.
 * Numbering begins at 0 on the exit node and ends on the entry node, which gets the last value.
 * Inside a multi-node component, a node is preferred once it is visible, meaning it is labeled or
 * is a predecessor of a labeled node. The visible, labeled and remaining sets are local to each
 * call, so the singleton keeps no per-call state.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.creation;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionExitNode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.cfa.model.util.scc.TarjanVisitor;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FloodOrderExplorationPriority {
  private static FloodOrderExplorationPriority INSTANCE = new FloodOrderExplorationPriority();
  private static Function<CFANode, List<CFANode>> INTRA_CTRL_SUCC =
      (node) -> CFAUtils.leavingIntraControlEdge(node).transform(CFAEdge::getSuccessor).toList();
  private static Function<CFANode, List<CFANode>> INTRA_CTRL_PRED =
      (node) -> CFAUtils.enteringIntraControlEdge(node).transform(CFAEdge::getPredecessor).toList();

  public static FloodOrderExplorationPriority getInstance() {
    return INSTANCE;
  }

  /**
   * Components are numbered one after another, so every node in an earlier component gets a lower
   * priority than every node in a later one.
   */
  public void assignSorting(Set<CFANode> functionNodes, FunctionEntryNode entry) {
    FunctionExitNode exitNode = entry.getExitNode();
    CfaIntraCtrlView graph = new CfaIntraCtrlView(functionNodes, entry);
    TarjanVisitor<CFANode> visitor = new TarjanVisitor<>(graph);
    List<List<CFANode>> sccs = visitor.getScc();
    // Entry and exit are taken out here because they are numbered outside the loop, one first and
    // one last.
    sccs = removeEntryAndExit(sccs);
    int order = 0;
    Set<CFANode> labeled = Sets.newHashSet();
    Set<CFANode> visible = Sets.newHashSet();

    exitNode.setExplorationPriority(order++);
    labeled.add(exitNode);
    expandVisible(visible, exitNode);

    for (List<CFANode> scc : sccs) {
      if (scc.size() == 1) {
        CFANode onlyNode = Iterables.getOnlyElement(scc);
        onlyNode.setExplorationPriority(order++);
        labeled.add(onlyNode);
        expandVisible(visible, onlyNode);
      } else {
        Set<CFANode> remaining = new HashSet<>(scc);
        while (!remaining.isEmpty()) {
          // Picks a visible node with the fewest successors still left in the component, so nodes
          // near the already labeled part are numbered first.
          CFANode next = findNextInScc(remaining, visible, labeled);
          if (next == null) {
            // Runs only when no remaining node is visible yet, for example in a loop not yet
            // reached backwards from any labeled node.
            next = findNextInDeadendScc(remaining, labeled);
          }
          next.setExplorationPriority(order++);
          labeled.add(next);
          expandVisible(visible, next);
          remaining.remove(next);
        }
      }
    }

    // The value of order is not incremented here, so the entry takes the final value.
    entry.setExplorationPriority(order);
  }

  /**
   * Chooses the node with the most incoming edges from outside the remaining set. On a tie, the
   * node seen first in iteration wins because the comparison is strict.
   */
  private CFANode findNextInDeadendScc(Set<CFANode> scc, Set<CFANode> labeled) {
    int maxInDegree = -1;
    CFANode selected = null;
    for (CFANode node : scc) {
      int indegree = CFAUtils.enteringIntraControlEdge(node).filter((edge) -> !scc
          .contains(edge.getPredecessor()))
          .size();

      if (indegree > maxInDegree) {
        selected = node;
        maxInDegree = indegree;
      }
    }
    return selected;
  }

  /**
   * Marking predecessors visible lets the backward flood reach them next. A node whose successor
   * has just been labeled becomes a candidate.
   */
  private void expandVisible(Set<CFANode> visible, CFANode node) {
    visible.add(node);
    visible.addAll(INTRA_CTRL_PRED.apply(node));
  }

  /**
   * Ties on out-degree are broken by the lowest priority among successors outside the remaining
   * set. That value is Integer.MAX_VALUE when there are none. For example, A with out-degree 1
   * loses to B with out-degree 0. If both have out-degree 0, A wins over B when A's outside
   * successor has priority 2 and B's has priority 5.
   */
  private CFANode findNextInScc(Set<CFANode> scc, Set<CFANode> visible, Set<CFANode> labeled) {
    int minOutDegree = Integer.MAX_VALUE;
    int minSuccOrder = Integer.MAX_VALUE;
    CFANode selected = null;

    for (CFANode node : scc) {
      if (!visible.contains(node)) {
        continue;
      }

      int outdegree = outDegreeInScc(node, scc, labeled);
      int succOrder = Integer.MAX_VALUE;
      List<CFANode> successors = INTRA_CTRL_SUCC.apply(node);
      for (CFANode succ : successors) {
        if (scc.contains(succ)) {
          continue;
        }

        if (succ.getExplorationPriority() < succOrder) {
          succOrder = succ.getExplorationPriority();
        }
      }

      boolean update = false;
      if (outdegree < minOutDegree) {
        update = true;
      } else if (outdegree == minOutDegree) {
        if (succOrder < minSuccOrder) {
          update = true;
        }
      }

      if (update) {
        selected = node;
        minOutDegree = outdegree;
        minSuccOrder = succOrder;
      }
    }
    return selected;
  }

  /**
   * Counts only the successors that are in the given set and not yet labeled.
   */
  private int outDegreeInScc(CFANode node, Set<CFANode> sccNodes, Set<CFANode> labeled) {
    int count = 0;
    for (CFANode n : INTRA_CTRL_SUCC.apply(node)) {
      if (sccNodes.contains(n) && !labeled.contains(n)) {
        count += 1;
      }
    }
    return count;
  }

  /**
   * Only singleton components are inspected. An entry or exit node inside a larger cycle stays in
   * the list.
   */
  private List<List<CFANode>> removeEntryAndExit(List<List<CFANode>> sccs) {
    boolean entryFound = false;
    boolean exitFound = false;
    List<List<CFANode>> ret = Lists.newArrayList();
    for (List<CFANode> scc : sccs) {
      if (scc.size() == 1) {
        CFANode node = Iterables.getOnlyElement(scc);
        if (node instanceof FunctionEntryNode) {
          entryFound = true;
          continue;
        } else if (node instanceof FunctionExitNode) {
          exitFound = true;
          continue;
        }

        ret.add(scc);
      } else {
        ret.add(scc);
      }
    }
    return ret;
  }

  /**
   * Runs a breadth-first search from the entry and keeps the local dead ends other than the exit.
   * It then appends the exit and reverses the list, so the exit comes first, followed by the dead
   * ends from the latest discovered to the earliest.
   */
  private List<CFANode> findDeadends(FunctionEntryNode start) {
    Function<CFANode, List<CFANode>> succFun =
        cfaNode -> CFAUtils.leavingIntraControlEdge(cfaNode)
            .transform(CFAEdge::getSuccessor)
            .toList();
    List<CFANode> result = bfs(start, succFun, Collections.emptySet());
    CFANode exit = start.getExitNode();

    List<CFANode> deadends = Lists.newArrayList();
    for (CFANode node : result) {
      if (node != exit && CFAUtils.isLocalDeadend(node)) {
        deadends.add(node);
      }
    }
    deadends.add(exit);
    return Lists.reverse(deadends);
  }

  /**
   * The list doubles as the queue, with i as its head. A node may be queued several times but is
   * emitted once, on first expansion. If start is forbidden, the result is empty.
   */
  private List<CFANode> bfs(
      CFANode start,
      Function<CFANode, List<CFANode>> succFun,
      Set<CFANode> forbidden) {
    List<CFANode> sorted = Lists.newArrayList();
    Set<CFANode> expanded = Sets.newHashSet();
    if (forbidden.contains(start)) {
      return sorted;
    }

    List<CFANode> toExpand = Lists.newArrayList(start);
    int i = 0;
    while (i < toExpand.size()) {
      CFANode current = toExpand.get(i);

      if (expanded.contains(current)) {
        i++;
        continue;
      }

      expanded.add(current);
      sorted.add(current);

      for (CFANode succ : succFun.apply(current)) {
        if (!forbidden.contains(succ)) {
          toExpand.add(succ);
        }
      }
      i++;
    }
    return sorted;
  }

  /**
   * Holds immutable copies of the nodes and distance lists passed in.
   */
  private static class BfsResult<V> {
    public int size;
    public List<V> nodes;
    public List<Integer> distances;

    public BfsResult(int size, List<V> nodes, List<Integer> distance) {
      this.size = size;
      this.nodes = ImmutableList.copyOf(nodes);
      this.distances = ImmutableList.copyOf(distance);
    }
  }

  /**
   * Adapts a function's node set to TarjanVisitor's graph interface. Successors come from all
   * leaving intra-control edges and are not filtered against the node set.
   */
  private static class CfaIntraCtrlView implements TarjanVisitor.GraphView<CFANode> {
    private final Set<CFANode> functionNodes;
    private final CFANode entry;

    private CfaIntraCtrlView(Set<CFANode> functionNodes, CFANode entry) {
      this.functionNodes = functionNodes;
      this.entry = entry;
    }

    @Override
    public int numNodes() {
      return functionNodes.size();
    }

    @Override
    public Collection<CFANode> allVertices() {
      return functionNodes;
    }

    @Override
    public Collection<CFANode> successor(CFANode cfaNode) {
      return CFAUtils.leavingIntraControlEdge(cfaNode)
          .transform(CFAEdge::getSuccessor)
          .toList();
    }
  }
}
