/*
 * Builds the control-flow automaton from C sources by running the checker with the shipped cfa
 * configs. It then checks both the exported files and the Cfa and call graph that the run leaves
 * in GlobalInfo. A second test links hundreds of modules whose target descriptions alternate. A
 * third builds a broken two-node Cfa by hand and expects CheckCfaPass to reject it.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;
import cn.edu.valtarix.tsmart.core.cfa.model.callgraph.CallGraph;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.CfaPassException;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.CheckCfaPass;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.TreeMultimap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CfaCreationJobTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void buildsAndExportsTheCfa() throws Exception {
    // copyConfigs reads ../config relative to the working directory, so the test has to run from
    // the module folder.
    TestFiles.copyConfigs(tmp.getRoot(), "cfa.properties", "phase/cfa.config");
    // main calls f twice (in the loop and in the final return) and g once (in case 1). The && in
    // the loop condition makes two compares.
    File a = TestFiles.write(tmp.getRoot(), "a.c", "int f(int);\nint g(int);\nint main(int argc, char **argv) {\n"
        + "  int s = 0;\n  for (int i = 0; i < argc && s < 9; i++) s += f(i);\n"
        + "  switch (s) { case 1: return g(1); case 2: s = 3; }\n  return f(s);\n}\n");
    // b.c defines g as x + 2, and an f whose while loop leads to a call of g.
    File b = TestFiles.write(tmp.getRoot(), "b.c", "int g(int x) { return x + 2; }\n"
        + "int f(int x) { while (x > 2) x--; return g(x); }\n");
    // o.c gives g a second body (x * 3). It is passed with --override, and the mul expected in
    // g.dot shows that this body is the one that ends up in the CFA.
    File o = TestFiles.write(tmp.getRoot(), "o.c", "int g(int x) { return x * 3; }\n");
    TsmartCheckerMain.main(new String[] {"--config", "config/cfa.properties",
        "--root", tmp.getRoot().getPath(), "--override", o.getPath(), a.getPath(), b.getPath()});

    File out = new File(tmp.getRoot(), "output/cfa");
    // The expected outputs are the merged module in three forms, the call graph, one dot per
    // defined function and the instruction listing.
    for (String f : new String[] {"cfa-merged/cfa.bc", "cfa-merged/cfa.ll", "cfa-merged/cfa.dot",
        "cfa-merged/call-graph.dot", "cfa-separate/f.dot", "cfa-separate/g.dot",
        "cfa-separate/main.dot", "instructions.txt"}) {
      assertTrue(f, new File(out, f).isFile());
    }
    assertTrue(new String(Files.readAllBytes(new File(out, "cfa-separate/g.dot").toPath())).contains("mul"));

    CFAInfo info = GlobalInfo.getInstance().getCFAInfo().get();
    Cfa cfa = info.getCFA();
    // The names come back sorted: f, g, main.
    assertEquals("[f, g, main]", cfa.getDefinedFunctionNames().toString());
    CallGraph cg = info.getCallGraph();
    FunctionEntryNode f = cfa.getFunctionHead("f");
    FunctionEntryNode g = cfa.getFunctionHead("g");
    // main calls both f and g, while f calls only g.
    assertEquals(ImmutableSet.of(f, g), ImmutableSet.copyOf(cg.getCallee(cfa.getMainFunction())));
    assertEquals(ImmutableList.of(g), ImmutableList.copyOf(cg.getCallee(f)));
    // two calls of f, each: call edge into f, summary edge as leaving edge 0 of the call node
    assertEquals(2, f.getNumEnteringEdges());
    for (CFAEdge e : f.getEnteringEdges()) {
      assertEquals(CFAEdgeType.FUNCTION_CALL_EDGE, e.getEdgeType());
      assertEquals(CFAEdgeType.FUNCTION_SUMMARY_EDGE,
          e.getPredecessor().getLeavingEdge(0).getEdgeType());
    }
    // Two leaving edges at f's exit, matching the two call sites of f in main.
    assertEquals(2, f.getExitNode().getNumLeavingEdges());
    // the for loop of main and the while loop of f
    assertEquals(2, cfa.getLoopStructure().get().getAllLoopHeads().size());
    // Counts ASSUME edges over every node of main. The loop test i < argc is one of the two
    // compares of the &&.
    int assumes = 0;
    for (CFANode n : cfa.getFunctionNodes("main")) {
      for (CFAEdge e : n.getLeavingEdges()) {
        assumes += e.getEdgeType() == CFAEdgeType.ASSUME_EDGE ? 1 : 0;
      }
    }
    // two compares of the && (2 edges each), two switch cases (2 edges each)
    assertEquals(8, assumes);
  }

  @Test(timeout = 60000)
  public void linksModulesWhoseLinkingWarnsALot() throws Exception {
    TestFiles.copyConfigs(tmp.getRoot(), "cfa.properties", "phase/cfa.config");
    // two targets taking turns: llvm-link warns of each module of the other one (about 100 KB)
    for (int i = 0; i < 600; i++) {
      // Each module defines a differently named f<i>, so the only link conflicts are the target
      // descriptions.
      TestFiles.write(tmp.getRoot(), "mods/m" + i + ".ll", (i % 2 == 0
          ? "target datalayout = \"e-m:e-p:64:64-i64:64-i128:128-n64-S128\"\ntarget triple = \"riscv64-unknown-linux-gnu\"\n"
          : "target datalayout = \"E-m:m-p:32:32-i8:8:32-i16:16:32-i64:64-n32-S64\"\ntarget triple = \"mips-unknown-linux-gnu\"\n")
          + "define i32 @f" + i + "() {\n  ret i32 0\n}\n");
    }
    // The input is the mods directory itself, not a list of files.
    TsmartCheckerMain.main(new String[] {"--config", "config/cfa.properties",
        "--root", tmp.getRoot().getPath(), new File(tmp.getRoot(), "mods").getPath()});
    assertTrue(new File(tmp.getRoot(), "output/cfa/cfa-merged/cfa.dot").isFile());
  }

  @Test(expected = CfaPassException.class)
  public void checkRejectsEdgeMissingAtItsSuccessor() throws Exception {
    FunctionExitNode exit = new FunctionExitNode("h");
    FunctionEntryNode entry = new FunctionEntryNode("h", exit, null, ImmutableList.of());
    entry.addLeavingEdge(new BlankEdge("", FileLocation.DUMMY, entry, exit, ""));
    TreeMultimap<String, CFANode> nodes = TreeMultimap.create();
    nodes.put("h", entry);
    nodes.put("h", exit);
    // entry is the main function, and the node multimap holds both nodes under "h", so the pass
    // sees the one-sided edge.
    Cfa cfa = new Cfa(entry, ImmutableList.of(), ImmutableSortedMap.of(),
        ImmutableSortedMap.of("h", entry), nodes);
    CheckCfaPass.getInstance().apply(cfa);
  }
}
