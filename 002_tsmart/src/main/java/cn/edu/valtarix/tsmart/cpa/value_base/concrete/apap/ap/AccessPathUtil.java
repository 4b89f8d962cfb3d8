package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApStateUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSourceType;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.ApStep;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.Shift;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AccessPathUtil {

    /**
     * Which actual argument of a call each parameter of the callee is bound to.
     */
    public static class ParameterBinding {
        private final ImmutableMap<Argument, Value> actuals;

        private ParameterBinding(Map<Argument, Value> actuals) {
            this.actuals = ImmutableMap.copyOf(actuals);
        }

        public static ParameterBinding create(LlvmFunction callee, CallInst call) {
            Map<Argument, Value> actuals = Maps.newHashMap();
            int i = 0;
            // The last operand of a call is the called value; the ones before are the arguments.
            for (Argument arg : callee.getArgumentList()) {
                if (i < call.getNumOperands() - 1) {
                    actuals.put(arg, call.getArgOperand(i));
                }
                i++;
            }
            return new ParameterBinding(actuals);
        }

        public static ParameterBinding create(FunctionSummaryEdge edge) {
            return create(edge.getCalledFunction(), edge.getExpression());
        }

        public static ParameterBinding createEmpty() {
            return new ParameterBinding(ImmutableMap.of());
        }

        /**
         * Null when the parameter is not bound.
         */
        public Value getActualParameter(Argument parameter) {
            return actuals.get(parameter);
        }
    }

    /**
     * What a path resolved to.
     */
    public static class PointTo {
        private final Set<AccessPath> targets;

        PointTo(Set<AccessPath> targets) {
            this.targets = targets;
        }

        public Set<AccessPath> getTargets() {
            return targets;
        }
    }

    /**
     * The objects the value at the path may point to: a path ending in a dereference of a
     * location whose content the state knows resolves to that content; any other path is itself
     * the target. A parameter path first moves to the caller through the binding, when bound.
     */
    public static PointTo resolvePointTo(AccessPath ap, ApState state, ParameterBinding binding) {
        Set<AccessPath> starts = Sets.newLinkedHashSet();
        Set<AccessPath> wrapped = ApStateUtil.wrapContext(state, ap, binding);
        if (wrapped.isEmpty()) {
            starts.add(ap);
        } else {
            starts.addAll(wrapped);
        }
        Set<AccessPath> targets = Sets.newLinkedHashSet();
        for (AccessPath start : starts) {
            Set<AccessPath> content = state.getLoadedContent(start);
            targets.addAll(content == null ? ImmutableSet.of(start) : content);
        }
        return new PointTo(targets);
    }

    /**
     * True for a path from a parameter or a global, which a caller can see.
     */
    public static boolean fromParameterOrGlobal(AccessPath ap) {
        return ap.getSource().getSourceType() == ApSourceType.PARAMETER
                || ap.getSource().getSourceType() == ApSourceType.GLOBAL;
    }

    /**
     * The base path followed by the steps of the given path (whose source is dropped).
     */
    public static AccessPath append(AccessPath base, AccessPath ap) {
        AccessPath result = base;
        Iterator<ApStep> it = ap.getSteps().descendingIterator();
        while (it.hasNext()) {
            result = step(result, it.next());
        }
        return result;
    }

    private static AccessPath step(AccessPath ap, ApStep step) {
        if (step instanceof Shift) {
            Shift shift = (Shift) step;
            return ap.accurateShift(shift.getOffset(), shift.getType(), shift.getWidth());
        }
        return ap.deref(step.getType());
    }
}
