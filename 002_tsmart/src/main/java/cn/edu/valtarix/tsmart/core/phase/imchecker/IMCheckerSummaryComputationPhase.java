/*
 * Prepares the shared data that the IMChecker run and report phases read. The constructor injects
 * the spec file path and stores it in ISpecGlobalInfo, so it is available before any phase runs.
 * runPhase builds caller and callee maps from call edges in the CFA, parses the spec file into a
 * map from target function to spec instances, and then cuts both call maps down to the targets'
 * callers. It also records constant integer return values of defined functions in the
 * ISpecSummaryProvider singleton. Finally it publishes the spec map, the target list and both
 * reduced call maps to ISpecGlobalInfo.
 */
package cn.edu.valtarix.tsmart.core.phase.imchecker;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.TsmartConstants;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.FunctionType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.IntegerType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.PointerType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.cpa.imchecker.ISpecGlobalInfo;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.summary.ISpecSummaryProvider;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * An empty prefix makes the option key exactly the value of the constant.
 */
@Options(prefix = "")
public class IMCheckerSummaryComputationPhase extends CPAPhase {


    /**
     * This default is used unless the option is configured.
     */
    @Option(secure = true, name = TsmartConstants.CONFIG_SPEC_INPUT, description = "input spec")
    private String specFilePath = "engine/data/test/imchecker/spec.txt";

    public IMCheckerSummaryComputationPhase(String pID, Configuration pConfig, LogManager pLogger, ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);

        // inject the configured options into this phase
        config.inject(this);
        // Only an explicitly empty path is rejected here; a path to a missing file fails later,
        // when the spec is read.
        if(specFilePath.isEmpty()) {
            throw new InvalidConfigurationException("No valid input spec are specified!");
        }
        ISpecGlobalInfo.getInstance().setSpecFilePath(specFilePath);
    }

    @Override
    protected CPAPhaseStatus prevAction() throws Exception {
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus postAction() throws Exception {
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus runPhase() throws Exception {
        System.out.println("Starting building call graph");
        // The get assumes an earlier phase has stored the CFA; if it is absent, the phase throws.
        CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().get();
        Multimap<String, String> callerGetCalleeMap = HashMultimap.create();
        Multimap<String, String> calleeGetCallerMap = HashMultimap.create();
        buildCallMap(cfaInfo.getCFA(), callerGetCalleeMap, calleeGetCallerMap);
        System.out.println("Starting parsing spec");
        Multimap<String, ISpecInstance> fSpecMap = HashMultimap.create();
        // keys().elementSet() holds the distinct names of all functions called anywhere in the
        // CFA; this set and the spec map are passed to the parser for every line.
        buildSpecMap(fSpecMap, calleeGetCallerMap.keys().elementSet());
        // This must follow spec parsing, because the call maps are reduced to the targets that the
        // spec map now contains.
        buildCallMapWithSpec(callerGetCalleeMap, calleeGetCallerMap, fSpecMap);
        printCallMap(calleeGetCallerMap, fSpecMap);
        computeRetValueSummary(cfaInfo.getCFA());
        // The targets are the spec functions; their order follows the hash multimap and is not
        // defined.
        List<String> targets = Lists.newArrayList(fSpecMap.keySet());
        ISpecGlobalInfo iSpecGlobalInfo = ISpecGlobalInfo.getInstance();
        iSpecGlobalInfo.setfSpecMap(fSpecMap);
        iSpecGlobalInfo.setTargets(targets);
        iSpecGlobalInfo.setCalleeGetCallerMap(calleeGetCallerMap);
        iSpecGlobalInfo.setCallerGetCalleeMap(callerGetCalleeMap);
        return CPAPhaseStatus.SUCCESS;
    }

    /**
     * Call edges come from function summary edges and from instruction edges holding a call
     * instruction; each node is attributed to the function head of its own function. Calls with no
     * resolved called function are skipped. Both maps are hash multimaps, so a pair is stored
     * once: if main calls foo twice, the callers of foo are just [main].
     */
    private void buildCallMap(Cfa cfa, Multimap<String, String> callerGetCalleeMap, Multimap<String, String> calleeGetCallerMap) {
        // These local names are aliases of the caller's maps, so the maps passed in are filled in
        // place.
        Multimap<String, String> callers = calleeGetCallerMap, callees = callerGetCalleeMap;
        for (CFANode node : cfa.getAllNodes()) {
            FunctionEntryNode caller = cfa.getFunctionHead(node.getFunctionName());
            String callerName = caller.getFunctionName();
            int edgeIndex = 0;
            for (edgeIndex = 0; edgeIndex < node.getNumLeavingEdges(); edgeIndex ++ ) {
                CFAEdge edge = node.getLeavingEdge(edgeIndex);
                CallInst call = null;
                if (edge instanceof FunctionSummaryEdge) {
                    call = ((FunctionSummaryEdge) edge).getExpression();
                } else if (edge instanceof InstructionEdge) {
                    Instruction inst = ((InstructionEdge) edge).getInstruction();
                    if (inst instanceof CallInst) {
                        call = (CallInst) inst;
                    }
                }
                if (call != null && call.getCalledFunction() != null) {
                    String calleeName = call.getCalledFunction().getName();
                    callers.put(calleeName, callerName);
                    callees.put(callerName, calleeName);
                }
            }
        }
    }

    /**
     * Each line is parsed on its own. A file that cannot be read fails the phase.
     */
    private void buildSpecMap(Multimap fSpecMap, Set<String> keys) throws IOException {
        // The file's lines are streamed and it is closed when the try block ends; any read error
        // propagates as an IOException.
        try (Stream<String> stream = Files.lines(Paths.get(specFilePath))) {
            stream.forEach(x -> ISpecUtil.parseSpec(x, fSpecMap, keys));
        }
    }

    /**
     * The maps are changed in place because runPhase goes on to publish these same objects. For
     * example, if the target "malloc" is called by f and g, and h only calls "printf", the callee
     * map becomes {malloc: [f, g]} and the caller map keeps all callees of f and g but no entry
     * for h. A target that is never called gets no callee entry at all.
     */
    private void buildCallMapWithSpec(Multimap<String, String> callerGetCalleeMap,
                                      Multimap<String, String> calleeGetCallerMap, Multimap<String, ISpecInstance> fSpecMap) {
        // The full maps are copied, and the given maps are filled again with the targets' callers
        // and their callees only.
        Multimap<String, String> callers = HashMultimap.create(calleeGetCallerMap),
            callees = HashMultimap.create(callerGetCalleeMap);
        callerGetCalleeMap.clear();
        calleeGetCallerMap.clear();
        for (String target : fSpecMap.keySet()) {
            Collection<String> callerSet = callers.get(target);
            for (String caller : callerSet) {
                calleeGetCallerMap.put(target, caller);
                Collection<String> calleeSet = callees.get(caller);
                for (String callee : calleeSet) {
                    callerGetCalleeMap.put(caller, callee);
                }
            }
        }
    }

    /**
     * Only defined functions whose return type is an integer type are scanned; the return type is
     * read from the function value's type, taken as a pointer to a function type. Every return
     * instruction in such a function that returns an integer constant adds that constant for the
     * function's name, so "return 0" and "return -1" add 0 and -1. Returns of computed values add
     * nothing.
     */
    private void computeRetValueSummary(Cfa cfa) {
        Collection<FunctionEntryNode> fCollection = cfa.getDefinedFunctionHeads();
        for (FunctionEntryNode head : fCollection) {
            LlvmFunction functionDef = head.getFunctionDefinition();
            if (!(((FunctionType)((PointerType) functionDef.getType()).getElementType()).getReturnType() instanceof IntegerType))
                continue;
            String fName = head.getFunctionName();
            Set<CFANode> nodeSet = cfa.getFunctionNodes(fName);
            for (CFANode node : nodeSet) {
                for (CFAEdge edge : node.getLeavingEdges()) {
                    // The edge type is checked so that only instruction edges are cast to
                    // InstructionEdge.
                    if (edge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE) {
                        Instruction inst = ((InstructionEdge) edge).getInstruction();
                        if (inst instanceof ReturnInst) {
                            Value retValue = ((ReturnInst) inst).getReturnValue();
                            Type type = retValue.getType();
                            if (type.isIntegerTy() && retValue instanceof ConstantInt) {
                                // The constant is narrowed to an int through intValue before it is
                                // stored.
                                int v = ((ConstantInt) retValue).getValue().getValue().intValue();
                                ISpecSummaryProvider.getInstance().addRetValue(fName, v);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints one entry per target: its name, then its callers joined by ", ", or an empty line
     * when no caller was found.
     */
    private void printCallMap(Multimap<String, String> calleeGetCallerMap,
                              Multimap<String, ISpecInstance> fSpecMap) {
        for (String target : fSpecMap.keySet()) {
            System.out.println(target + ":\n" + Joiner.on(", ").join(calleeGetCallerMap.get(target)));
        }
    }
}
