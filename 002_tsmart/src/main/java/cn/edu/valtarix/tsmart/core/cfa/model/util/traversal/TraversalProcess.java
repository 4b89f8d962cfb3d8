package cn.edu.valtarix.tsmart.core.cfa.model.util.traversal;

/**
 * Result of a visitor callback, read by the traversal that invoked it.
 */
public enum TraversalProcess {
  // process should continue
  CONTINUE,
  // current Edge should be skipped
  SKIP,
  // whole process should be stopped
  ABORT
}
