package cn.edu.valtarix.tsmart.core.phase.imchecker;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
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

@Options(prefix = "")
public class IMCheckerSummaryComputationPhase extends CPAPhase {

    private
    @Option(secure = true, name = "spec.path", description = "input spec")
    String specFilePath = "engine/data/test/imchecker/spec.txt";

    public IMCheckerSummaryComputationPhase(String pID,
                                            Configuration pConfig,
                                            LogManager pLogger,
                                            ShutdownManager pShutdownManager,
                                            ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
        // Injection must run before the check below, because it may replace the default path.
        config.inject(this);
        // An empty spec path is rejected at construction rather than failing later when the file
        // is opened.
        if (specFilePath.isEmpty()) {
            throw new InvalidConfigurationException("No valid input spec are specified!");
        }
        // Published at construction time, so the path is available before runPhase runs.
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
        // Throws if no CFA information has been registered before this phase runs.
        CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().get();
        Multimap<String, String> callerGetCalleeMap = HashMultimap.create();
        Multimap<String, String> calleeGetCallerMap = HashMultimap.create();
        this.buildCallMap(cfaInfo.getCFA(), callerGetCalleeMap, calleeGetCallerMap);

        System.out.println("Starting parsing spec");
        Multimap<String, ISpecInstance> fSpecMap = HashMultimap.create();
        // Passes each called function name once: every function that has at least one recorded
        // caller.
        this.buildSpecMap(fSpecMap, calleeGetCallerMap.keys().elementSet());
        this.buildCallMapWithSpec(callerGetCalleeMap, calleeGetCallerMap, fSpecMap);

        System.out.println("hahahhhahhahah");
        printCallMap(calleeGetCallerMap, fSpecMap);
        this.computeRetValueSummary(cfaInfo.getCFA());

        // Targets follow the key order of a HashMultimap, which has no defined order.
        List<String> targets = Lists.newArrayList(fSpecMap.keySet());

        ISpecGlobalInfo iSpecGlobalInfo = ISpecGlobalInfo.getInstance();
        // These globals are only set after the spec and call maps are complete. A failed earlier
        // step throws before any of them is written.
        iSpecGlobalInfo.setfSpecMap(fSpecMap);
        iSpecGlobalInfo.setTargets(targets);
        iSpecGlobalInfo.setCalleeGetCallerMap(calleeGetCallerMap);
        iSpecGlobalInfo.setCallerGetCalleeMap(callerGetCalleeMap);
        return CPAPhaseStatus.SUCCESS;
    }

    private void buildCallMap(Cfa cfa, Multimap<String, String> callerGetCalleeMap,
                              Multimap<String, String> calleeGetCallerMap) {
        Multimap<String, String> callers = calleeGetCallerMap;
        Multimap<String, String> callees = callerGetCalleeMap;

        for (CFANode node : cfa.getAllNodes()) {
            // Resolves the node's enclosing function, so every call in a body is credited to that
            // function's name.
            FunctionEntryNode caller = cfa.getFunctionHead(node.getFunctionName());
            String callerName = caller.getFunctionName();

            for (int edgeIndex = 0; edgeIndex < node.getNumLeavingEdges(); ++edgeIndex) {
                CFAEdge edge = node.getLeavingEdge(edgeIndex);
                CallInst call = null;
                // Calls appear either as summary edges carrying the call or as plain call
                // instructions, and both forms are collected.
                if (edge instanceof FunctionSummaryEdge) {
                    call = ((FunctionSummaryEdge) edge).getExpression();
                }
                else if (edge instanceof InstructionEdge) {
                    Instruction inst = ((InstructionEdge) edge).getInstruction();
                    if (inst instanceof CallInst) {
                        call = (CallInst) inst;
                    }
                }

                // Calls with no resolved called function are skipped. HashMultimap keeps one entry
                // per caller and callee pair, however often the call repeats.
                if (call != null && call.getCalledFunction() != null) {
                    String calleeName = call.getCalledFunction().getName();
                    callers.put(calleeName, callerName);
                    callees.put(callerName, calleeName);
                }
            }
        }
    }

    private void buildSpecMap(Multimap fSpecMap,
                              Set<String> keys) {
        // Each line of the spec file is handed to ISpecUtil.parseSpec together with the
        // called-function names. An IOException is only printed, so the phase still succeeds with
        // whatever fSpecMap holds, possibly nothing.
        try (Stream<String> stream = Files.lines(Paths.get(specFilePath))) {
            stream.forEach((x) -> ISpecUtil.parseSpec(x, fSpecMap, keys));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void buildCallMapWithSpec(Multimap<String, String> callerGetCalleeMap,
                                      Multimap<String, String> calleeGetCallerMap,
                                      Multimap<String, ISpecInstance> fSpecMap) {
        Multimap<String, String> callers = callerGetCalleeMap;
        Multimap<String, String> callees = calleeGetCallerMap;

        callerGetCalleeMap = HashMultimap.create();
        calleeGetCallerMap = HashMultimap.create();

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

    // Records constant integer return values of every defined function returning an integer.
    private void computeRetValueSummary(Cfa cfa) {

        Collection<FunctionEntryNode> fCollection = cfa.getDefinedFunctionHeads();
        for (FunctionEntryNode head : fCollection) {
            LlvmFunction functionDef = head.getFunctionDefinition();
            // The function's type is a pointer to its function type. Functions whose return type
            // is not an integer are skipped before any return is inspected.
            if (!(((FunctionType) ((PointerType) functionDef.getType()).getElementType()).getReturnType()
            instanceof IntegerType)) {
                continue;
            }
            String fName = head.getFunctionName();
            Set<CFANode> nodeSet = cfa.getFunctionNodes(fName);
            for (CFANode node : nodeSet) {
                for (CFAEdge edge : node.getLeavingEdges()) {
                    // The edge type check makes the InstructionEdge cast below valid.
                    if (edge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE) {
                        Instruction inst = ((InstructionEdge) edge).getInstruction();
                        if (inst instanceof ReturnInst) {
                            Value retValue = ((ReturnInst) inst).getReturnValue();
                            Type type = retValue.getType();
                            // Only constant integer returns are recorded. Returns of computed
                            // values add nothing, so a function may end up with no entries.
                            if (type.isIntegerTy() && retValue instanceof ConstantInt) {
                                // intValue() narrows the constant to a Java int.
                                int v = ((ConstantInt) retValue).getValue().getValue().intValue();
                                ISpecSummaryProvider.getInstance().addRetValue(fName, v);
                            }
                        }
                    }
                }
            }
        }
    }

    private void printCallMap(Multimap<String, String> calleeGetCallerMap,
                              Multimap<String, ISpecInstance> fSpecMap) {
        for (String target : fSpecMap.keySet()) {
            System.out.println(target + ":\n" + Joiner.on(", ").join(calleeGetCallerMap.get(target)));
        }
    }

}
