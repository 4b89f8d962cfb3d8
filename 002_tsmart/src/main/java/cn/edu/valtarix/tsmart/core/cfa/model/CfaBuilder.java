/*
 * Turns LLVM functions into a control-flow automaton and then reshapes it in passes. appendModule
 * collects globals, records declared-only functions by name and lowers each defined one: every
 * basic block gets a start node, each instruction an edge to a next node, and target puts one
 * PhiEdge per phi on each incoming CFG edge. The passes read and edit the shared maps
 * definedFunctions and cfaNodes, so they cover only modules appended before them;
 * insertFunCallReturn links call sites to callee entries and build packs the maps into a Cfa.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.BasicBlock;
import cn.edu.valtarix.tsmart.core.cfa.llvm.BranchInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalVariable;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmModule;
import cn.edu.valtarix.tsmart.core.cfa.llvm.PhiNode;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.SwitchInst;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CfaCreationUtil;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.CFATraversal;
import cn.edu.valtarix.tsmart.core.cfa.model.util.creation.FloodOrderExplorationPriority;
import cn.edu.valtarix.tsmart.core.cfa.model.util.creation.LabelReversePostOrder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * Lowers the functions of LLVM modules into a CFA. Each step returns the builder, in the order
 * CfaCreator calls them; build() gives the Cfa.
 */
public class CfaBuilder {

  @Nullable private final Configuration config;
  @Nullable private final LogManager logger;

  /**
   * Globals of every appended module in append order; insertGlobalVariables declares them in this
   * order.
   */
  private final List<GlobalVariable> globalVariables = new ArrayList<>();
  private final Map<String, LlvmFunction> declaredFunctions = new TreeMap<>();
  /**
   * Sorted by name; a later module with the same function name replaces the earlier entry, here
   * and in declaredFunctions.
   */
  private final Map<String, FunctionEntryNode> definedFunctions = new TreeMap<>();
  /**
   * Every node made for a function, keyed by function name; passes that remove nodes iterate a
   * copy of a function's set.
   */
  private final SortedSetMultimap<String, CFANode> cfaNodes = TreeMultimap.create();
  private String mainFunctionName = "main";

  public CfaBuilder(@Nullable Configuration pConfig, @Nullable LogManager pLogger) {
    config = pConfig;
    logger = pLogger;
  }

  /**
   * Adds the globals and functions of the module. Only-declared functions are recorded by name;
   * every defined function is lowered into its nodes and edges.
   */
  public CfaBuilder appendModule(LlvmModule module) {
    globalVariables.addAll(module.getGlobalList());
    for (LlvmFunction function : module.getFunctionList()) {
      if (function.isDeclaration()) {
        declaredFunctions.put(function.getName(), function);
      } else {
        lowerFunction(function);
      }
    }
    return this;
  }

  private void lowerFunction(LlvmFunction function) {
    String name = function.getName();
    // The exit node is made first because the entry node is built with it.
    FunctionExitNode exit = new FunctionExitNode(name);
    List<String> parameters = new ArrayList<>();
    for (Argument arg : function.getArgumentList()) {
      parameters.add(arg.getName());
    }
    FunctionEntryNode entry = new FunctionEntryNode(name, exit, function, parameters);
    entry.setLocation(FileLocation.fromMetadata(function.getMetadata()));
    definedFunctions.put(name, entry);
    cfaNodes.put(name, entry);
    cfaNodes.put(name, exit);

    // All block start nodes exist before any edge is made, so a branch to a later block already
    // has a target.
    Map<BasicBlock, CFANode> blockStart = new HashMap<>();
    List<BasicBlock> blocks = function.getBasicBlocks();
    for (BasicBlock block : blocks) {
      blockStart.put(block, newNode(name));
    }
    // The first block of a defined LLVM function is its entry block, so the dummy edge joins the
    // entry node to it.
    attach(new BlankEdge("", entry.getLocation(), entry, blockStart.get(blocks.get(0)),
        "Function start dummy edge"));

    for (BasicBlock block : blocks) {
      CFANode current = blockStart.get(block);
      for (Instruction inst : block.getInstructions()) {
        FileLocation location = FileLocation.fromMetadata(inst.getMetadata());
        if (inst instanceof PhiNode) {
          // lowered on the incoming edges, see target()
          continue;
        }
        // A return ends the chain at the exit node; current is not advanced since a terminator is
        // the last instruction of its block.
        if (inst instanceof ReturnInst) {
          attach(new InstructionEdge(inst, location, current, exit));
        } else if (inst instanceof BranchInst && ((BranchInst) inst).isConditional()) {
          BranchInst br = (BranchInst) inst;
          List<BasicBlock> succs = br.getSuccessors();
          attach(AssumeEdge.createForBranch(location, current,
              target(block, succs.get(0), blockStart), br, br.getCondition(), true));
          attach(AssumeEdge.createForBranch(location, current,
              target(block, succs.get(1), blockStart), br, br.getCondition(), false));
        } else if (inst instanceof BranchInst) {
          attach(new BlankEdge(inst.toString(), location, current,
              target(block, inst.getSuccessors().get(0), blockStart), "goto"));
        } else if (inst instanceof SwitchInst) {
          // Lowered as a chain of tests: with cases 1 and 2 and default D, current has an edge for
          // ==1 to the first case block and for !=1 to a new node n; n has ==2 to the second case
          // block and !=2 to D. With no cases a single blank edge goes to D.
          SwitchInst sw = (SwitchInst) inst;
          CFANode defaultTarget = target(block, sw.getDefaultDest(), blockStart);
          if (sw.getNumCases() == 0) {
            attach(new BlankEdge(inst.toString(), location, current, defaultTarget, "default"));
          }
          for (int i = 0; i < sw.getNumCases(); i++) {
            attach(AssumeEdge.createForSwitch(location, current,
                target(block, sw.getCaseDest(i), blockStart),
                sw, sw.getCondition(), sw.getCaseValue(i), true));
            CFANode next = i == sw.getNumCases() - 1 ? defaultTarget : newNode(name);
            attach(AssumeEdge.createForSwitch(location, current, next,
                sw, sw.getCondition(), sw.getCaseValue(i), false));
            current = next;
          }
        } else if (inst.isTerminator()) {
          // unreachable (or a terminator C code does not give): no successor
        } else {
          // Any other instruction, calls included, gets an InstructionEdge to a fresh node;
          // insertFunCallReturn later rewrites calls to defined functions.
          CFANode next = newNode(name);
          attach(new InstructionEdge(inst, location, current, next));
          current = next;
        }
      }
    }
  }

  /**
   * Node that the CFG edge from block `from` to block `to` leads to: the start of `to`, or, when
   * `to` begins with phis, a fresh chain of one PhiEdge per phi ending at the start of `to`.
   */
  private CFANode target(BasicBlock from, BasicBlock to, Map<BasicBlock, CFANode> blockStart) {
    // LLVM places all phis of a block before its other instructions, so the scan stops at the
    // first non-phi.
    List<PhiNode> phis = new ArrayList<>();
    for (Instruction inst : to.getInstructions()) {
      if (!(inst instanceof PhiNode)) {
        break;
      }
      phis.add((PhiNode) inst);
    }
    if (phis.isEmpty()) {
      return blockStart.get(to);
    }
    String name = blockStart.get(to).getFunctionName();
    CFANode start = newNode(name);
    CFANode current = start;
    // Each CFG edge gets its own chain, so the phi values follow the predecessor: for phis p1 and
    // p2 reached from block B, start -p1-> n -p2-> start of `to`, each PhiEdge using B's incoming
    // index.
    for (int k = 0; k < phis.size(); k++) {
      PhiNode phi = phis.get(k);
      int index = 0;
      // Blocks are compared by identity, which matches because the module gives one wrapper per
      // native value; LLVM gives a phi an incoming entry for each predecessor block.
      while (phi.getIncomingBlock(index) != from) {
        index++;
      }
      CFANode next = k == phis.size() - 1 ? blockStart.get(to) : newNode(name);
      attach(new PhiEdge(phi, index, FileLocation.fromMetadata(phi.getMetadata()), current, next));
      current = next;
    }
    return start;
  }

  private CFANode newNode(String function) {
    CFANode node = new CFANode(function);
    cfaNodes.put(function, node);
    return node;
  }

  private static void attach(CFAEdge edge) {
    CfaCreationUtil.attachEdge(edge);
  }

  /**
   * Call this before insertGlobalVariables and build, which both look up the main function by this
   * name.
   */
  public CfaBuilder withMainFunctionName(String name) {
    mainFunctionName = name;
    return this;
  }

  /**
   * When asked, puts a chain of GlobalDeclEdges, one per global variable, at the start of the
   * main function.
   */
  public CfaBuilder insertGlobalVariables(boolean insert) {
    FunctionEntryNode main = definedFunctions.get(mainFunctionName);
    // Nothing changes when not asked, when no defined function has the main name, or when there
    // are no globals.
    if (!insert || main == null || globalVariables.isEmpty()) {
      return this;
    }
    // The current leaving edges of main's entry move to a new node `last`, and the globals chain
    // goes between entry and last: for g1 and g2 it is entry -g1-> n -g2-> last.
    CFANode last = newNode(mainFunctionName);
    CfaCreationUtil.transferLeavingEdges(main, last);
    CFANode current = main;
    for (int i = 0; i < globalVariables.size(); i++) {
      GlobalVariable gv = globalVariables.get(i);
      CFANode next = i == globalVariables.size() - 1 ? last : newNode(mainFunctionName);
      attach(new GlobalDeclEdge(gv, FileLocation.fromMetadata(gv.getMetadata()), current, next));
      current = next;
    }
    return this;
  }

  /**
   * Removes the nodes that cannot be reached from their function's entry; the exit node stays.
   */
  public CfaBuilder removeUnreachableNodes() {
    for (FunctionEntryNode entry : definedFunctions.values()) {
      // Reachability follows leaving edges from the entry; the exit node is kept even when
      // unreachable, since the entry node refers to it.
      Set<CFANode> reachable = CFATraversal.dfs().collectNodesReachableFrom(entry);
      for (CFANode node : ImmutableList.copyOf(cfaNodes.get(entry.getFunctionName()))) {
        if (!reachable.contains(node) && node != entry.getExitNode()) {
          CfaCreationUtil.detachAllEdges(node);
          cfaNodes.remove(entry.getFunctionName(), node);
        }
      }
    }
    return this;
  }

  /**
   * Merges chains of blank edges: a node entered only by blank edges and left by a single blank
   * edge is removed, its entering edges now lead to its successor.
   */
  public CfaBuilder simplify() {
    for (String function : definedFunctions.keySet()) {
      for (CFANode node : ImmutableList.copyOf(cfaNodes.get(function))) {
        // Entry and exit nodes, nodes with several or no leaving edges, and nodes nothing enters
        // are kept.
        if (node instanceof FunctionEntryNode || node instanceof FunctionExitNode
            || node.getNumLeavingEdges() != 1 || node.getNumEnteringEdges() == 0) {
          continue;
        }
        CFAEdge leaving = node.getLeavingEdge(0);
        // A blank self-loop is kept, since its successor is the node being removed. Example: a
        // -blank-> n -blank-> b becomes a -blank-> b.
        boolean allBlank = leaving instanceof BlankEdge && leaving.getSuccessor() != node;
        for (CFAEdge e : node.getEnteringEdges()) {
          allBlank &= e instanceof BlankEdge;
        }
        if (allBlank) {
          CfaCreationUtil.detachEdge(leaving);
          CfaCreationUtil.transferEnteringEdges(node, leaving.getSuccessor());
          cfaNodes.remove(function, node);
        }
      }
    }
    return this;
  }

  public CfaBuilder labelReversePostOrderId() {
    for (FunctionEntryNode entry : definedFunctions.values()) {
      LabelReversePostOrder.getInstance().assignSorting(entry);
    }
    return this;
  }

  public CfaBuilder labelFloodOrder() {
    for (FunctionEntryNode entry : definedFunctions.values()) {
      FloodOrderExplorationPriority.getInstance()
          .assignSorting(Sets.newHashSet(cfaNodes.get(entry.getFunctionName())), entry);
    }
    return this;
  }

  /**
   * A call to a defined function becomes a FunctionSummaryEdge (leaving edge 0 of the call node)
   * with a FunctionCallEdge to the callee's entry and a FunctionReturnEdge from the callee's exit
   * to the node after the call.
   */
  public CfaBuilder insertFunCallReturn() {
    for (String function : definedFunctions.keySet()) {
      for (CFANode node : ImmutableList.copyOf(cfaNodes.get(function))) {
        for (CFAEdge edge : ImmutableList.copyOf(node.getLeavingEdges())) {
          if (!(edge instanceof InstructionEdge)
              || !(((InstructionEdge) edge).getInstruction() instanceof CallInst)) {
            continue;
          }
          CallInst call = (CallInst) ((InstructionEdge) edge).getInstruction();
          LlvmFunction callee = call.getCalledFunction();
          // Calls with no called function, and calls to declared-only functions, stay plain
          // InstructionEdges.
          FunctionEntryNode calleeEntry =
              callee == null ? null : definedFunctions.get(callee.getName());
          if (calleeEntry == null) {
            continue;
          }
          // The call's InstructionEdge is replaced: the summary is put at leaving index 0 by hand
          // and registered with the successor directly, so it sits before the call edge added
          // next.
          CfaCreationUtil.detachEdge(edge);
          FunctionSummaryEdge summary = new FunctionSummaryEdge(edge.getFileLocation(),
              node, edge.getSuccessor(), call, calleeEntry, callee);
          node.getLeavingEdges().add(0, summary);
          edge.getSuccessor().addEnteringEdge(summary);
          attach(new FunctionCallEdge(edge.getFileLocation(), node, calleeEntry, call, summary));
          attach(new FunctionReturnEdge(edge.getFileLocation(), calleeEntry.getExitNode(),
              edge.getSuccessor(), summary));
        }
      }
    }
    return this;
  }

  public Cfa build() {
    // The main entry is null when no defined function has the main name; the two function maps are
    // copied into immutable sorted maps, while cfaNodes is passed as is.
    return new Cfa(definedFunctions.get(mainFunctionName), globalVariables,
        ImmutableSortedMap.copyOf(declaredFunctions), ImmutableSortedMap.copyOf(definedFunctions),
        cfaNodes);
  }
}
