/*
 * Checks each call against the callee's function summaries and reports the defects those summaries
 * reveal in the caller's current state. preEdge finds the callees. A summary edge supplies its
 * callee directly. A call instruction names its function, or for an indirect call the called value
 * is resolved through access paths to global function objects. For each callee with an entry node,
 * the gated-action and pointer access-path summaries are queried by the same FunctionSubject.
 * checkWithGA sends the Must dereferences to the null-dereference check, checkWithPointerAP sends
 * removed paths to the double-free check, and checkWithGAAP, run only when both summaries exist,
 * reports CWE-416 for dereferenced heap sites.
 */
package cn.edu.valtarix.tsmart.cpa.checker.instance;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalObject;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.summary.SummaryName;
import cn.edu.valtarix.tsmart.core.summary.SummaryProvider;
import cn.edu.valtarix.tsmart.core.summary.SummaryStore;
import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.cpa.accesspath.summary.PointerAccessFunctionInstance;
import cn.edu.valtarix.tsmart.cpa.checker.AbstractChecker;
import cn.edu.valtarix.tsmart.cpa.gaap.summary.GatedActionFunctionInstance;
import cn.edu.valtarix.tsmart.cpa.gaap.util.Probability;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApAnalysisPlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApStateUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil.ParameterBinding;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSourceType;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.GlobalSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.HeapSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ParameterSource;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class SummaryChecker extends AbstractChecker {
    /**
     * When false, dereferences whose source is a global are skipped by both checkWithGA and
     * checkWithGAAP.
     */
    private boolean checkGlobal = false;
    /**
     * When true, checkWithGAAP reports a used allocation site missing from the heap even if the
     * callee's summary lists that site among the sources it creates.
     */
    private boolean ignoreFutureCreated = false;

    /**
     * Dispatches on edge type: summary edges go to checkSummaryEdge, call instructions resolve
     * their callees here, and every other edge type falls through the switch with no check.
     */
    @Override
    public void preEdge(List<AbstractState> pStates, CFAEdge pCfaEdge) {
        // The value-base state must be in pStates and must carry an ApAnalysisPlugin substate,
        // since both results are used without checks.
        ValueBaseState vbs = AbstractStates.extractStateByType(pStates, ValueBaseState.class);
        ApState apState = (ApState) vbs.getSubstateByPlugin(ApAnalysisPlugin.class);
        CFAEdgeType edgeType = pCfaEdge.getEdgeType();

        switch (edgeType) {
            case FUNCTION_SUMMARY_EDGE:
                checkSummaryEdge((FunctionSummaryEdge) pCfaEdge, vbs, apState, pStates);
                break;
            case INSTRUCTION_EDGE:
                InstructionEdge instructionEdge = (InstructionEdge) pCfaEdge;
                Instruction instruction = instructionEdge.getInstruction();
                if (instruction instanceof CallInst) {
                    CallInst callInst = (CallInst) instruction;
                    LlvmFunction calledFunction = callInst.getCalledFunction();
                    // The LinkedHashSet keeps callees in resolution order and drops duplicates, so
                    // a function reached by several access paths is checked once.
                    Set<LlvmFunction> callees = new LinkedHashSet<>();
                    if (calledFunction == null) {
                        // Indirect call: the called value is evaluated to the set of access paths
                        // it may hold in the current state.
                        Set<AccessPath> accessPaths = ApStateUtil.lazyEval(apState, callInst.getCalledValue(), false, vbs);
                        for (AccessPath accessPath : accessPaths) {
                            // Only global sources whose site is a function become targets. If
                            // nothing resolves, callees stays empty and no check runs.
                            if (accessPath.getSource().getSourceType() == ApSourceType.GLOBAL) {
                                GlobalSource globalSource = (GlobalSource) accessPath.getSource();
                                GlobalObject site = globalSource.site;
                                if (site instanceof LlvmFunction) {
                                    callees.add((LlvmFunction) site);
                                }
                            }
                        }
                    } else {
                        callees.add(calledFunction);
                    }
                    for (LlvmFunction llvmFunction : callees) {
                        // Summaries are keyed by the callee's entry node, so a callee the call
                        // graph has no entry node for is skipped.
                        Optional<FunctionEntryNode> functionEntryNode = GlobalInfo.getInstance().getCFAInfo().get().getCallGraph().getFunctionEntryNode(llvmFunction.getName());
                        if (functionEntryNode.isPresent()) {
                            // Binds the callee's formals to this call's arguments so summary paths
                            // rooted at parameters can be rewritten in caller terms.
                            ParameterBinding parameterBinding = ParameterBinding.create(llvmFunction, callInst);
                            FunctionSubject subject = FunctionSubject.of(functionEntryNode.get());
                            SummaryStore gaStore = SummaryProvider.getSummaryByName(SummaryName.GATED_ACTION);
                            GatedActionFunctionInstance gaInstance = (GatedActionFunctionInstance) gaStore.query(subject);
                            if (gaInstance != null) {
                                checkWithGA(vbs, apState, pStates, gaInstance, parameterBinding);
                            }
                            SummaryStore apStore = SummaryProvider.getSummaryByName(SummaryName.POINTER_AP);
                            PointerAccessFunctionInstance apInstance = (PointerAccessFunctionInstance) apStore.query(subject);
                            if (apInstance != null) {
                                checkWithPointerAP(vbs, apState, parameterBinding, apInstance);
                            }
                            // The use-after-free check needs both summaries: dereferences from the
                            // gated-action one and created sources from the pointer one.
                            if (gaInstance != null && apInstance != null) {
                                checkWithGAAP(vbs, apState, parameterBinding, gaInstance, apInstance);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs the same three checks as the call-instruction path, but the callee and binding come
     * straight from the summary edge, with no indirect-call resolution.
     */
    private void checkSummaryEdge(FunctionSummaryEdge pCfaEdge, ValueBaseState vbs, ApState apState, List<AbstractState> pStates) {
        FunctionSubject subject = FunctionSubject.of(pCfaEdge.getFunctionEntry());
        ParameterBinding parameterBinding = ParameterBinding.create(pCfaEdge);
        SummaryStore gaStore = SummaryProvider.getSummaryByName(SummaryName.GATED_ACTION);
        GatedActionFunctionInstance gaInstance = (GatedActionFunctionInstance) gaStore.query(subject);
        if (gaInstance != null) {
            checkWithGA(vbs, apState, pStates, gaInstance, parameterBinding);
        }
        SummaryStore apStore = SummaryProvider.getSummaryByName(SummaryName.POINTER_AP);
        PointerAccessFunctionInstance apInstance = (PointerAccessFunctionInstance) apStore.query(subject);
        if (apInstance != null) {
            checkWithPointerAP(vbs, apState, parameterBinding, apInstance);
        }
        if (gaInstance != null && apInstance != null) {
            checkWithGAAP(vbs, apState, parameterBinding, gaInstance, apInstance);
        }
    }

    private void checkWithGAAP(ValueBaseState vbs, ApState apState, ParameterBinding parameterBinding,
                               GatedActionFunctionInstance gaInstance, PointerAccessFunctionInstance apInstance) {
        Set<CallInst> usedSite = new HashSet<>();
        // Only the Must-level dereferences are used, so may-dereferences never lead to a report.
        Set<AccessPath> derefs = gaInstance.getDeref().get(Probability.Must);
        for (AccessPath deref : derefs) {
            ApSource source = deref.getSource();
            switch (source.getSourceType()) {
                case PARAMETER:
                    //从函数内部wrap AP到外面
                    Set<AccessPath> aps = ApStateUtil.wrapContext(apState, deref, parameterBinding);
                    for (AccessPath ap : aps) {
                        // Each caller-side path is already in caller context, so it is resolved to
                        // its points-to targets with an empty binding.
                        Set<AccessPath> targets = AccessPathUtil.resolvePointTo(ap, apState, ParameterBinding.createEmpty()).getTargets();
                        collectAllocationSite(usedSite, targets);
                    }
                    break;
                case GLOBAL:
                    if (!checkGlobal) {
                        // This continue applies to the enclosing for loop, so the dereference is
                        // skipped; source types other than PARAMETER and GLOBAL also add nothing.
                        continue;
                    }
                    //如果是全局变量, 无需wrap
                    Set<AccessPath> targets = AccessPathUtil.resolvePointTo(deref, apState, ParameterBinding.createEmpty()).getTargets();
                    collectAllocationSite(usedSite, targets);
                    break;
            }
        }
        // Allocation sites of the heap objects that still exist in the current memory.
        Set<CallInst> existAllocationSite = new HashSet<>();
        vbs.getMemory().getHeap().allHeapObjects().forEach(heapObject -> existAllocationSite.add(heapObject.getAllocationSite()));
        Set<CallInst> futureAllocationSite = new HashSet<>();
        // Each created source is cast to HeapSource, so the pointer summary's created set must
        // hold only heap sources.
        apInstance.getCreated().forEach(apSource -> futureAllocationSite.add(((HeapSource) apSource).getSite()));
        // Example: usedSite {A, B}, a live heap object from A, and B in the created set. A is
        // live, so nothing is reported. B is not live but will be created, so it is reported only
        // when ignoreFutureCreated is true.
        for (CallInst item : usedSite) {
            if (!existAllocationSite.contains(item)) {
                if (ignoreFutureCreated) {
                    reportHere(Weakness.CWE_416, "The memory allocated by \"" + item.toString() + "\" is already freed");
                } else if (!futureAllocationSite.contains(item)) {
                    reportHere(Weakness.CWE_416, "The memory allocated by \"" + item.toString() + "\" is already freed");
                }
            }
        }
    }

    /**
     * Adds the allocation site of each heap-rooted target into usedSite; targets with any other
     * source type are ignored.
     */
    private void collectAllocationSite(Set<CallInst> usedSite, Set<AccessPath> targets) {
        for (AccessPath target : targets) {
            if (target.getSource().getSourceType() == ApSourceType.HEAP) {
                HeapSource heapSource = (HeapSource) target.getSource();
                usedSite.add(heapSource.getSite());
            }
        }
    }

    /**
     * Each path the callee removes is mapped into caller context and passed to
     * ApBasedChecker.cnrDoubleFree together with the current state, the binding and the callee's
     * created sources.
     */
    private void checkWithPointerAP(ValueBaseState vbs, ApState apState, ParameterBinding parameterBinding, PointerAccessFunctionInstance apInstance) {
        for (AccessPath ap : apInstance.getRemoved()) {
            Set<AccessPath> aps = ApStateUtil.wrapContext(apState, ap, parameterBinding);
            ApBasedChecker.cnrDoubleFree(aps, vbs, parameterBinding, apInstance.getCreated());
        }
    }

    /**
     * Parameter-rooted dereferences are wrapped into caller paths and checked with the actual
     * argument value. Global-rooted ones are resolved directly and checked with the global object
     * itself.
     */
    private void checkWithGA(ValueBaseState vbs, ApState apState, List<AbstractState> pStates, GatedActionFunctionInstance gaInstance,
                             ParameterBinding parameterBinding) {
        Set<AccessPath> derefs = gaInstance.getDeref().get(Probability.Must);
        for (AccessPath deref : derefs) {
            ApSource source = deref.getSource();
            switch (source.getSourceType()) {
                case PARAMETER:
                    Set<AccessPath> actualDerefs = ApStateUtil.wrapContext(apState, deref, parameterBinding);
                    ParameterSource ps = (ParameterSource) source;
                    Value actual = parameterBinding.getActualParameter(ps.getArgument());
                    // When the binding gives no actual value for this argument, the dereference is
                    // not checked.
                    if (actual != null) {
                        ApBasedChecker.cnrNullPointerDeref(actualDerefs, actual, vbs, pStates);
                    }
                    break;
                case GLOBAL:
                    if (!checkGlobal) {
                        continue;
                    }
                    // Globals need no wrapping, so the summary path is resolved to its targets
                    // directly.
                    actualDerefs = AccessPathUtil.resolvePointTo(deref, apState, ParameterBinding.createEmpty()).getTargets();
                    ApBasedChecker.cnrNullPointerDeref(actualDerefs, ((GlobalSource) deref.getSource()).site, vbs, pStates);
            }
        }
    }

    /**
     * Nothing is checked after the edge; all of this checker's work happens in preEdge.
     */
    @Override
    public void postEdge(List<AbstractState> pStates, CFAEdge pCfaEdge) {

    }
}
