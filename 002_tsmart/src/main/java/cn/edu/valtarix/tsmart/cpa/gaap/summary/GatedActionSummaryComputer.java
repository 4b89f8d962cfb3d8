/*
 * Builds a function's dereference summary from its reached ARG in three steps. First it collects
 * each edge's dereferences. Then a backward fixpoint finds the paths dereferenced on every route
 * to the function exit. Finally it stores those as Must and the remaining dereferences as May. An
 * edge's dereferences come from load and store address operands, evaluated in the access-path
 * substate. At a call they come from the callee's stored summary, rebound to the call's arguments.
 * Only paths that AccessPathUtil.fromParameterOrGlobal accepts are kept.
 */
package cn.edu.valtarix.tsmart.cpa.gaap.summary;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LoadInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionExitNode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummaryName;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;
import cn.edu.valtarix.tsmart.core.summary.computer.FunctionBasedSummaryComputer;
import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.cpa.gaap.util.Probability;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApAnalysisPlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApStateUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil.ParameterBinding;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Computes GATED_ACTION: the access paths (from the function's parameters and globals) a function
 * dereferences, by a load, a store, or a callee's dereference bound to the call's arguments. Must
 * when every path from the entry to the return does, May when only some path does.
 */
public class GatedActionSummaryComputer extends FunctionBasedSummaryComputer {

    public GatedActionSummaryComputer(Configuration config, LogManager logger, ShutdownNotifier notifier)
            throws InvalidConfigurationException, CPAException {
        super(config, SummaryName.GATED_ACTION, logger, notifier);
    }

    @Override
    public Map<SummarySubject, SummaryInstance> summarize(SummarySubject subject, ReachedSet reached,
                                                          SummaryInstance previous) {
        // Must-dereferences of the edge into each state, and every dereference seen.
        Map<ARGState, Set<AccessPath>> mustOnEdge = Maps.newHashMap();
        // May is one flat set for the whole function: a path is May if any edge anywhere
        // dereferences it.
        Set<AccessPath> may = Sets.newLinkedHashSet();
        for (AbstractState s : reached) {
            ARGState parent = (ARGState) s;
            for (ARGState child : parent.getChildren()) {
                Map<Probability, Set<AccessPath>> derefs = derefs(parent, parent.getEdgeToChild(child));
                // Keyed by the child, so the fixpoint can read the edge's Must set when it goes
                // from a state to that child.
                mustOnEdge.put(child, derefs.get(Probability.Must));
                may.addAll(derefs.get(Probability.May));
            }
        }
        // The paths dereferenced on every path from a state to the return; a state from which no
        // path returns has no entry. A covered state goes on as the state covering it.
        Map<ARGState, Set<AccessPath>> toReturn = Maps.newHashMap();
        // Repeats whole passes over reached until a pass changes nothing. Each pass lets
        // information from the exit spread one or more edges further back, and through covering
        // states it can follow loops.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (AbstractState s : reached) {
                ARGState state = (ARGState) s;
                // An exit node starts from the empty set, since nothing is dereferenced after
                // returning. Any other state starts unknown (null) and only gets a value from a
                // child that already has one.
                Set<AccessPath> must = AbstractStates.extractLocation(state) instanceof FunctionExitNode
                        ? ImmutableSet.of() : null;
                for (ARGState child : state.getChildren()) {
                    // A covered child is replaced by the state covering it, whose entry stands for
                    // the paths after it.
                    Set<AccessPath> after = toReturn.get(child.isCovered() ? child.getCoveringState() : child);
                    if (after != null) {
                        // Paths dereferenced on the edge into the child, plus those on every route
                        // after it, are guaranteed along this branch.
                        Set<AccessPath> via = Sets.union(after, mustOnEdge.get(child));
                        // Intersecting over branches keeps only paths that every returning branch
                        // guarantees. For example, one branch gives {p, q} and another gives {p},
                        // so the state gets {p}. Children with no entry yet are skipped.
                        must = must == null ? via : Sets.intersection(must, via);
                    }
                }
                // A state is written only when its set differs from the stored one, and this check
                // is what ends the while loop.
                if (must != null && !must.equals(toReturn.get(state))) {
                    // Copying turns the nested union and intersection views into a plain immutable
                    // set, so later passes compare and build on fixed values.
                    toReturn.put(state, ImmutableSet.copyOf(must));
                    changed = true;
                }
            }
        }
        // The set of the first reached state becomes Must. If no path from it returns, it has no
        // entry, Must is empty, and every dereference is reported as May.
        Set<AccessPath> must = toReturn.getOrDefault((ARGState) reached.getFirstState(), ImmutableSet.of());
        // May is stored without the Must paths. The returned map holds only this subject.
        return ImmutableMap.of(subject, new GatedActionFunctionInstance((FunctionSubject) subject,
                ImmutableMap.of(Probability.Must, must, Probability.May, Sets.difference(may, must))));
    }

    /**
     * The paths the edge dereferences, taken in the state before it: Must those it always
     * dereferences, May (including Must) those it may.
     */
    private Map<Probability, Set<AccessPath>> derefs(ARGState state, CFAEdge edge) {
        // The access-path substate of the state before the edge is what the address operands and
        // callee paths are evaluated in.
        ApState ap = (ApState) AbstractStates.extractStateByType(state, ValueBaseState.class)
                .getSubstateByPlugin(ApAnalysisPlugin.class);
        Set<AccessPath> must = Sets.newLinkedHashSet();
        Set<AccessPath> may = Sets.newLinkedHashSet();
        if (edge instanceof InstructionEdge) {
            Instruction inst = ((InstructionEdge) edge).getInstruction();
            if (inst instanceof LoadInst || inst instanceof StoreInst) {
                // Operand 0 of a load and operand 1 of a store are the addresses. Every path the
                // address evaluates to is added as Must.
                must.addAll(ApStateUtil.eagerEval(ap, inst.getOperand(inst instanceof LoadInst ? 0 : 1), false, null));
            }
        } else if (edge instanceof FunctionSummaryEdge) {
            // The callee's summary is looked up by its entry node in the inherited summary map. A
            // callee without one gives null, and the call then adds nothing.
            GatedActionFunctionInstance callee = (GatedActionFunctionInstance) summary.get(
                    FunctionSubject.of(((FunctionSummaryEdge) edge).getFunctionEntry()));
            ParameterBinding binding = ParameterBinding.create((FunctionSummaryEdge) edge);
            if (callee != null) {
                // Each callee path is rewritten through the binding into this caller's context.
                // Callee Must paths stay Must and callee May paths stay May.
                for (Probability p : Probability.values()) {
                    for (AccessPath deref : callee.getDeref().get(p)) {
                        (p == Probability.Must ? must : may).addAll(ApStateUtil.wrapContext(ap, deref, binding));
                    }
                }
            }
        }
        // Must paths are also added to May, so May covers every dereference of the edge.
        may.addAll(must);
        // Both results are Sets.filter views that keep only paths accepted by
        // fromParameterOrGlobal.
        return ImmutableMap.of(Probability.Must, Sets.filter(must, AccessPathUtil::fromParameterOrGlobal),
                Probability.May, Sets.filter(may, AccessPathUtil::fromParameterOrGlobal));
    }
}
