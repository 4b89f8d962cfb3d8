/*
 * Walks every state of a function's reached set and collects two sets for its summary. Each state
 * contributes the allocation-site source of every heap object in its memory. Each edge to an ARG
 * child either frees a pointer, whose access paths in the state's ApState are added, or is a call
 * summary edge. For a call summary edge, the callee summary from the inherited summary map adds
 * its freed paths rebound to the call's arguments and all its created sources. Only freed paths
 * rooted at parameters or globals are kept.
 */
package cn.edu.valtarix.tsmart.cpa.accesspath.summary;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummaryName;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;
import cn.edu.valtarix.tsmart.core.summary.computer.FunctionBasedSummaryComputer;
import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApAnalysisPlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApStateUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil.ParameterBinding;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSource;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.HeapObject;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Computes POINTER_AP: the access paths (from the function's parameters and globals) whose memory
 * a function frees, by free or by a callee bound to the call's arguments, and the heap sources it
 * allocates (the blocks in its memory, and those its callees create).
 */
public class PointerAccessSummaryComputer extends FunctionBasedSummaryComputer {

    public PointerAccessSummaryComputer(Configuration config, LogManager logger, ShutdownNotifier notifier)
            throws InvalidConfigurationException, CPAException {
        // Registers this computer under POINTER_AP with the base class.
        super(config, SummaryName.POINTER_AP, logger, notifier);
    }

    @Override
    public Map<SummarySubject, SummaryInstance> summarize(SummarySubject subject, ReachedSet reached,
                                                          SummaryInstance previous) {
        // Linked sets keep first-seen order and drop paths or sources found again in other states.
        Set<AccessPath> removed = Sets.newLinkedHashSet();
        Set<ApSource> created = Sets.newLinkedHashSet();
        for (AbstractState s : reached) {
            // States are cast to ARGState because children and the edges to them are read from the
            // graph.
            ARGState parent = (ARGState) s;
            ValueBaseState vbs = AbstractStates.extractStateByType(parent, ValueBaseState.class);
            ApState ap = (ApState) vbs.getSubstateByPlugin(ApAnalysisPlugin.class);
            // Collected from every reached state, so a block present in several states adds its
            // source once.
            for (HeapObject heap : vbs.getMemory().getHeap().allHeapObjects()) {
                created.add(AccessPath.createHeapPath(heap.getAllocationSite()).getSource());
            }
            for (ARGState child : parent.getChildren()) {
                CFAEdge edge = parent.getEdgeToChild(child);
                // A freeing edge is handled only as a free; the summary-edge branch is tried only
                // when no freed pointer is found.
                Value freed = MemoryModel.freedPointer(edge);
                if (freed != null) {
                    removed.addAll(ApStateUtil.eagerEval(ap, freed, false, null));
                } else if (edge instanceof FunctionSummaryEdge) {
                    // When the map holds no summary for the callee, the call adds nothing.
                    PointerAccessFunctionInstance callee = (PointerAccessFunctionInstance) summary.get(
                            FunctionSubject.of(((FunctionSummaryEdge) edge).getFunctionEntry()));
                    // The binding from the call edge is used to rewrite each freed path of the
                    // callee into the caller's context.
                    ParameterBinding binding = ParameterBinding.create((FunctionSummaryEdge) edge);
                    if (callee != null) {
                        for (AccessPath path : callee.getRemoved()) {
                            removed.addAll(ApStateUtil.wrapContext(ap, path, binding));
                        }
                        created.addAll(callee.getCreated());
                    }
                }
            }
        }
        // Paths rooted in locals are dropped only here, after all states were walked, and the
        // constructor copies the filtered view. The returned map holds just the summarized
        // subject.
        return ImmutableMap.of(subject, new PointerAccessFunctionInstance((FunctionSubject) subject,
                Sets.filter(removed, AccessPathUtil::fromParameterOrGlobal), created));
    }
}
