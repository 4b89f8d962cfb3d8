/*
 * Runs external C analyzers over the program's sources and feeds their findings into the shared
 * report collector. Construction injects the external.* options and places the configuration's
 * output paths under a directory named after the phase id. prevAction gathers the source files,
 * loads their line directives into a resolver and builds one CWE filter per tool; runPhase then
 * calls the invoker for each enabled tool, which relies on those fields already being set. For
 * Infer, one run covers all .c and .i sources, and its report.json is parsed with the resolver and
 * the Infer filter before each result is collected.
 */
package cn.edu.valtarix.tsmart.core.phase;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.phase.external.CweFilter;
import cn.edu.valtarix.tsmart.core.phase.external.infer.InferResultParser;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.executor.InteractiveExecutor;
import cn.edu.valtarix.tsmart.report.ReportCollector;
import cn.edu.valtarix.tsmart.report.external.ExternalResult;
import cn.edu.valtarix.tsmart.util.c.LineDirectiveResolver;
import cn.edu.valtarix.tsmart.util.config.GlobalRelativeLocator;
import cn.edu.valtarix.tsmart.util.globalinfo.BasicIOManager;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Options(prefix = "external")
public class AskExternalPhase extends CPAPhase {
  /**
   * Extensions are compared after lower-casing, so FOO.C and foo.c both qualify; .cpp and .cxx
   * files are collected too, though only .c and .i files are later handed to Infer.
   */
  private static final ImmutableSet<String> ACCEPTABLE_SRC_EXT = ImmutableSet.of("c", "i", "cpp", "cxx");

  @Option(name = "askCppcheck",
          description = "whether Cppcheck should be asked")
  private boolean askCppcheck = false;

  @Option(name = "askCppcheckFor",
          description = "a list of CWE ids that we ask and merge from Cppcheck")
  private String askCppcheckFor = "*";

  @Option(name = "askInfer",
          description = "whether infer should be asked")
  private boolean askInfer = false;

  @Option(name = "askInferFor",
          description = "a list of CWE ids that we ask and merge from Infer")
  private String askInferFor = "*";

  /**
   * Both filters stay null until prevAction has run.
   */
  private CweFilter cppcheckFilter;
  private CweFilter inferFilter;
  /**
   * Absolute paths of accepted source files, filled by prevAction, with override entries ahead of
   * regular ones.
   */
  private List<String> sources;
  /**
   * Receives the line directives of every collected source and is handed to the Infer result
   * parser.
   */
  private LineDirectiveResolver resolver;

  public AskExternalPhase(String pIdentifier, Configuration pConfig, LogManager pLogger, ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier) throws InvalidConfigurationException {
    super(pIdentifier, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
    // Injection fills the @Option fields before any of them is read.
    pConfig.inject(this);
    BasicIOManager IOManager = GlobalInfo.getInstance().getIoManager();
    // Output paths are rebased to the basic output directory joined with this phase's id, passing
    // the IO manager's secure-mode flag along.
    String rootOutputDirectory = BasicIOManager.concatPath(IOManager.getBasicOutputDirectory(), id);
    config = BasicIOManager.setupPaths(rootOutputDirectory, config, IOManager.getSecureMode());
  }

  /**
   * Both denotations are comma-separated path lists with each entry trimmed, so "a.c, src" yields
   * "a.c" and "src". An empty string splits to one empty entry, which is neither file nor
   * directory and is skipped. A path named in both lists is added twice, because the collector is
   * a plain list.
   */
  private List<String> extractInput() {
    String denotations = GlobalInfo.getInstance().getIoManager().getProgramNames();
    String overrideDenotations = GlobalInfo.getInstance().getIoManager().getOverrideProgramDenotations();
    Splitter splitter = Splitter.on(',').trimResults();
    List<String> collector = Lists.newArrayList();
    collectSource(splitter.splitToList(overrideDenotations), collector);
    collectSource(splitter.splitToList(denotations), collector);
    return collector;
  }

  /**
   * Wraps each path string in a File and delegates to the array overload, keeping the input order.
   */
  private void collectSource(List<String> paths, List<String> collector) {
    File[] files = new File[paths.size()];
    for (int i = 0; i < paths.size(); i++) {
      files[i] = new File(paths.get(i));
    }
    collectSource(files, collector);
  }

  /**
   * Walks depth-first: a file is kept only if its lower-cased extension is acceptable, a directory
   * is descended into, and anything else, such as a missing path, is dropped.
   */
  private void collectSource(File[] paths, List<String> collector) {
    for (File f : paths) {
      if (f.isFile()) {
        String ext = Files.getFileExtension(f.getName()).toLowerCase();
        if (ACCEPTABLE_SRC_EXT.contains(ext)) {
          collector.add(f.getAbsolutePath());
        }
      } else if (f.isDirectory()) {
        collectSource(f.listFiles(), collector);
      }
    }
  }

  @Override
  protected CPAPhaseStatus prevAction() throws Exception {
    // Only RuntimeExceptions become a FAIL status; an IOException from reading line directives
    // propagates out of prevAction.
    try {
      sources = extractInput();
      readLineDirective();
      cppcheckFilter = CweFilter.build(askCppcheckFor);
      inferFilter = CweFilter.build(askInferFor);
      return CPAPhaseStatus.SUCCESS;
    } catch (RuntimeException e) {
      e.printStackTrace();
      return CPAPhaseStatus.FAIL;
    }

  }

  /**
   * Must run after sources is set; a fresh resolver is created each time, so a repeated call
   * discards earlier directives.
   */
  private void readLineDirective() throws IOException {
    resolver = new LineDirectiveResolver();
    for (String src : sources) {
      resolver.append(src);
    }
  }

  @Override
  protected CPAPhaseStatus postAction() throws Exception {
    return CPAPhaseStatus.SUCCESS;
  }

  @Override
  protected CPAPhaseStatus runPhase() throws Exception {
    // The tools are handled independently, and the phase reports SUCCESS even when the Infer step
    // aborts early.
    if (askCppcheck) {
      invokeCppcheck();
    }
    if (askInfer) {
      invokeInfer();
    }
    return CPAPhaseStatus.SUCCESS;
  }

  private void invokeInfer() {
    // Infer's executable and directories are resolved under the global relative locator; its
    // output lands in infer-work/infer-out.
    String INFER_BASE = GlobalRelativeLocator.getInstance().resolve("external/infer");
    String INFER_WORK = INFER_BASE + "/infer-work";
    String INFER_OUT = INFER_WORK + "/infer-out";
    String infer = INFER_BASE + "/infer";
    System.out.println("Asking infer to refine results...");
    // prepare infer command
    if (!new File(infer).exists()) {
      System.out.println("infer not found, abort.");
      return;
    }
    File workDir = new File(INFER_WORK);
    if (!(workDir.exists())) {
      workDir.mkdirs();
    }
    File outputBase = new File(INFER_OUT);
    if (outputBase.exists()) {
      outputBase.delete();
    }
    // The arguments after "--" form a gcc -c command that receives every .c and .i source in
    // collection order; .cpp and .cxx sources are left out.
    List<String> prepareCmd = Lists.newArrayList(infer, "--", "gcc", "-c");
    for (String src : sources) {
      String ext = Files.getFileExtension(src).toLowerCase();
      if (ext.equals("i") || ext.equals("c")) {
        prepareCmd.add(src);
      }
    }
    String[] cmd = prepareCmd.toArray(new String[0]);
    // execute
    long timeout = TimeUnit.HOURS.toMillis(1);
    // Runs in the work directory with an empty second array argument; the timeout is
    // TimeUnit.HOURS.toMillis(1) = 3,600,000 ms.
    InteractiveExecutor executor = new InteractiveExecutor(cmd, new String[0], workDir);
    try {
      // Any exception while executing ends Infer handling with a message, and nothing is
      // collected.
      executor.execSync(timeout, null);
    } catch (Exception e) {
      System.out.println("Exception when invoking infer: " + e.getMessage());
      System.out.println("abort.");
      return;
    }
    try {
      // The console output is saved as $console.txt before the status check, so it is kept for
      // failed runs too; a failure to write it is ignored.
      Files.write(Joiner.on("\n").join(executor.getConsoleOutput()), new File(INFER_WORK + "/$console.txt"), Charset.defaultCharset());
    } catch (IOException ignored) {
    }
    if (executor.getStatus() != InteractiveExecutor.Status.SUCCESS) {
      System.out.println("Error status returned (" + executor.getStatus() + "), abort.");
      return;
    }
    // parse
    File outputFile = new File(outputBase.getPath() + "/report.json");
    // Without report.json under infer-out, nothing is parsed or collected.
    if (!outputFile.exists()) {
      System.out.println("Output not detected, abort.");
      return;
    }
    List<ExternalResult> results = parseInferOutput(outputFile);
    // Each kept result goes to the shared report collector; the printed count covers only these,
    // while filtered-out results are counted in parseInferOutput.
    for (ExternalResult result : results) {
      ReportCollector.getInstance().collect(result);
    }
    System.out.println("done (" + results.size() + " useful results)");
  }

  private void invokeCppcheck() {

  }

  private List<ExternalResult> parseInferOutput(File outputFile) {
    // The parser is given the line-directive resolver and the Infer CWE filter; the count it
    // reports as ignored is printed before the kept results are returned.
    InferResultParser parser = new InferResultParser(resolver);
    List<ExternalResult> results = parser.parse(outputFile, inferFilter);
    int ignored = parser.getIgnoreResults();
    System.out.println(ignored + " results ignored.");
    return results;
  }

  private List<ExternalResult> parseCppcheckOutput(File outputFile) {
    JsonParser parser = new JsonParser();
    parser.parse(Files.asByteSource(outputFile).toString());
    List<ExternalResult> results = Lists.newArrayList();

    return results;
  }

}
