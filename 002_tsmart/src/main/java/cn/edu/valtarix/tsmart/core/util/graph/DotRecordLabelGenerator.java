package cn.edu.valtarix.tsmart.core.util.graph;

/**
 * Gives the label of a state inside a record-shaped dot node.
 */
public interface DotRecordLabelGenerator {

  String toDotRecordLabel();
}
