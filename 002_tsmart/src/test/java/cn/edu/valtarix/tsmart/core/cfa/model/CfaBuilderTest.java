package cn.edu.valtarix.tsmart.core.cfa.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Context;
import cn.edu.valtarix.tsmart.core.cfa.llvm.IRReader;
import cn.edu.valtarix.tsmart.core.cfa.model.callgraph.CallGraph;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.CfaPassException;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.CheckCfaPass;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.FindLoopsPass;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.PassExecutor;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CfaBuilderTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String compile(String name, String code) throws Exception {
    File c = tmp.newFile(name);
    Files.write(c.toPath(), code.getBytes());
    String ll = c + ".ll";
    Process p = new ProcessBuilder("clang", "-O0", "-g", "-S", "-emit-llvm", "-Wno-everything",
        c.toString(), "-o", ll).inheritIO().start();
    assertEquals(0, p.waitFor());
    return ll;
  }

  private Cfa build() throws Exception {
    String a = compile("a.c", "int f(int);\nint main(int argc, char **argv) {\n"
        + "  int s = 0;\n  for (int i = 0; i < argc && s < 9; i++) s += f(i);\n"
        + "  switch (s) { case 1: return 1; case 2: s = 3; }\n  return f(s);\n}\n");
    String b = compile("b.c", "int f(int x) { while (x > 2) x--; return x; }\n");
    String bc = tmp.getRoot() + "/cfa.bc";
    assertEquals(0, new ProcessBuilder("llvm-link", a, b, "-o", bc).inheritIO().start().waitFor());
    Cfa cfa = new CfaBuilder(null, null)
        .appendModule(new IRReader().parseBytecodeFile(bc, Context.create()))
        .withMainFunctionName("main")
        .insertGlobalVariables(false)
        .removeUnreachableNodes()
        .simplify()
        .labelReversePostOrderId()
        .labelFloodOrder()
        .insertFunCallReturn()
        .build();
    PassExecutor.execute(cfa, FindLoopsPass.getInstance());
    PassExecutor.execute(cfa, CheckCfaPass.getInstance());
    return cfa;
  }

  @Test
  public void buildsFunctionsCallsAndLoops() throws Exception {
    Cfa cfa = build();
    assertEquals("[f, main]", cfa.getDefinedFunctionNames().toString());
    assertEquals("main", cfa.getMainFunction().getFunctionName());
    FunctionEntryNode f = cfa.getFunctionHead("f");
    assertEquals(1, f.getFunctionParameterNames().size());

    CallGraph cg = new CallGraph(cfa);
    assertEquals("[f]", cg.getCallee(cfa.getMainFunction()).toString().replaceAll("N\\d+", "f"));
    assertTrue(cg.getCallee(f).isEmpty());
    int calls = 0;
    for (CFAEdge e : f.getEnteringEdges()) {
      assertEquals(CFAEdgeType.FUNCTION_CALL_EDGE, e.getEdgeType());
      assertEquals(CFAEdgeType.FUNCTION_SUMMARY_EDGE, e.getPredecessor().getLeavingEdge(0).getEdgeType());
      calls++;
    }
    assertEquals(2, calls);
    assertEquals(2, f.getExitNode().getNumLeavingEdges());

    // one loop in each function, each with one head
    assertEquals(2, cfa.getLoopStructure().get().getCount());
    assertEquals(2, cfa.getLoopStructure().get().getAllLoopHeads().size());
    int assumes = 0;
    for (CFANode n : cfa.getFunctionNodes("main")) {
      for (CFAEdge e : n.getLeavingEdges()) {
        assumes += e.getEdgeType() == CFAEdgeType.ASSUME_EDGE ? 1 : 0;
      }
    }
    // for condition (2 compares: 4 edges), switch (2 cases: 4 edges)
    assertEquals(8, assumes);
  }

  @Test(expected = CfaPassException.class)
  public void checkRejectsBrokenCfa() throws Exception {
    Cfa cfa = build();
    CFANode n = cfa.getMainFunction().getLeavingEdge(0).getSuccessor();
    n.getEnteringEdges().clear();
    CheckCfaPass.getInstance().apply(cfa);
  }
}
