/*
 * Writes a CFA as Graphviz DOT, either as one file with a cluster per function or as one file per
 * function in a directory. Both paths share the node and edge attribute builders. Function entry
 * and exit nodes are double circles, loop heads from the CFA's loop structure are boxes, other
 * nodes are circles, and summary edges are dashed and colored by kind. Edges between functions
 * appear only in the merged file.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util;

import cn.edu.valtarix.sse.common.io.Files;
import cn.edu.valtarix.sse.common.io.Paths;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionExitNode;
import cn.edu.valtarix.tsmart.core.util.graph.DotUtil;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The exporter for control flow automaton.
 */
public class CfaExporter {
    private static final String ATTR_LABEL = "label";
    private static final String ATTR_SHAPE = "shape";
    private static final String ATTR_STYLE = "style";
    private static final String ATTR_COLOR = "color";

    private static final CfaExporter INSTANCE;

    static {
        INSTANCE = new CfaExporter();
    }

    public static CfaExporter getInstance() {
        return INSTANCE;
    }

    /**
     * Creates parent directories and the file when missing; the stream then overwrites any
     * existing contents.
     */
    public void exportToMerged(Cfa cfa, String filename) throws IOException {
        File file = new File(filename);
        if (!file.exists()) {
            Files.createParentDirs(Paths.get(file));
            file.createNewFile();
        }

        // Without a loop structure the set is empty, so no node is drawn as a loop head.
        Set<CFANode> loopHeads = cfa.getLoopStructure().isPresent() ? cfa.getLoopStructure().get().getAllLoopHeads() : Sets.<CFANode>newHashSet();


        try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {

            ps.println("digraph CFA {");

            // print nodes
            for (String function : cfa.getDefinedFunctions().keySet()) {
                List<CFANode> nodes = Lists.newArrayList(cfa.getFunctionNodes(function));
                // Sorts by descending reverse postorder id, so ids 3, 7, 5 print as 7, 5, 3.
                Collections.sort(nodes, new Comparator<CFANode>() {
                    @Override
                    public int compare(CFANode a, CFANode b) {
                        return b.getReversePostorderId() - a.getReversePostorderId();
                    }
                });
                for (CFANode n : nodes) {
                    ps.println(String.format("%d [%s]", n.getNodeNumber(), DotUtil.formatDotAttributes(genDotNodeAttribute(n, loopHeads))));
                }
            }

            // print edges
            Set<CFAEdge> interProcEdges = Sets.newHashSet();
            for (String function : cfa.getDefinedFunctions().keySet()) {
                Collection<CFANode> nodes = cfa.getFunctionNodes(function);

                ps.println("subgraph cluster_" + function + " {");
                ps.println("label=\"" + function + "\"");
                for (CFANode n : nodes) {
                    for (int i = 0; i < n.getNumLeavingEdges(); i++) {
                        CFAEdge edge = n.getLeavingEdge(i);
                        // Intra-function edges are written inside the function's cluster, while
                        // inter-procedural edges are collected and written after all clusters,
                        // since they join nodes of different functions.
                        if (CFAUtils.isInterProcEdge(edge)) {
                            interProcEdges.add(edge);
                        } else {

                            ps.println(String.format("%d -> %d [%s]", edge.getPredecessor().getNodeNumber(),
                                    edge.getSuccessor().getNodeNumber(),
                                    DotUtil.formatDotAttributes(genDotEdgeAttribute(edge))));
                        }
                    }
                }

                ps.println("}");
            }

            // These edges come out in HashSet iteration order, not node order.
            for (CFAEdge edge : interProcEdges) {
                ps.println(String.format("%d -> %d [%s]", edge.getPredecessor().getNodeNumber(),
                        edge.getSuccessor().getNodeNumber(),
                        DotUtil.formatDotAttributes(genDotEdgeAttribute(edge))));
            }

            ps.println("}");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public void exportToSeparated(Cfa cfa, String directory) throws IOException {
        Set<CFANode> loopHeads = cfa.getLoopStructure().isPresent() ? cfa.getLoopStructure().get().getAllLoopHeads() : Sets.<CFANode>newHashSet();

        // first delete all dot files
        File dir = new File(directory);
        // listFiles returns null when the path is missing or not a directory, and then no deletion
        // happens. Otherwise every file ending in .dot, in any letter case, is removed so files of
        // functions no longer present do not linger.
        if (dir.listFiles() != null)
            for (File f : dir.listFiles()) {
                if (f.getName().toLowerCase().endsWith(".dot")) {
                    f.delete();
                }
            }
        for (String function : cfa.getDefinedFunctions().keySet()) {
            // Each function writes to its own file, named after the function with a .dot suffix.
            File file = new File(directory + File.separator + function + ".dot");
            if (!file.exists()) {
                Files.createParentDirs(Paths.get(file));
                file.createNewFile();
            }

            try (
                    PrintStream ps = new PrintStream(new FileOutputStream(file))) {
                // print nodes
                Collection<CFANode> nodes = cfa.getFunctionNodes(function);

                ps.println("digraph " + function + " {");
                ps.println("label=\"" + function + "\"");
                // Nodes here are written in the order getFunctionNodes yields them, unsorted, each
                // followed by its own leaving edges.
                for (CFANode n : nodes) {
                    ps.println(String.format("%d [%s]", n.getNodeNumber(), DotUtil.formatDotAttributes(genDotNodeAttribute(n, loopHeads))));

                    // print edges
                    for (int i = 0; i < n.getNumLeavingEdges(); i++) {
                        CFAEdge edge = n.getLeavingEdge(i);
                        // Inter-procedural edges are dropped, as their other end lies in another
                        // function's file.
                        if (CFAUtils.isInterProcEdge(edge)) {
                            continue;
                        }

                        ps.println(String.format("%d -> %d [%s]", edge.getPredecessor().getNodeNumber(),
                                edge.getSuccessor().getNodeNumber(),
                                DotUtil.formatDotAttributes(genDotEdgeAttribute(edge))));
                    }
                }

                ps.println("}");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        }
    }

    private Map<String, String> genDotEdgeAttribute(CFAEdge edge) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(ATTR_LABEL, edge.getDescription());

        // Summary edges are dashed; function summaries are blue, loop summaries orange, and any
        // other summary kind stays uncolored.
        if (CFAUtils.isSummaryEdge(edge)) {
            builder.put(ATTR_STYLE, "dashed");
            if (edge.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE) {
                builder.put(ATTR_COLOR, "blue");
            } else if (edge.getEdgeType() == CFAEdgeType.LOOP_SUMMARY_EDGE) {
                builder.put(ATTR_COLOR, "orange");
            }
        }
        return builder.build();
    }

    public Map<String, String> genDotNodeAttribute(CFANode node, Set<CFANode> loopHeads) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(ATTR_LABEL, node.toDotLabel());
        // Entry and exit checks come first, so an entry or exit node that is also a loop head is
        // still drawn as a double circle.
        if (node instanceof FunctionEntryNode || node instanceof FunctionExitNode) {
            builder.put(ATTR_SHAPE, "doublecircle");
        } else if (loopHeads.contains(node)) {
            builder.put(ATTR_SHAPE, "box");
        } else {
            builder.put(ATTR_SHAPE, "circle");
        }
        return builder.build();
    }
}
