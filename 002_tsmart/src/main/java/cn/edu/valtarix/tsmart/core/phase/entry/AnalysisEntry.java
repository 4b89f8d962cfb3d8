/*
 * Pairs a function entry node with the call depth an analysis starting there is expected to
 * explore; the depth can be changed after creation so that a pool can revise it.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;

public class AnalysisEntry {
  private final FunctionEntryNode entry;
  private int expectedDepth;

  /**
   * Stands for an unbounded depth, which toString prints as +oo, so an explicit depth equal to
   * this value prints the same way.
   */
  private static final int DEFAULT_DEPTH = 100000000;


  public AnalysisEntry(FunctionEntryNode entry) {
    this.entry = entry;
    this.expectedDepth = DEFAULT_DEPTH;
  }

  public AnalysisEntry(FunctionEntryNode entry, int depth) {
    this.entry = entry;
    this.expectedDepth = depth;
  }

  public FunctionEntryNode getEntry() { return entry; }

  public int getExpectedDepth() { return expectedDepth; }

  public void setExpectedDepth(int depth) { expectedDepth = depth; }

  @Override
  public String toString() {
    return entry.getFunctionName() + "(" + entry + "): "
        + (expectedDepth == DEFAULT_DEPTH ? "+oo" : expectedDepth);

  }
}
