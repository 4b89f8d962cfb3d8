/*
 * Tests the bound analysis's pruning choices by asking its transfer relation for successors along
 * chosen edges. An empty successor set means the path is cut. The CFA comes from a small C program
 * with one recursive function and one loop. The test varies the call stack, the maximum depth and
 * the configured rules, then checks loop-head counting. It ends with the summary bound transfer,
 * which counts loop heads separately for each successor.
 */
package cn.edu.valtarix.tsmart.cpa.bound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.log.NullLogManager;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.CfaCreator;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionCallEdge;
import cn.edu.valtarix.tsmart.core.defaults.SingletonPrecision;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.cpa.bound.summary.SummaryBoundState;
import cn.edu.valtarix.tsmart.cpa.bound.summary.SummaryBoundTransferRelation;
import cn.edu.valtarix.tsmart.cpa.callstack.CallStackState;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoundRulesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Precision prec = SingletonPrecision.getInstance();

  /**
   * True when the edge yields no successor. The call stack is handed over as the only sibling
   * state, so any rule that needs the call depth reads it from there.
   */
  private boolean stops(BoundCPA cpa, AbstractState state, CallStackState stack, CFAEdge edge)
      throws Exception {
    return cpa.getTransferRelation().getAbstractSuccessorsForEdge(
        state, ImmutableList.<AbstractState>of(stack), prec, edge).isEmpty();
  }

  /**
   * Returns the first call edge leaving any node of the named function. In this program each
   * function holds exactly one call, so first is unambiguous. A function with no call fails the
   * test.
   */
  private FunctionCallEdge callFrom(Cfa cfa, String caller) {
    for (CFANode n : cfa.getFunctionNodes(caller)) {
      for (CFAEdge e : n.getLeavingEdges()) {
        if (e instanceof FunctionCallEdge) {
          return (FunctionCallEdge) e;
        }
      }
    }
    throw new AssertionError("no call in " + caller);
  }

  @Test
  public void depthLoopHeadAndRecursionDecisions() throws Exception {
    File c = tmp.newFile("p.c");
    Files.write(c.toPath(), ("int fact(int n) { if (n <= 1) return 1; return n * fact(n - 1); }\n"
        + "int main(int c, char **v) { int s = 0; for (int i = 0; i < c; i++) s += i;"
        + " return fact(s); }\n").getBytes());
    // GlobalInfo is shared process-wide, so it is reset before the IO manager and the new CFA are
    // set up.
    GlobalInfo.reset();
    GlobalInfo.getInstance().setUpIOManager(c.getPath(), tmp.getRoot().getPath(), false);
    Cfa cfa = new CfaCreator(Configuration.defaultConfiguration(), NullLogManager.getInstance(),
        ShutdownNotifier.createDummy()).parseFileAndCreate(ImmutableList.of(c.getPath()));
    GlobalInfo.getInstance().storeCFA(cfa);

    FunctionCallEdge mainCall = callFrom(cfa, "main");
    FunctionCallEdge recCall = callFrom(cfa, "fact");
    // getOnlyElement fails if the loop structure finds anything but the single for loop in main.
    CFANode head = Iterables.getOnlyElement(cfa.getLoopStructure().get().getAllLoopHeads());
    CFAEdge intoHead = head.getEnteringEdge(0);
    CallStackState inMain = new CallStackState(null, "main", null);
    // A two-frame stack: main, then fact, returning to the node after main's call summary edge.
    CallStackState inFact = new CallStackState(inMain, "fact", mainCall.getSummaryEdge().getSuccessor());

    BoundCPA cpa = new BoundCPA(Configuration.builder()
        .setOption("cpa.bound.rules", "DepthRule, LoopHeadRule, RecursiveRule")
        .setOption("cpa.bound.maxIteration", "2").build());
    // With depth 2, the one-frame stack inMain is under the bound and the two-frame stack inFact
    // is at it.
    cpa.setMaxDepth(2);
    BoundState start = new BoundState();
    // depth 1 of 2: the call is entered, its summary edge is not taken
    assertFalse(stops(cpa, start, inMain, mainCall));
    // While the call can still be entered, the summary edge that skips it is cut.
    assertTrue(stops(cpa, start, inMain, mainCall.getSummaryEdge()));
    // depth 2 of 2: calls stop, the summary edge is taken
    assertTrue(stops(cpa, start, inFact, recCall));
    // At the bound the call is cut, so the summary edge must stay open or the path would end.
    assertFalse(stops(cpa, start, inFact, recCall.getSummaryEdge()));
    // depth 2 of 5: the recursive call stops only by the recursion rule
    cpa.setMaxDepth(5);
    // Depth 2 of 5 no longer trips DepthRule, yet fact calling fact is still cut.
    assertTrue(stops(cpa, start, inFact, recCall));
    BoundCPA depthOnly = new BoundCPA(Configuration.builder()
        .setOption("cpa.bound.rules", "DepthRule").build());
    depthOnly.setMaxDepth(5);
    // The same call passes when DepthRule is the only rule, which shows RecursiveRule made the cut
    // above.
    assertFalse(stops(depthOnly, start, inFact, recCall));

    // the loop head is passed twice, the third arrival stops
    List<? extends AbstractState> once =
        ImmutableList.copyOf(cpa.getTransferRelation().getAbstractSuccessorsForEdge(
            start, ImmutableList.<AbstractState>of(inMain), prec, intoHead));
    // countLoopHead returns a new state: the next line still reads a count of 1 on the original.
    BoundState twice = ((BoundState) once.get(0)).countLoopHead(head);
    // The loop-head counts form a stack of per-frame maps, and the top frame has counted the head
    // once.
    assertEquals(Long.valueOf(1), ((BoundState) once.get(0)).getLoopHeadCount().peek().get(head));
    // Count 1 against maxIteration 2 lets the head be entered again. Count 2 on the next line cuts
    // it.
    assertFalse(stops(cpa, once.get(0), inMain, intoHead));
    assertTrue(stops(cpa, twice, inMain, intoHead));

    // summary bound (every loop counts with size 0): each successor counts on its own
    SummaryBoundTransferRelation summary = new SummaryBoundTransferRelation(0);
    SummaryBoundState none = new SummaryBoundState(new HashMap<>());
    // Both rounds start from the same empty map and each gets 1 (0 + 1). The input state is
    // therefore not changed by the transfer.
    for (int i = 0; i < 2; i++) {
      SummaryBoundState next = (SummaryBoundState) Iterables.getOnlyElement(
          summary.getAbstractSuccessorsForEdge(none, ImmutableList.<AbstractState>of(), prec, intoHead));
      assertEquals(Integer.valueOf(1), next.getNodeCountMap().get(head));
    }
  }
}
