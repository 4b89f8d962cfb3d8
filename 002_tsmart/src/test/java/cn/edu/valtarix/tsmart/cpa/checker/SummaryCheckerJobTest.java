package cn.edu.valtarix.tsmart.cpa.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummaryName;
import cn.edu.valtarix.tsmart.core.summary.SummaryProvider;
import cn.edu.valtarix.tsmart.core.summary.SummaryStore;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;
import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.cpa.gaap.summary.GatedActionFunctionInstance;
import cn.edu.valtarix.tsmart.cpa.gaap.util.Probability;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SummaryCheckerJobTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Stands in for a summary computation: `use` must dereference its parameter.
   */
  public static class UseDerefsParameter extends CPAPhase {
    public UseDerefsParameter(String id, Configuration config, LogManager logger,
        ShutdownManager shutdownManager, ShutdownNotifier notifier) throws Exception {
      super(id, config, logger, shutdownManager, notifier);
    }

    @Override
    protected CPAPhaseStatus prevAction() {
      return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus runPhase() {
      FunctionEntryNode use = GlobalInfo.getInstance().getCFAInfo().get().getCallGraph()
          .getFunctionEntryNode("use").get();
      FunctionSubject subject = FunctionSubject.of(use);
      AccessPath p = AccessPath.createArgPath(use.getFunctionDefinition().getArgumentList().get(0));
      SummaryProvider.registerSummary(SummaryName.GATED_ACTION, SummaryStore.builder()
          .from(ImmutableMap.<SummarySubject, SummaryInstance>of(subject, new GatedActionFunctionInstance(
              subject, ImmutableMap.of(Probability.Must, ImmutableSet.of(p)))))
          .build(SummaryName.GATED_ACTION));
      return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus postAction() {
      return CPAPhaseStatus.SUCCESS;
    }
  }

  @Test
  public void nullPassedToDereferencingCalleeIsReported() throws Exception {
    TestFiles.copyConfigs(tmp.getRoot(), "checker.properties", "analysis/checker.properties");
    TestFiles.write(tmp.getRoot(), "config/phase/single.config", "phases = cfa, summary, analysis, result\n"
        + "[cfa]\nclass = CFACreatePhase\n"
        + "[summary]\nclass = " + UseDerefsParameter.class.getName() + "\nafter = cfa\n"
        + "[analysis]\nclass = SingleAlgorithmRunPhase\nafter = summary\n"
        + "[result]\nclass = AnalyzingResultPhase\nafter = analysis\n");
    // q is null only when argc > 1. The path that sets q to null and then skips the second branch
    // contradicts itself (path constraints), so the call on line 9 never sees null.
    File input = TestFiles.write(tmp.getRoot(), "src/prog.c", "int use(int *p) { return *p; }\n"
        + "int main(int argc, char **argv) {\n  int x = 0;\n  int *q = &x;\n"
        + "  if (argc > 1)\n    q = 0;\n  if (argc > 1)\n    return use(q);\n  return use(q);\n}\n");

    TsmartCheckerMain.main(new String[] {"--config", "config/checker.properties",
        "--root", tmp.getRoot().getPath(), input.getPath()});
    File[] reports = new File(tmp.getRoot(), "output").listFiles((dir, name) -> name.endsWith(".xml"));
    assertEquals(1, reports.length);
    String xml = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
    // one finding, at the call on line 8, with the trace through the null store on line 6
    assertEquals(1, xml.split("<result ").length - 1);
    assertTrue(xml.contains("desc=\"Null pointer %15 is dereferenced by the called function\""));
    assertTrue(xml.contains("<hint>store i32* null, i32** %7"));
    assertTrue(xml.contains("<coordinate line=\"8\""));
  }

}
