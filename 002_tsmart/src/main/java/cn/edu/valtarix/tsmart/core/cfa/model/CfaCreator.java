/*
 * Turns C, preprocessed C, LLVM IR and bitcode inputs into a single Cfa. parseFileAndCreate first
 * resolves its inputs through collectSources, which compiles .c and .i files to .ll with the
 * configured compiler. It then links everything into one cfa.bc under the current phase's output
 * directory and disassembles that to cfa.ll. The bitcode is parsed into an LlvmModule, passed
 * through the CfaBuilder chain in create, and finished by loop finding and an optional check in
 * performPostProcess. Tool paths and CFA options come from injected configuration fields, and
 * commandOf splits each tool string into argv tokens.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Context;
import cn.edu.valtarix.tsmart.core.cfa.llvm.IRReader;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmModule;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.CfaPassException;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.CheckCfaPass;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.FindLoopsPass;
import cn.edu.valtarix.tsmart.core.cfa.model.pass.PassExecutor;
import cn.edu.valtarix.tsmart.core.exceptions.ParserException;
import cn.edu.valtarix.tsmart.core.phase.util.PhaseUtil;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

@Options
public class CfaCreator {

  public enum LlvmSourceForm{
    IR, BYTECODE, C
  }

  /**
   * When true, performPostProcess also runs CheckCfaPass after FindLoopsPass.
   */
  @Option(
      secure = true,
      name = "analysis.checkCfa",
      description = "check CFA after creation")
  private boolean checkCfa = true;

  /**
   * Passed to the builder chain in create as the entry function name.
   */
  @Option(secure = true,
          name = "analysis.entryFunction",
          description = "entry function")
  private String mainFunctionName = "main";

  /**
   * Forwarded to CfaBuilder.insertGlobalVariables in create.
   */
  @Option(secure = true,
          name = "analysis.insertGlobalVariabls",
          description = "insert global variables at the beginning of entry function")
  private boolean insertGlobalVariables = false;

  /**
   * Split on whitespace by commandOf, so the value may carry leading arguments; for example "clang
   * -m32" runs clang with -m32 ahead of the fixed flags.
   */
  @Option(secure = true,
          name = "analysis.compiler",
          description = "compiler path")
  private String compiler = "clang";

  /**
   * Tokenized the same way as the compiler setting, then given -o, the .ll path and the .bc path.
   */
  @Option(secure = true,
          name = "analysis.disassembler",
          description = "disassembler path")
  private String disassembler = "llvm-dis";

  /**
   * Tokenized the same way, then given override flags, the sources and the -o target.
   */
  @Option(secure = true,
          name = "analysis.linker",
          description = "llvm linker path")
  private String linker = "llvm-link";

  /**
   * Null only when built with the no-argument constructor; handed unchanged to CfaBuilder.
   */
  @Nullable
  private final Configuration config;

  @Nullable
  private final LogManager logger;

  /**
   * No injection happens here, so config and logger stay null and every option keeps its declared
   * default.
   */
  public CfaCreator() {
    this.config = null;
    logger = null;
  }

  public CfaCreator(
      Configuration pConfiguration,
      LogManager pLogger,
      ShutdownNotifier pShutdownNotifier)
      throws InvalidConfigurationException {

    // Injection must run before anything reads the option fields, because it replaces the declared
    // defaults with configured values.
    pConfiguration.inject(this);
    config = pConfiguration;
    logger = pLogger;

  }

  /**
   * Wraps the single name in a list and delegates to the list overload with no overrides.
   */
  public Cfa parseFileAndCreate(String filename, LlvmSourceForm form)
    throws ParserException, InvalidConfigurationException {
    return parseFileAndCreate(Lists.newArrayList(filename));
  }

  /**
   * Linking and disassembly run in sequence, and each counts as successful only if its output file
   * exists afterwards. IO and interruption failures become ParserException. Parsing reads the
   * merged bitcode, while the .ll name is registered with the global IO manager.
   */
  public Cfa parseFileAndCreate(List<String> filenames, List<String> overrides)
      throws ParserException, InvalidConfigurationException {
    IRReader reader = new IRReader();
    //  parse program
    Collection<String> sources = collectSources(filenames);
    // Override inputs are resolved the same way as normal sources, so they may also be C files or
    // directories.
    Collection<String> overrideSources = collectSources(overrides);
    // Both merged outputs use one fixed directory per phase, so repeated calls in the same phase
    // reuse these paths.
    String mergeBytecodeFileName = PhaseUtil.outputForCurrentPhase() + "/cfa-merged/cfa.bc";
    String mergeIRFileName = PhaseUtil.outputForCurrentPhase() + "/cfa-merged/cfa.ll";
    File mergeBytecodeFile = new File(mergeBytecodeFileName);
    // Creates the cfa-merged directory so that the -o target has a parent.
    if (!mergeBytecodeFile.exists()) {
      mergeBytecodeFile.getParentFile().mkdirs();
    }

    try {
      System.out.print("Start merging IR files...");
      // link ll files together
      StringBuffer buffer = new StringBuffer(linker);
      List<String> command = commandOf(linker);
      // Overrides come before the regular inputs, each as one -override=path token. For example,
      // override a.ll and source b.ll give llvm-link -override=a.ll b.ll -o .../cfa.bc with the
      // default linker.
      for (String filename: overrideSources) {
        buffer.append(" -override=")
          .append(filename);
        command.add("-override=" + filename);
      }
      // Sources come from a HashSet, so their link order need not match the order the caller gave.
      for (String filename: sources) {
        buffer.append(" ")
          .append(filename);
        command.add(filename);
      }
      buffer.append(" -o ")
        .append(mergeBytecodeFileName);
      command.add("-o");
      command.add(mergeBytecodeFileName);
      Process p = Runtime.getRuntime().exec(command.toArray(new String[0]));
      // The linker's stderr is read while it runs, so a full pipe can't block it, and echoed
      // after it exits, whether or not linking succeeded.
      try (BufferedReader bufferedReader =
            new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
        StringBuffer output = new StringBuffer();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
          output.append(line + "\n");
        }
        p.waitFor();
        System.err.println(output.toString());
      }
      // Throws IllegalStateException rather than ParserException when no merged bitcode was
      // produced.
      Preconditions.checkState(mergeBytecodeFile.exists(),
        "merged bytecode not found! cmd = " + buffer.toString());

      buffer = new StringBuffer();
      buffer.append(disassembler)
        .append(" -o ")
        .append(mergeIRFileName)
        .append(" ")
        .append(mergeBytecodeFileName);
      command = commandOf(disassembler);
      command.add("-o");
      command.add(mergeIRFileName);
      command.add(mergeBytecodeFileName);
      p = Runtime.getRuntime().exec(command.toArray(new String[0]));
      p.waitFor();
      // Same existence test for the disassembled IR.
      Preconditions.checkState(new File(mergeIRFileName).exists(),
        "IR file for merged bytecode not found! cmd = " + buffer.toString());
      System.out.println("done");
    } catch (java.io.IOException e) {
      throw new ParserException("IOException when linking", e);
    } catch (InterruptedException e) {
      throw new ParserException("InterruptedException when parse", e);
    }

    System.out.print("Start parsing IR files...");
    // Registers the merged .ll as the program name before the bitcode is parsed.
    GlobalInfo.getInstance().getIoManager().updateProgramNames(mergeIRFileName);
    LlvmModule module = reader.parseBytecodeFile(mergeBytecodeFileName, Context.create());
    System.out.println("done");
    // The single merged module holds the whole program, so create receives a one-element list.
    Cfa cfa = create(Lists.newArrayList(module));
    System.out.print("Start post process...");
    performPostProcess(cfa);
    System.out.println("done");

    return cfa;
  }

  /**
   * Convenience overload with an empty override list.
   */
  public Cfa parseFileAndCreate(List<String> filenames)
      throws InvalidConfigurationException, ParserException {
    return parseFileAndCreate(filenames, new ArrayList<>());
  }

  /**
   * Resolves each input path to LLVM files for linking. .ll and .bc files are kept as they are, .c
   * and .i files map to a sibling name.ll, and directories are walked recursively. Missing paths,
   * unsupported extensions and failed compiles are reported on stderr and skipped; only IO errors
   * and interrupts throw. The result is a set, so passing both x.c and x.c.ll yields x.c.ll once.
   */
  private Collection<String> collectSources(Collection<String> filenames) throws ParserException {
    Set<String> sources = new HashSet<>();
    for (String filename: filenames) {
      // The existence test comes first, so an absent path is skipped before its extension is
      // examined.
      if (!Files.exists(Paths.get(filename))) {
        System.err.println("Ignore absent source: " + filename);
        continue;
      }
      if (filename.endsWith(".ll") || filename.endsWith(".bc")) {
        sources.add(filename);
      } else if (filename.endsWith(".c") || filename.endsWith(".i")) {
        // Appends .ll to the whole name, so foo.c becomes foo.c.ll next to the source.
        String outputName = filename + ".ll";
        // An existing .ll is reused as it is, and nothing compares it with the source.
        if (!Files.exists(Paths.get(outputName))) {
          // Compiles without optimization to textual IR with debug info, suppressing all warnings.
          List<String> command = commandOf(compiler);
          command.add("-O0");
          command.add("-S");
          command.add("-Wno-everything");
          command.add("-emit-llvm");
          command.add("-g");
          command.add(filename);
          command.add("-o");
          command.add(outputName);
          try {
            // stderr joins stdout, and both are read before waiting, so a full pipe can't block.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();

            StringBuffer output = new StringBuffer();

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
              String line;
              while ((line = bufferedReader.readLine()) != null) {
                output.append(line + "\n");
              }
            }
            p.waitFor();

            // Success is judged by the output file rather than the exit code, and the gathered
            // output is not printed.
            if (Files.exists(Paths.get(outputName))) {
              sources.add(outputName);
            } else {
              System.err.println("Fail compiling file " + filename);
            }
          } catch (java.io.IOException e) {
            throw new ParserException("IOException when parse", e);
          } catch (InterruptedException e) {
            throw new ParserException("InterruptedException when parse", e);
          }
        } else {
          sources.add(outputName);
        }
      } else if (Files.isDirectory(Paths.get(filename))) {
        try {
          List<String> files;
          try (Stream<Path> walk = Files.walk(Paths.get(filename))) {
            // The walk lists every entry under the tree, including the root, and only names with a
            // source extension pass the filter.
            files = walk.map(Path::toFile)
              .map(File::getAbsolutePath)
              .filter(name -> {
                name = name.toLowerCase();
                return name.endsWith(".ll") || name.endsWith(".c") || name.endsWith(".i")
                  || name.endsWith(".bc");
              })
              .collect(Collectors.toList());
          }
          // The recursive call lets C files found in the walk be compiled like direct inputs.
          sources.addAll(collectSources(files));
        } catch (java.io.IOException e) {
          throw new ParserException("IOException when reading directory", e);
        }
      } else {
        System.err.println("Ignore unsupported file extension: " + filename);
      }
    }
    return sources;
  }

  /**
   * Splits a tool setting on whitespace into argv tokens; for example "clang -m32" gives [clang,
   * -m32], and a blank setting gives an empty list. The list is mutable so that callers can append
   * arguments.
   */
  private static List<String> commandOf(String tool) {
    List<String> command = new ArrayList<>();
    StringTokenizer tokenizer = new StringTokenizer(tool);
    while (tokenizer.hasMoreTokens()) {
      command.add(tokenizer.nextToken());
    }
    return command;
  }

  /**
   * FindLoopsPass always runs before the optional CheckCfaPass. A pass failure prints its stack
   * trace and is rethrown unchecked, so callers never see CfaPassException.
   */
  private void performPostProcess(Cfa cfa) {
    try {
      PassExecutor.execute(cfa, FindLoopsPass.getInstance());
      if (checkCfa) {
        PassExecutor.execute(cfa, CheckCfaPass.getInstance());
      }

    } catch (CfaPassException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * The builder steps run in the written order on the one builder from parseToCfa. The configured
   * entry name and global-insertion flag are applied before the later steps, and build yields the
   * Cfa.
   */
  private Cfa create(List<LlvmModule> modules) throws ParserException, InvalidConfigurationException {
    return parseToCfa(modules)
        .withMainFunctionName(mainFunctionName)
        .insertGlobalVariables(insertGlobalVariables)
        .removeUnreachableNodes()
        .simplify()
        .labelReversePostOrderId()
        .labelFloodOrder()
        .insertFunCallReturn()
        .build();
  }

  /**
   * Appends the modules to one shared builder in list order.
   */
  private CfaBuilder parseToCfa(List<LlvmModule> modules) {
    System.out.print("Start creating CFA...");
    CfaBuilder builder = new CfaBuilder(config, logger);
    for (LlvmModule m: modules) {
      builder.appendModule(m);
    }
    System.out.println("done");
    return builder;
  }
}
