/*
 * Ranks the functions reachable from main using Tarjan's algorithm over a separately built copy of
 * the call graph. A breadth-first pass from main numbers each function in the order it is first
 * reached. That pass also requires the number of reached functions to equal the number of defined
 * function heads; otherwise it throws IllegalArgumentException. Edges are then copied for every
 * defined head, and a recursive Tarjan search from main groups the functions into components. Each
 * component is held in a queue ordered by breadth-first number. Finally, components are taken in
 * order of their lowest breadth-first number and given descending ranks, starting at the total
 * function count.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.scc;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.callgraph.CallGraph;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public class TarjanVisitorBackup {
  private int sccIndex = 0;
  /**
   * Created lazily on first request and shared afterwards. The sccIndex counter lives on this one
   * shared object and is reset at the start of each visit.
   */
  private static TarjanVisitorBackup INSTANCE;

  private TarjanVisitorBackup() {}

  public static TarjanVisitorBackup getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new TarjanVisitorBackup();
    }
    return INSTANCE;
  }

  public Map<FunctionEntryNode, Integer> visit(CFAInfo info) {

    Cfa cfa = info.getCFA();
    CallGraph callGraph = info.getCallGraph();
    sccIndex = 0;
    Collection<FunctionEntryNode> allNodes = cfa.getDefinedFunctionHeads();
    Map<Integer, FCNode> nodeIndexMap = Maps.newHashMap();
    Map<FunctionEntryNode, FCNode> nodeMap = Maps.newHashMap();
    Set<FCEdge> edgeSet = Sets.newHashSet();
    {
      Set<FunctionEntryNode> added = Sets.newHashSet();
      Queue<FunctionEntryNode> waitlist = Queues.newArrayDeque();
      int index = 0;
      FunctionEntryNode root = cfa.getMainFunction();
      waitlist.add(root);
      while (!waitlist.isEmpty()) {
        root = waitlist.poll();
        // The same function can be queued once per caller. The added set makes only its first
        // dequeue count, so each function gets a single breadth-first number.
        if (added.contains(root)) {
          continue;
        }
        added.add(root);
        FCNode fcNode = new FCNode(root);
        fcNode.setIndex(index++);
        nodeIndexMap.put(fcNode.index, fcNode);
        nodeMap.put(root, fcNode);
        callGraph.getCallee(root).stream().forEach(x -> waitlist.add(x));
      }
      // Requires that the breadth-first walk from main reached exactly as many functions as there
      // are defined heads.
      Preconditions.checkArgument(allNodes.size() == nodeMap.size());
      allNodes.forEach(x -> {
        callGraph.getCallee(x).forEach(y -> edgeSet.add(new FCEdge(nodeMap.get(x), nodeMap.get(y))));
      });
    }

    // Components are ordered by their head, the member with the smallest breadth-first number, so
    // the component containing main, numbered 0, comes out first.
    PriorityQueue<PriorityQueue<FCNode>> sccResult =
        new PriorityQueue<>(new Comparator<PriorityQueue<FCNode>>() {
          @Override
          public int compare(PriorityQueue<FCNode> ele1, PriorityQueue<FCNode> ele2) {
            return ele1.peek().index - ele2.peek().index;
          }
        });
    Map<FCNode, Integer> DFN = Maps.newHashMap();
    Map<FCNode, Integer> Low = Maps.newHashMap();
    Set<FCNode> visitedNodes = Sets.newHashSet();
    Stack<FCNode> sccStack = new Stack<>();
    tarjan(nodeMap.get(cfa.getMainFunction()), sccResult, DFN, Low, edgeSet, visitedNodes, sccStack);
    // a trick to preserve relative order information got in tarjan algorithm
    Map<FunctionEntryNode, Integer> results = Maps.newHashMap();
    {
      // Ranks count down from the function count. For example, with three functions in three
      // components polled in the order A, B, C, the ranks are A=3, B=2 and C=1.
      int itemIndex = allNodes.size();
      while (!sccResult.isEmpty()) {
        PriorityQueue<FCNode> scc = sccResult.poll();
        for (FCNode node : scc) {
          results.put(node.node, itemIndex--);
        }
      }
    }
    return results;
  }

  private void tarjan(FCNode u, PriorityQueue<PriorityQueue<FCNode>> sccResult,
      Map<FCNode, Integer> DFN, Map<FCNode, Integer> Low, Set<FCEdge> edgeSet,
      Set<FCNode> visitedNodes, Stack<FCNode> sccStack) {
    // The pre-increment makes the first discovery number 1, because visit resets the counter to 0.
    int dfn = ++sccIndex;
    DFN.put(u, dfn);
    Low.put(u, dfn);
    sccStack.push(u);
    visitedNodes.add(u);
    // Each call rescans the whole edge set for edges leaving u. The match compares start by
    // reference, which works because each function has exactly one FCNode in nodeMap.
    Set<FCEdge> edges = edgeSet.stream().filter(x -> x.start == u).collect(Collectors.toSet());
    for (FCEdge edge : edges) {
      FCNode v = edge.getEnd();
      if (!visitedNodes.contains(v)) {
        tarjan(v, sccResult, DFN, Low, edgeSet, visitedNodes, sccStack);
        Low.put(u, Math.min(Low.get(u), Low.get(v)));
      } else {
        // Only nodes still on the stack lower u's Low value. Nodes already assigned to a finished
        // component are ignored.
        if (sccStack.contains(v)) {
          Low.put(u, Math.min(Low.get(u), DFN.get(v)));
        }
      }
    }
    // When DFN equals Low, u is the root of its component, and the stack is popped down to and
    // including u.
    if (DFN.get(u).equals(Low.get(u))) {
      PriorityQueue<FCNode> scc = new PriorityQueue<>(new Comparator<FCNode>() {
        @Override
        public int compare(FCNode a, FCNode b) {
          return a.index - b.index;
        }
      });
      while (!sccStack.isEmpty()) {
        FCNode top = sccStack.pop();
        scc.add(top);
        if (top == u) {
          break;
        }
      }
      sccResult.add(scc);
    }
  }

  private final class FCNode {
    /**
     * The function this node stands for.
     */
    final FunctionEntryNode node;
    /**
     * Breadth-first number assigned by visit, used to order nodes within and between components.
     */
    int index;

    public FCNode(FunctionEntryNode n) {
      node = n;
    }

    boolean setIndex(int i) {
      index = i;
      return true;
    }

    @Override
    public String toString() {
      return node.getFunctionName() + " : index = " + index;
    }
  }

  private final class FCEdge {
    final FCNode start, end;

    FCEdge(FCNode s, FCNode e) {
      start = s;
      end = e;
    }

    FCNode getStart() {
      return start;
    }

    FCNode getEnd() {
      return end;
    }
    @Override
    public String toString() {
      return start.toString() + " ==> " + end.toString();
    }
  }
}
