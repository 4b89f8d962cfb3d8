/*
 * Node that opens a function; it is named after the function and tied to the function's exit node,
 * its LLVM definition and its parameter names.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class FunctionEntryNode extends CFANode {

  private final LlvmFunction functionDefinition;
  private final List<String> parameterNames;
  private final FunctionExitNode exitNode;

  /**
   * The only mutable field, null until setLocation is called.
   */
  private FileLocation location;

  protected FunctionEntryNode(
      String pFunctionName,
      FunctionExitNode pExitNode,
      LlvmFunction pFunctionDefinition,
      List<String> pParameterNames) {

    super(pFunctionName);

    functionDefinition = pFunctionDefinition;
    // Copied into an immutable list, so later changes to the caller's list don't show here and the
    // returned names can't be modified; a null element throws.
    parameterNames = ImmutableList.copyOf(pParameterNames);
    exitNode = pExitNode;
  }

  public FunctionExitNode getExitNode() {
    return exitNode;
  }

  public LlvmFunction getFunctionDefinition() {
    return functionDefinition;
  }

  public List<String> getFunctionParameterNames() {
    return parameterNames;
  }

  public void setLocation(FileLocation location) {
    this.location = location;
  }

  public FileLocation getLocation() {
    return location;
  }
}
