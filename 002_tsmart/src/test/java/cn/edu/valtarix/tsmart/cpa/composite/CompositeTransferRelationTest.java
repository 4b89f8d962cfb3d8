/*
 * Checks which sibling states a composite transfer relation hands to each component. Three
 * recording components each move their named state to a primed copy. The test then compares the
 * sibling lists each one received: the original sibling states during the transfer, and the
 * siblings' successors during strengthening.
 */
package cn.edu.valtarix.tsmart.cpa.composite;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.defaults.SingleEdgeTransferRelation;
import cn.edu.valtarix.tsmart.core.defaults.SingletonPrecision;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CompositeTransferRelationTest {

  /**
   * A state identified only by its name, so list toString output can be compared as text.
   */
  private static class Named implements AbstractState {
    final String name;

    Named(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /** Moves its state to name + "'" and records the sibling states it is handed. */
  private static class Recording extends SingleEdgeTransferRelation {
    List<AbstractState> seenInTransfer;
    List<AbstractState> seenInStrengthen;

    @Override
    public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
        AbstractState state, List<AbstractState> others, Precision precision, CFAEdge edge) {
      // Keeps the list it was handed, so the test can inspect it after the composite call.
      seenInTransfer = others;
      return Collections.singleton(new Named(state + "'"));
    }

    @Override
    public Collection<? extends AbstractState> strengthen(
        AbstractState state, List<AbstractState> others, CFAEdge edge, Precision precision) {
      seenInStrengthen = others;
      // Returning null leaves the successor as it is: the composite result still holds a', b' and
      // c'.
      return null;
    }
  }

  @Test
  public void eachComponentGetsItsSiblingsStates() throws Exception {
    Recording a = new Recording();
    Recording b = new Recording();
    Recording c = new Recording();
    CompositeTransferRelation composite =
        new CompositeTransferRelation(ImmutableList.<TransferRelation>of(a, b, c));
    Precision p = SingletonPrecision.getInstance();

    // The edge is null because Recording never looks at it. The composite itself gets no siblings.
    Collection<? extends AbstractState> successors = composite.getAbstractSuccessorsForEdge(
        new CompositeState(ImmutableList.<AbstractState>of(new Named("a"), new Named("b"), new Named("c"))),
        ImmutableList.<AbstractState>of(), new CompositePrecision(ImmutableList.of(p, p, p)), null);

    // Each component gives exactly one successor, so the composite yields one combined state (1 x
    // 1 x 1).
    assertEquals("[(a', b', c')]", successors.toString());
    // transfers see the siblings before the edge, strengthening sees their successors
    assertEquals("[b, c]", a.seenInTransfer.toString());
    assertEquals("[a, c]", b.seenInTransfer.toString());
    assertEquals("[a, b]", c.seenInTransfer.toString());
    assertEquals("[a', c']", b.seenInStrengthen.toString());
    assertEquals("[b', c']", a.seenInStrengthen.toString());
  }
}
