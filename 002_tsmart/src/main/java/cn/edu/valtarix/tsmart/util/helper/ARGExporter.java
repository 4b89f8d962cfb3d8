/*
 * Walks the ARG breadth first from a root and prints it in Graphviz dot form to a file, creating
 * missing parent folders. nodeLabel and edgeLabel build the text, components flattens wrapper
 * states so each leaf state can add its label, and escape makes every label fit inside a quoted
 * dot string.
 */
package cn.edu.valtarix.tsmart.util.helper;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractWrapperState;
import cn.edu.valtarix.tsmart.core.util.graph.DotRecordLabelGenerator;
import cn.edu.valtarix.tsmart.core.util.graph.Graphable;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;

import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Writes the ARG below a root state as a dot graph: one node per ARG state (its id, location and
 * the labels of its component states), one edge per parent-child link labelled with the CFA edge,
 * and a dashed edge from a covered state to the state covering it.
 */
public final class ARGExporter {

  private ARGExporter() {
  }

  public static void write(ARGState root, String file) throws IOException {
    Path path = Paths.get(file);
    if (path.getParent() != null) {
      Files.createDirectories(path.getParent());
    }
    try (PrintStream out = new PrintStream(Files.newOutputStream(path), false, "UTF-8")) {
      out.println("digraph ARG {");
      out.println("node [shape=box];");
      // Seeding visited with root and queuing children only on first sight prints each state's
      // node line once, even when several parents reach it; edge lines still appear for every
      // parent-child link.
      Set<ARGState> visited = Sets.newHashSet(root);
      Deque<ARGState> queue = Queues.newArrayDeque();
      queue.add(root);
      while (!queue.isEmpty()) {
        ARGState state = queue.poll();
        out.println(String.format("%d [label=\"%s\"%s];", state.getStateId(),
            escape(nodeLabel(state)), state.isCovered() ? " style=dashed" : ""));
        for (ARGState child : state.getChildren()) {
          out.println(String.format("%d -> %d [label=\"%s\"];", state.getStateId(),
              child.getStateId(), escape(edgeLabel(state, child))));
          if (visited.add(child)) {
            queue.add(child);
          }
        }
        // The covering state is not queued here, so it appears as a node only if it is also
        // reachable as a child.
        if (state.isCovered()) {
          out.println(String.format("%d -> %d [style=dashed label=\"covered by\"];",
              state.getStateId(), state.getCoveringState().getStateId()));
        }
      }
      out.println("}");
    }
  }

  private static String nodeLabel(ARGState state) {
    StringBuilder label = new StringBuilder();
    label.append(state.getStateId());
    CFANode node = AbstractStates.extractLocation(state);
    if (node != null) {
      label.append(" @ ").append(node).append(" (").append(node.getFunctionName()).append(")");
    }
    for (AbstractState component : components(state)) {
      String text = null;
      if (component instanceof DotRecordLabelGenerator) {
        text = ((DotRecordLabelGenerator) component).toDotRecordLabel();
      } else if (component instanceof Graphable) {
        text = ((Graphable) component).toDotLabel();
      }
      // Null or blank texts are skipped, so the label gets no empty lines.
      if (text != null && !text.trim().isEmpty()) {
        label.append('\n').append(text.trim());
      }
    }
    return label.toString();
  }

  private static String edgeLabel(ARGState parent, ARGState child) {
    CFANode from = AbstractStates.extractLocation(parent);
    CFANode to = AbstractStates.extractLocation(child);
    // States without a location, or with no direct CFA edge between them, get an empty label
    // instead of a failure.
    if (from == null || to == null || !from.hasEdgeTo(to)) {
      return "";
    }
    return from.getEdgeTo(to).getDescription();
  }

  private static List<AbstractState> components(AbstractState state) {
    List<AbstractState> result = Lists.newArrayList();
    // Recurses into wrapped states and keeps only non-wrapper leaves in wrapped order, so nested
    // composites yield their innermost states.
    if (state instanceof AbstractWrapperState) {
      for (AbstractState wrapped : ((AbstractWrapperState) state).getWrappedStates()) {
        result.addAll(components(wrapped));
      }
    } else {
      result.add(state);
    }
    return result;
  }

  private static String escape(String text) {
    // Backslashes must be escaped first, or the ones added for quotes and newlines would be
    // doubled; a"b becomes a\"b.
    return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
  }
}
