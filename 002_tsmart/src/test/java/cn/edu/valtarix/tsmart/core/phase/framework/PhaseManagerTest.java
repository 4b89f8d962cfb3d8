/*
 * Runs Step phases listed in a phase file through PhaseManager, and checks the order from the
 * after dependencies and the stop after a failing phase. The phases record into the shared static
 * list ran, which is cleared after initialization so that only execute's calls are compared.
 */
package cn.edu.valtarix.tsmart.core.phase.framework;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.sse.common.log.NullLogManager;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhaseManagerTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Static because PhaseManager creates the Step instances itself from the class name, so the test
   * holds no instance to ask.
   */
  static final List<String> ran = new ArrayList<>();

  /** Records its actions; the phase named "fail" fails in prevAction. */
  public static class Step extends CPAPhase {
    public Step(String id, Configuration config, LogManager logger, ShutdownManager manager,
        ShutdownNotifier notifier) throws InvalidConfigurationException {
      super(id, config, logger, manager, notifier);
    }

    @Override
    protected CPAPhaseStatus prevAction() {
      ran.add(id);
      // FAIL comes from prevAction, so the test expects no runPhase call for this phase.
      return id.equals("fail") ? CPAPhaseStatus.FAIL : CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus runPhase() {
      ran.add(id + ".run");
      return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus postAction() {
      return CPAPhaseStatus.SUCCESS;
    }
  }

  @Test
  public void phasesRunAfterTheirPredecessorsAndStopAtAFailure() throws Exception {
    // getName gives the binary name with $ for the nested class.
    String step = "class = " + Step.class.getName() + "\n";
    File phaseFile = tmp.newFile();
    // Listed as c, fail, a, but after makes a come first, then fail, then c.
    Files.write(phaseFile.toPath(), ("phases = c, fail, a\n[c]\n" + step + "after = fail\n[fail]\n" + step
        + "after = a\n[a]\n" + step).getBytes(StandardCharsets.UTF_8));
    Configuration config = Configuration.builder().setOption("phase.manager.config", phaseFile.getPath()).build();
    ShutdownManager shutdown = ShutdownManager.create();
    PhaseManager manager =
        new PhaseManager(config, NullLogManager.getInstance(), shutdown, shutdown.getNotifier(), null);
    manager.initialized();
    // Cleared after initialized, so anything recorded during setup is not counted.
    ran.clear();
    manager.execute();
    // a runs both steps, fail stops in prevAction, and c, which depends on it, never starts.
    assertEquals(ImmutableList.of("a", "a.run", "fail"), ran);
  }
}
