/*
 * Validates the structure of a CFA, throwing CfaPassException at the first violation and returning
 * true when every enabled check passes. It always checks two things: that each node's leaving and
 * entering edges are mirrored at the other endpoint, and that edges other than calls and returns
 * stay inside one function. The unreachable-node, single-loop-head and per-function duplicate-id
 * checks run only when their flags are set. One shared instance is handed out through getInstance.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.pass;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.Loop;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.LoopStructure;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.CFATraversal;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The pass that checks the CFA.
 */
public class CheckCfaPass implements InterProcPass {

    /**
     * By default only the duplicate-id check is on; the unreachable-node and single-loop-head
     * checks are off.
     */
    private boolean checkUniqueLoopHead = false;
    private boolean checkDuplicateNodeId = true;
    private boolean checkNoUnreachable = false;

    /**
     * Shared instance; apply keeps no per-run state in fields, so one object serves every call.
     */
    private static CheckCfaPass INSTANCE = new CheckCfaPass();

    public static CheckCfaPass getInstance() {
        return INSTANCE;
    }


    @Override
    public boolean apply(Cfa cfa) throws CfaPassException {

        // check incident edge consistent for all nodes
        for (CFANode n: cfa.getAllNodes()) {
            // An edge listed as leaving n must also be listed as entering its successor, and the
            // loop below checks the reverse, so an edge attached at only one end is reported as
            // misplaced.
            for (CFAEdge e: n.getLeavingEdges()) {
                if (! e.getSuccessor().getEnteringEdges().contains(e)) {
                    throw new CfaPassException("misplaced edge: " + e);
                }
                if (!checkIntraEdge(e)) {
                    throw new CfaPassException("invalid intra-procedural edge: " + e);
                }
            }
            for (CFAEdge e: n.getEnteringEdges()) {
                if (! e.getPredecessor().getLeavingEdges().contains(e)) {
                    throw new CfaPassException("misplaced edge: " + e);
                }
                if (!checkIntraEdge(e)) {
                    throw new CfaPassException("invalid intra-procedural edge: " + e);
                }
            }
        }

        if (checkNoUnreachable) {
            // check no unreachable nodes in each function
            for (String fun : cfa.getDefinedFunctionNames()) {
                FunctionEntryNode entry = cfa.getFunctionHead(fun);
                Set<CFANode> nodes = new LinkedHashSet<>(cfa.getFunctionNodes(fun));
                // Reachability ignores inter-procedural edges, so only nodes reached from the
                // entry through the function's own edges count; the function's whole node set is
                // printed to stderr before the exception is thrown.
                Set<CFANode> reachable = CFATraversal.dfs().ignore(CFAUtils.IS_INTER_PROC_EDGE).collectNodesReachableFrom(entry);
                Sets.SetView<CFANode> difference = Sets.difference(nodes, reachable);
                if (!difference.isEmpty()) {
                    System.err.println(nodes);
                    throw new CfaPassException("unreachable node found in function: " + fun + " nodes: " + difference);
                }
            }
        }

        // check the loop, unique loop head
        if (checkUniqueLoopHead) {
            Optional<LoopStructure> optLoopStructure = cfa.getLoopStructure();
            if (optLoopStructure.isPresent()) {
                LoopStructure loops = optLoopStructure.get();
                // A loop with zero heads also fails here, since the test is size != 1.
                for (Loop loop: loops.getAllLoops()) {
                    if (loop.getLoopHeads().size() != 1) {
                        throw new CfaPassException("number of loop heads > 1");
                    }
                }
            }
        }

        // check the rpo id and exploration priority id (no duplicate, no conflict)
        if (checkDuplicateNodeId) {
            // Ids are checked per function, so the same reverse postorder id or priority in two
            // functions passes; within one function, nodes with ids 0, 1, 1 fail on the second 1.
            for (String fun : cfa.getDefinedFunctionNames()) {
                Set<CFANode> nodes = cfa.getFunctionNodes(fun);
                Set<Integer> rps = Sets.newHashSet();
                Set<Integer> eps = Sets.newHashSet();
                for (CFANode n : nodes) {
                    if (rps.contains(n.getReversePostorderId())) {
                        throw new CfaPassException("duplicated reverse post order id %d for function %s.", n.getReversePostorderId(), fun);
                    }
                    rps.add(n.getReversePostorderId());
                    if (eps.contains(n.getExplorationPriority())) {
                        throw new CfaPassException("duplicated exploration priority %d for function %s.", n.getExplorationPriority(), fun);
                    }
                    eps.add(n.getExplorationPriority());
                }
            }
        }

        return true;
    }

    /**
     * Call and return edges may cross functions; every other edge passes only when both endpoints
     * report the same function name, compared with Guava's null-safe Objects.equal.
     */
    private boolean checkIntraEdge(CFAEdge edge) {
        if (edge.getEdgeType() == CFAEdgeType.FUNCTION_CALL_EDGE || edge.getEdgeType() == CFAEdgeType.FUNCTION_RETURN_EDGE)
            return true;

        return Objects.equal(edge.getPredecessor().getFunctionName(), edge.getSuccessor().getFunctionName());
    }
}
