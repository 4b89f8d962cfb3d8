/*
 * Checks how CweFilter.build reads a list of CWE ids: a plain list accepts only those ids, and an
 * id both included and excluded is a configuration error.
 */
package cn.edu.valtarix.tsmart.core.phase.external;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

import org.junit.Test;

public class CweFilterTest {

  @Test
  public void whiteListKeepsOnlyItsIds() throws Exception {
    CweFilter filter = CweFilter.build("476, 401");
    assertTrue(filter.accept(Weakness.CWE_401));
    assertFalse(filter.accept(Weakness.CWE_563));
    // MISC is not in the list, so it is refused like any unlisted id.
    assertFalse(filter.accept(Weakness.MISC));
  }

  @Test(expected = InvalidConfigurationException.class)
  public void sameIdInBothListsIsRejected() throws Exception {
    CweFilter.build("*,476,-476");
  }
}
