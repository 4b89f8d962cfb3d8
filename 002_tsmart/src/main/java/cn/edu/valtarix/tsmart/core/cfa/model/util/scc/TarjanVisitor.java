/*
 * Finds the strongly connected components of any graph supplied through a GraphView, using
 * Tarjan's depth-first algorithm. It also ranks vertices by discovery order. Both results are
 * computed together by a single lazy traversal the first time either getter is called and are
 * cached afterwards. The component list comes out in Tarjan's usual order: a component is emitted
 * only after every component reachable from it.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.scc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Tarjan algorithm to find the strongly connected components (SCCs) of a graph.
 */
public class TarjanVisitor<Vertex> {
  public interface GraphView<Vertex> {
    int numNodes();
    Collection<Vertex> allVertices();
    Collection<Vertex> successor(Vertex v);
    /**
     * Hook run when the search meets an edge back to a vertex still on the stack, that is, an edge
     * that closes a cycle.
     */
    default void callOnBackwards(Vertex current, Vertex prev) {};
  }

  private final GraphView<Vertex> graph;
  private int index;
  private Map<Vertex, Integer> indices;
  private Map<Vertex, Integer> lowlink;
  private Stack<Vertex> stack;
  private Set<Vertex> onStack;
  private List<List<Vertex>> sccs;
  private Map<Vertex, Integer> rank;

  public GraphView<Vertex> getGraph() {
    return graph;
  }

  public TarjanVisitor(GraphView<Vertex> graph) {
    this.graph = graph;
  }

  private void visit() {
    index = 0;
    indices = Maps.newHashMap();
    lowlink = Maps.newHashMap();
    stack = new Stack<>();
    onStack = Sets.newHashSet();
    sccs = Lists.newArrayList();
    rank = Maps.newHashMap();

    for (Vertex v : graph.allVertices()) {
      if (!indices.containsKey(v)) {
        strongconnect(v);
      }
    }

    // rank vertices in reverse order of discovery
    int n = graph.numNodes() - 1;
    indices.forEach((k, v) -> {
      rank.put(k, n - v);
    });
  }

  private void strongconnect(Vertex v) {
    indices.put(v, index);
    lowlink.put(v, index);
    ++index;
    stack.push(v);
    onStack.add(v);

    // The lowlink drops to the lowest index reachable. Tree children pass on their lowlink. Edges
    // to vertices still on the stack pass on that vertex's index, while finished vertices in other
    // components are ignored.
    for (Vertex w : graph.successor(v)) {
      if (!indices.containsKey(w)) {
        strongconnect(w);
        lowlink.put(v, Math.min(lowlink.get(v), lowlink.get(w)));
      } else if (onStack.contains(w)) {
        lowlink.put(v, Math.min(lowlink.get(v), indices.get(w)));
        graph.callOnBackwards(v, w);
      }
    }

    // A vertex whose lowlink still equals its own index is the root of a component. Everything
    // above it on the stack, including itself, is popped as that component.
    if (lowlink.get(v).equals(indices.get(v))) {
      List<Vertex> scc = Lists.newArrayList();
      Vertex w;
      do {
        w = stack.pop();
        onStack.remove(w);
        scc.add(w);
      } while (w != v);
      sccs.add(scc);
    }
  }

  public synchronized List<List<Vertex>> getScc() {
    // A null field means no traversal has run yet. Locking prevents two threads from both starting
    // one.
    if (sccs == null) {
      visit();
    }
    return sccs;
  }

  public synchronized Map<Vertex, Integer> getRank() {
    if (rank == null) {
      visit();
    }
    return rank;
  }
}
