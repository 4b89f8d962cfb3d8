package cn.edu.valtarix.tsmart.cpa.bound;

import cn.edu.valtarix.sse.common.collect.PathCopyingPersistentTreeMap;
import cn.edu.valtarix.sse.common.collect.PersistentMap;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.util.graph.Graphable;

import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The bound bookkeeping of a path: a stack with one entry per active function frame, holding the
 * loop state of the frame and how often each loop head of the frame has been reached. The top of
 * the stacks (peek) is the innermost frame. States are immutable: the stacks handed out are
 * copies.
 */
public class BoundState implements AbstractState, Graphable {

  public enum LoopState {
    ENTERING,
    CONCRETE,
    ABSTRACT
  }

  private final ImmutableList<LoopState> loopState;
  private final ImmutableList<PersistentMap<CFANode, Long>> loopHeadCount;

  public BoundState() {
    this(ImmutableList.of(LoopState.ENTERING),
        ImmutableList.<PersistentMap<CFANode, Long>>of(PathCopyingPersistentTreeMap.<CFANode, Long>of()));
  }

  private BoundState(
      ImmutableList<LoopState> loopState, ImmutableList<PersistentMap<CFANode, Long>> loopHeadCount) {
    this.loopState = loopState;
    this.loopHeadCount = loopHeadCount;
  }

  /**
   * The loop states, innermost first.
   */
  public Deque<LoopState> getLoopState() {
    return new ArrayDeque<>(loopState);
  }

  /**
   * The loop-head counts, innermost first.
   */
  public Deque<PersistentMap<CFANode, Long>> getLoopHeadCount() {
    return new ArrayDeque<>(loopHeadCount);
  }

  /**
   * A new innermost frame for a called function, with no loop head reached yet.
   */
  public BoundState enterFunction() {
    return new BoundState(
        ImmutableList.<LoopState>builder().add(LoopState.ENTERING).addAll(loopState).build(),
        ImmutableList.<PersistentMap<CFANode, Long>>builder()
            .add(PathCopyingPersistentTreeMap.<CFANode, Long>of()).addAll(loopHeadCount).build());
  }

  /**
   * Drops the innermost frame; the frame of the analysis entry is kept.
   */
  public BoundState leaveFunction() {
    if (loopState.size() <= 1) {
      return this;
    }
    return new BoundState(
        loopState.subList(1, loopState.size()), loopHeadCount.subList(1, loopHeadCount.size()));
  }

  /**
   * Counts one more arrival at a loop head in the innermost frame.
   */
  public BoundState countLoopHead(CFANode loopHead) {
    PersistentMap<CFANode, Long> counts = loopHeadCount.get(0);
    Long count = counts.get(loopHead);
    PersistentMap<CFANode, Long> newCounts = counts.putAndCopy(loopHead, count == null ? 1L : count + 1);
    return new BoundState(loopState,
        ImmutableList.<PersistentMap<CFANode, Long>>builder()
            .add(newCounts).addAll(loopHeadCount.subList(1, loopHeadCount.size())).build());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BoundState
        && ((BoundState) o).loopState.equals(loopState)
        && ((BoundState) o).loopHeadCount.equals(loopHeadCount);
  }

  @Override
  public int hashCode() {
    return loopState.hashCode() * 31 + loopHeadCount.hashCode();
  }

  @Override
  public String toString() {
    return "Bound: " + loopState + " " + loopHeadCount;
  }

  @Override
  public String toDotLabel() {
    return toString();
  }

  @Override
  public boolean shouldBeHighlighted() {
    return false;
  }
}
