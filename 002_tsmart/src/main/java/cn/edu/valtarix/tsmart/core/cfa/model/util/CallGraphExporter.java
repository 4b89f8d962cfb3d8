/*
 * Writes a call graph as a Graphviz DOT digraph to a file, creating missing parent directories
 * first. Each defined function entry becomes a box node keyed by its node number and labelled with
 * its function name. Each caller-to-callee pair from the CallGraph becomes an unlabelled edge
 * between those numbers.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util;

import cn.edu.valtarix.sse.common.io.Files;
import cn.edu.valtarix.sse.common.io.Paths;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.callgraph.CallGraph;
import cn.edu.valtarix.tsmart.core.util.graph.DotUtil;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

/**
 * The exporter for call graph.
 */
public class CallGraphExporter {

    private static final String ATTR_LABEL = "label";
    private static final String ATTR_SHAPE = "shape";
    private static final String ATTR_STYLE = "style";
    private static final String ATTR_COLOR = "color";

    private static final CallGraphExporter INSTANCE;

    static {
        INSTANCE = new CallGraphExporter();
    }

    public static CallGraphExporter getInstance() {
        return INSTANCE;
    }

    public void export(Cfa cfa, CallGraph cg, String filename) throws IOException {
        File file = new File(filename);
        if (!file.exists()) {
            Files.createParentDirs(Paths.get(file));
            file.createNewFile();
        }

        // FileOutputStream truncates an existing file, so each export replaces the previous
        // contents.
        try (
                PrintStream ps = new PrintStream(new FileOutputStream(file))) {

            ps.println("digraph CallGraph {");

            // print nodes
            for (FunctionEntryNode n : cfa.getDefinedFunctionHeads()) {
                ps.println(String.format("%d [%s]", n.getNodeNumber(), DotUtil.formatDotAttributes(genDotNodeAttribute(n))));
            }

            // print edges
            for (FunctionEntryNode n : cfa.getDefinedFunctionHeads()) {
                // A callee that is not among the defined function heads gets no node line, so DOT
                // draws it with default attributes.
                for (FunctionEntryNode m : cg.getCallee(n)) {
                    ps.println(String.format("%d -> %d [%s]", n.getNodeNumber(), m.getNodeNumber(), ""));
                }
            }

            ps.println("}");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public Map<String, String> genDotNodeAttribute(FunctionEntryNode entry) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(ATTR_LABEL, entry.getFunctionName());
        builder.put(ATTR_SHAPE, "box");
        return builder.build();
    }
}
