package cn.edu.valtarix.tsmart.core.util.graph;

/**
 * Something that gives a (multi-line) part of a dot record label.
 */
public interface DotRecordLabelGenerator {

    String toDotRecordLabel();
}
