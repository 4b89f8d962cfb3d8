package cn.edu.valtarix.tsmart.core.util.graph;

/**
 * Something drawn as a node of a dot graph.
 */
public interface Graphable {

    String toDotLabel();

    boolean shouldBeHighlighted();
}
