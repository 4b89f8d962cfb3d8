package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantPointerNull;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalObject;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil.ParameterBinding;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSourceType;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ParameterSource;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Evaluates LLVM values to access paths in an ApState.
 */
public class ApStateUtil {

    /**
     * The paths the value may be: null, a global, an argument (its parameter path unless the
     * state knows better) or a register the state knows. Empty when nothing is known (constants
     * other than null, unknown registers). withNull false leaves out the null path.
     */
    public static Set<AccessPath> eagerEval(ApState state, Value value, boolean withNull,
                                            @Nullable ValueBaseState vbs) {
        if (value instanceof ConstantPointerNull) {
            return withNull ? ImmutableSet.of(AccessPath.createNullPath(value.getType())) : ImmutableSet.of();
        }
        if (value instanceof GlobalObject) {
            return ImmutableSet.of(AccessPath.createGlobalPath((GlobalObject) value));
        }
        Set<AccessPath> known = state.getRegister(value);
        if (known == null) {
            return value instanceof Argument ? ImmutableSet.of(AccessPath.createArgPath((Argument) value))
                    : ImmutableSet.of();
        }
        if (withNull) {
            return known;
        }
        return Sets.filter(known, ap -> ap.getSource().getSourceType() != ApSourceType.NULL);
    }

    /**
     * As eagerEval, for a value needed only now (such as the target of an indirect call).
     */
    public static Set<AccessPath> lazyEval(ApState state, Value value, boolean withNull, ValueBaseState vbs) {
        return eagerEval(state, value, withNull, vbs);
    }

    /**
     * Moves a callee's path into the caller at a call: a path from a parameter starts from the
     * caller's paths of the actual argument; a global path stays; other paths have no meaning in
     * the caller and give nothing.
     */
    public static Set<AccessPath> wrapContext(ApState state, AccessPath ap, ParameterBinding binding) {
        switch (ap.getSource().getSourceType()) {
            case GLOBAL:
                return ImmutableSet.of(ap);
            case PARAMETER:
                Value actual = binding.getActualParameter(((ParameterSource) ap.getSource()).getArgument());
                if (actual == null) {
                    return ImmutableSet.of();
                }
                Set<AccessPath> result = Sets.newLinkedHashSet();
                for (AccessPath base : eagerEval(state, actual, true, null)) {
                    result.add(AccessPathUtil.append(base, ap));
                }
                return result;
            default:
                return ImmutableSet.of();
        }
    }
}
