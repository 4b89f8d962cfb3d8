/*
 * Call stack as an immutable linked chain of frames, each holding a reference to its caller's
 * frame. Depth is computed once at construction from the caller's depth. Equality compares the
 * whole chain recursively, while the hash uses only the top frame.
 */
package cn.edu.valtarix.tsmart.cpa.callstack;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.util.graph.Graphable;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * One frame of the call stack: the function being run, the node control returns to when it
 * returns, and the caller's frame. The frame of the analysis entry has depth 1 and no previous
 * frame.
 */
public class CallStackState implements AbstractState, Graphable {

  private final @Nullable CallStackState previousState;
  private final String currentFunction;
  private final @Nullable CFANode returnNode;
  private final int depth;

  public CallStackState(
      @Nullable CallStackState previousState, String currentFunction, @Nullable CFANode returnNode) {
    this.previousState = previousState;
    this.currentFunction = currentFunction;
    this.returnNode = returnNode;
    // Depth counts frames: the entry frame is 1, its callee 2, and so on. Storing it lets equals
    // reject stacks of different height before walking the chain.
    this.depth = previousState == null ? 1 : previousState.depth + 1;
  }

  public @Nullable CallStackState getPreviousState() {
    return previousState;
  }

  public String getCurrentFunction() {
    return currentFunction;
  }

  public @Nullable CFANode getReturnNode() {
    return returnNode;
  }

  public int getDepth() {
    return depth;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CallStackState)) {
      return false;
    }
    CallStackState that = (CallStackState) o;
    // The cheap fields are compared first. The recursive previousState comparison runs last, and
    // it walks down to the entry frame.
    return depth == that.depth
        && currentFunction.equals(that.currentFunction)
        && Objects.equals(returnNode, that.returnNode)
        && Objects.equals(previousState, that.previousState);
  }

  @Override
  public int hashCode() {
    // previousState is left out of the hash so hashing does not walk the chain. Equal stacks still
    // hash alike, because every field hashed here is also compared in equals.
    return Objects.hash(currentFunction, returnNode, depth);
  }

  @Override
  public String toString() {
    // Prints the chain from the entry frame outward, e.g. "main > f > g".
    return (previousState == null ? "" : previousState + " > ") + currentFunction;
  }

  @Override
  public String toDotLabel() {
    return "CallStack: " + toString();
  }

  @Override
  public boolean shouldBeHighlighted() {
    return false;
  }
}
