/*
 * Collects loops function by function into one builder and wraps them in a LoopStructure. For each
 * defined function, find runs Tarjan's SCC search over that function's nodes (the region),
 * following only uncut intra edges that stay in the region. Each cyclic component is recorded as a
 * Loop with its heads and exit nodes. The edges from the component to its heads are then added to
 * a copy of the cut set, and the search recurses into the component alone, which yields its nested
 * loops.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.loop;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.cfa.model.util.scc.TarjanVisitor;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Loops are the strongly connected components of each function's graph (edges inside the
 * function, summary edges of calls included). Inside a loop, the edges back to its heads are cut
 * and the search repeats, which gives the inner loops.
 */
public class TarjanLoopFinder implements LoopFinder {

    @Override
    public LoopStructure findLoops(Cfa cfa) {
        // Shared by every recursive call of find, so outer and inner loops of all functions end up
        // in the same set.
        ImmutableSet.Builder<Loop> loops = ImmutableSet.builder();
        for (String function : cfa.getDefinedFunctionNames()) {
            // Each function starts with its own node set and an empty cut, so no component can
            // span two functions.
            find(Sets.newHashSet(cfa.getFunctionNodes(function)), Sets.newHashSet(), loops);
        }
        return new LoopStructure(loops.build());
    }

    /**
     * Call and return edges and loop summary edges are left out, so a call site is passed over by
     * its call summary edge.
     */
    private static boolean isIntraEdge(CFAEdge edge) {
        return !CFAUtils.isInterProcEdge(edge)
                && edge.getEdgeType() != CFAEdgeType.LOOP_SUMMARY_EDGE;
    }

    /**
     * region bounds which nodes may join a component. cut lists edges that are treated as absent.
     * Both shrink or grow only along the recursion.
     */
    private void find(Set<CFANode> region, Set<CFAEdge> cut, ImmutableSet.Builder<Loop> loops) {
        TarjanVisitor<CFANode> tarjan = new TarjanVisitor<>(new TarjanVisitor.GraphView<CFANode>() {
            @Override
            public int numNodes() {
                return region.size();
            }

            @Override
            public Collection<CFANode> allVertices() {
                return region;
            }

            @Override
            public Collection<CFANode> successor(CFANode v) {
                // Edges to nodes outside the region are dropped, so a component found in a
                // recursive call is always a subset of the enclosing loop.
                return v.getLeavingEdges().stream()
                        .filter(e -> isIntraEdge(e) && !cut.contains(e) && region.contains(e.getSuccessor()))
                        .map(CFAEdge::getSuccessor)
                        .collect(Collectors.toList());
            }
        });
        for (List<CFANode> scc : tarjan.getScc()) {
            Set<CFANode> nodes = Sets.newLinkedHashSet(scc);
            // A one-node component is a loop only if it has an uncut intra edge to itself;
            // otherwise it is straight-line code and is skipped.
            if (nodes.size() == 1) {
                CFANode only = scc.get(0);
                boolean selfLoop = only.getLeavingEdges().stream()
                        .anyMatch(e -> isIntraEdge(e) && !cut.contains(e) && e.getSuccessor() == only);
                if (!selfLoop) {
                    continue;
                }
            }
            ImmutableSet.Builder<CFANode> heads = ImmutableSet.builder();
            ImmutableSet.Builder<CFANode> exits = ImmutableSet.builder();
            for (CFANode n : nodes) {
                for (CFAEdge e : n.getEnteringEdges()) {
                    // A head is a loop node entered by an intra edge from outside the component.
                    // Example: a loop node N with incoming edges from a preceding node P and from
                    // its own body end B becomes a head through P.
                    if (isIntraEdge(e) && !nodes.contains(e.getPredecessor())) {
                        heads.add(n);
                    }
                }
                // A function entry is entered by calls, which are not intra edges, so it is added
                // as a head explicitly.
                if (n instanceof FunctionEntryNode) {
                    heads.add(n);
                }
                for (CFAEdge e : n.getLeavingEdges()) {
                    // Exits are the outside nodes reached directly from the loop, not the edges
                    // that leave it.
                    if (isIntraEdge(e) && !nodes.contains(e.getSuccessor())) {
                        exits.add(e.getSuccessor());
                    }
                }
            }
            ImmutableSet<CFANode> loopHeads = heads.build();
            loops.add(new Loop(ImmutableSet.copyOf(nodes), loopHeads, exits.build()));
            // With no head no edge would be cut, so recursing would find this same component again
            // without end.
            if (loopHeads.isEmpty()) {
                continue;
            }
            // Copied so that sibling components keep the outer cut unchanged.
            Set<CFAEdge> innerCut = Sets.newHashSet(cut);
            for (CFANode n : nodes) {
                for (CFAEdge e : n.getLeavingEdges()) {
                    // Cuts every edge from the loop into a head, self edges included. Example:
                    // loop {H,A,B,C} with H→A, A→B, B→C, C→B and B→H. Cutting B→H leaves only
                    // {B,C} cyclic, an inner loop whose head is B, entered from A.
                    if (loopHeads.contains(e.getSuccessor())) {
                        innerCut.add(e);
                    }
                }
            }
            find(nodes, innerCut, loops);
        }
    }
}
