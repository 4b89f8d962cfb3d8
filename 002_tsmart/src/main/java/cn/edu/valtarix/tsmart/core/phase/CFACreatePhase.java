/*
 * Builds the control-flow automaton for the input program, stores it in global info, and exports
 * several views of it. The constructor records the program and override denotation strings from
 * the IO manager and places the configuration's output paths under a directory named after the
 * phase id. runPhase splits those strings, parses the files through a CfaCreator and stores the
 * result with GlobalInfo.storeCFA. postAction then reads it back through getCFAInfo, so it depends
 * on a completed runPhase. The exports are a merged CFA graph, one graph per function, a call
 * graph and a sorted list of the instruction types used.
 */
package cn.edu.valtarix.tsmart.core.phase;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.io.Files;
import cn.edu.valtarix.sse.common.io.Path;
import cn.edu.valtarix.sse.common.io.Paths;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.llvm.PhiNode;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.CfaCreator;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.PhiEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CallGraphExporter;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CfaExporter;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.CFATraversal;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.CFAVisitor;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.TraversalProcess;
import cn.edu.valtarix.tsmart.core.exceptions.ParserException;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.core.phase.util.PhaseUtil;
import cn.edu.valtarix.tsmart.util.globalinfo.BasicIOManager;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@Options(prefix = "phase.cfaCreation")
public class CFACreatePhase extends CPAPhase {

  private final String programDenotation;
  private final String overrideProgramDenotation;

  public CFACreatePhase(String pIdentifier, Configuration pConfig, LogManager pLogger, ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier) throws InvalidConfigurationException {
    super(pIdentifier, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
    pConfig.inject(this);
    // Both denotation strings are captured once here, and parse works from these copies.
    this.programDenotation = GlobalInfo.getInstance().getIoManager().getProgramNames();
    this.overrideProgramDenotation = GlobalInfo.getInstance().getIoManager().getOverrideProgramDenotations();
    BasicIOManager IOManager = GlobalInfo.getInstance().getIoManager();
    String rootOutputDirectory = BasicIOManager.concatPath(IOManager.getBasicOutputDirectory(), id);
    config = BasicIOManager.setupPaths(rootOutputDirectory, config, IOManager.getSecureMode());
  }

  @Override
  protected CPAPhaseStatus prevAction() throws Exception {
    return CPAPhaseStatus.SUCCESS;
  }

  @Override
  protected CPAPhaseStatus postAction() throws Exception {
    // get() depends on runPhase having stored a CFA first.
    CFAInfo info = GlobalInfo.getInstance().getCFAInfo().get();
    // An IOException from any export is printed and skips the exports after it, yet the phase
    // still returns SUCCESS.
    try {
      String outputBase = PhaseUtil.outputForCurrentPhase();
      // export CFA
      String cfaPath = outputBase + "/cfa-merged/cfa.dot";
      CfaExporter.getInstance().exportToMerged(info.getCFA(), cfaPath);
      System.out.println("CFA exported to: " + cfaPath);
      // export function CFA
      String sepCfaPath = outputBase + "/cfa-separate/";
      CfaExporter.getInstance().exportToSeparated(info.getCFA(), sepCfaPath);
      System.out.println("Function CFA exported to: " + sepCfaPath);
      // export call graph
      String cgPath = outputBase + "/cfa-merged/call-graph.dot";
      // The call graph is written beside the merged CFA in cfa-merged.
      CallGraphExporter.getInstance().export(info.getCFA(), info.getCallGraph(), cgPath);
      System.out.println("Call graph exported to: " + cgPath);
      // export instructions
      String instPath = outputBase + "/instructions.txt";
      exportInstructionTypes(info.getCFA(), instPath);
      System.out.println("Used instruction types are exported to: " + instPath);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return CPAPhaseStatus.SUCCESS;
  }

  /**
   * Collects the simple class names of instructions reachable in each defined function, then
   * writes them sorted and newline-joined, replacing any earlier file.
   */
  private void exportInstructionTypes(Cfa cfa, String instPath) throws IOException {
    Path path = Paths.get(instPath);
    if (path.exists()) path.delete();
    final Set<String> instructions = Sets.newHashSet();
    for (FunctionEntryNode entry : cfa.getDefinedFunctionHeads()) {
      CFATraversal.dfs().traverseOnce(entry, new CFAVisitor() {
        @Override
        public TraversalProcess visitEdge(CFAEdge edge) {
          // The PhiEdge test comes first, so a phi edge is recorded under PhiNode's simple name
          // rather than an instruction class.
          if (edge instanceof PhiEdge) {
            instructions.add(PhiNode.class.getSimpleName());
          } else if (edge instanceof InstructionEdge) {
            instructions.add(((InstructionEdge) edge).getInstruction().getClass().getSimpleName());
          }
          // An inter-procedural edge is still recorded above, but SKIP keeps the walk from
          // following it, so each traversal stays inside the function whose head it started from.
          return CFAUtils.isInterProcEdge(edge) ? TraversalProcess.SKIP : TraversalProcess.CONTINUE;
        }

        @Override
        public TraversalProcess visitNode(CFANode node) {
          return TraversalProcess.CONTINUE;
        }
      });
    }
    // The set has already removed duplicates; sorting makes the file order stable, e.g. {"Load",
    // "Alloca"} is written as Alloca, then Load.
    List<String> ordered = Lists.newArrayList(instructions);
    Collections.sort(ordered);
    Files.writeFile(path, Joiner.on('\n').join(ordered));
  }

  @Override
  protected CPAPhaseStatus runPhase() throws Exception {
    Cfa cfa = parse();
    // Storing in GlobalInfo is what lets postAction read the CFA back.
    GlobalInfo.getInstance().storeCFA(cfa);
    return CPAPhaseStatus.SUCCESS;
  }

  private Cfa parse() throws ParserException, InvalidConfigurationException {
    CfaCreator creator = new CfaCreator(config, logger, shutdownNotifier);
    Cfa cfa;
    // Empty entries are dropped and each entry is trimmed, so "a.c,,b.c " becomes [a.c, b.c].
    Splitter splitter = Splitter.on(',').omitEmptyStrings().trimResults();
    System.out.println(splitter.splitToList(programDenotation));
    // The test is on the raw string, so an override of only spaces or commas still takes the
    // two-list call, with an empty second list; otherwise, an empty override uses the single-list
    // parse.
    if (overrideProgramDenotation.isEmpty())
      cfa = creator.parseFileAndCreate(splitter.splitToList(programDenotation));
    else {
      System.out.println(splitter.splitToList(overrideProgramDenotation));
      cfa = creator.parseFileAndCreate(splitter.splitToList(programDenotation), splitter.splitToList(overrideProgramDenotation));
    }
    return cfa;
  }

}
