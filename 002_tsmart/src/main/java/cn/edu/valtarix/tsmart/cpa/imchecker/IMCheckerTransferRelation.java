/*
 * Computes IMChecker successors edge by edge, and each edge gives at most one successor. The
 * state's node counts first cap how often a path may enter a node. Then the edge's effect is
 * applied: instructions bind registers to access paths and track memory, and calls add CALL
 * actions with their argument values. Branches add comparison actions and narrow integer ranges,
 * and phi edges bind the phi register to the incoming value. Call and return edges give no
 * successor, so the analysis never leaves the function.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CmpInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Constant;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GetElementPtrInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LoadInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeCondition;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.PhiEdge;
import cn.edu.valtarix.tsmart.core.defaults.SingleEdgeTransferRelation;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecComOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecAssumePathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathActionType;
import cn.edu.valtarix.tsmart.cpa.imchecker.util.IMCheckerStateUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.util.ISpecAPUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecAPValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.util.ISpecValueUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.util.helper.CPAUtil;
import cn.edu.valtarix.tsmart.util.lang.LlvmUtil;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stays inside the analysed function: calls of defined functions are taken as their summary edge
 * and never entered. A loop head is passed at most MAX_NODE_STEP times per path and any other node
 * once, so a path follows a loop body at most once and then leaves by a loop summary edge.
 * Registers are bound to access paths, memory contents are kept per address, and calls,
 * comparisons and returns become path actions.
 */
public class IMCheckerTransferRelation extends SingleEdgeTransferRelation {
    /**
     * Per-path visit limit for a loop head. The first entry takes its count from 0 to 1 and one
     * more entry takes it to 2, which allows a single trip through the loop body.
     */
    static final int MAX_NODE_STEP = 2;

    @Override
    public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
            AbstractState pState, List<AbstractState> otherStates, Precision precision, CFAEdge edge) {
        IMCheckerState state = (IMCheckerState) pState;
        // Call and return edges give no successor, so a call is followed only through its summary
        // edge.
        switch (edge.getEdgeType()) {
            case FUNCTION_CALL_EDGE:
            case FUNCTION_RETURN_EDGE:
                return ImmutableList.of();
            default:
        }
        // A node with an edge to itself has the limit MAX_NODE_STEP, and any other node has the
        // limit 1. For example, a loop head reached with count 0 or 1 passes, while with count 2
        // the edge gives an empty result.
        int successor = edge.getSuccessor().getNodeNumber();
        // a loop head has its loop's summary edge back to itself
        if (state.getNodeStep(successor) >= (edge.getSuccessor().hasEdgeTo(edge.getSuccessor()) ? MAX_NODE_STEP : 1)) {
            return ImmutableList.of();
        }
        // The visit is counted before the edge's effect, for every edge type that passed the
        // limit.
        state = state.visitNode(successor);
        switch (edge.getEdgeType()) {
            case INSTRUCTION_EDGE:
                state = handleInstruction(state, ((InstructionEdge) edge).getInstruction());
                break;
            case FUNCTION_SUMMARY_EDGE:
                // A summary edge is handled like a call instruction, using its call expression.
                state = handleCall(state, ((FunctionSummaryEdge) edge).getExpression());
                break;
            case ASSUME_EDGE:
                state = handleAssume(state, (AssumeEdge) edge);
                break;
            case PHI_EDGE:
                PhiEdge phi = (PhiEdge) edge;
                // The phi register is bound to the access path of the value coming in at this
                // edge's index, or else to its own register path.
                state = define(state, phi.getPhiNode(), phi.getPhiNode().getIncomingValue(phi.getPhiIndex()));
                break;
            default:
        }
        return Collections.singletonList(state);
    }

    private IMCheckerState handleInstruction(IMCheckerState state, Instruction inst) {
        if (inst instanceof CallInst) {
            return handleCall(state, (CallInst) inst);
        } else if (inst instanceof ReturnInst) {
            // A return becomes a RETURN action indexed by the current path length. It carries the
            // returned value (null for a void return) and an empty argument list, and marks the
            // state as returned.
            Value value = ((ReturnInst) inst).getReturnValue();
            ISpecValue ret = value == null ? null : ISpecValueUtil.buildSpecValue(value, state);
            return state.addAction(new ISpecCallPathAction(inst, ISpecPathActionType.RETURN, state.getPath().size(),
                    inst.getFunction().getName(), ret, Lists.newArrayList())).returned();
        } else if (inst instanceof AllocaInst) {
            // An alloca binds its register to a new local path, the address that later loads and
            // stores go through.
            return state.define(CPAUtil.nameOf(inst), AccessPath.createLocalPath((AllocaInst) inst));
        } else if (inst instanceof StoreInst) {
            AccessPath address = apOf(state, inst.getOperand(1));
            // A store to an address with no access path leaves the state unchanged.
            if (address == null) {
                return state;
            }
            Value value = inst.getOperand(0);
            AccessPath content = apOf(state, value);
            // When the stored value has an access path, memory maps the address to that path and
            // no range is recorded.
            if (content != null) {
                return state.store(address, content);
            }
            // Otherwise the content is named as the address dereferenced at the value's type, and
            // only an integer constant gives it a known range.
            content = address.deref(value.getType());
            state = state.store(address, content);
            if (value instanceof ConstantInt) {
                state = state.updateApValue(content, ISpecValueUtil.buildIntSpecValue(value, state));
            }
            return state;
        } else if (inst instanceof LoadInst) {
            AccessPath address = apOf(state, inst.getOperand(0));
            // A load from an address with no access path binds the result to its own register
            // path.
            if (address == null) {
                return state.define(CPAUtil.nameOf(inst), AccessPath.createRegisterPath(inst));
            }
            AccessPath content = state.load(address);
            // The content last stored at the address wins. With nothing stored, the result is the
            // address dereferenced at the loaded type.
            return state.define(CPAUtil.nameOf(inst), content != null ? content : address.deref(inst.getType()));
        } else if (inst instanceof GetElementPtrInst) {
            // If evaluateGetPtr gives no path for the element address, the register gets its own
            // path.
            AccessPath ap = ISpecAPUtil.evaluateGetPtr(state, (GetElementPtrInst) inst, true, true);
            return state.define(CPAUtil.nameOf(inst), ap != null ? ap : AccessPath.createRegisterPath(inst));
        } else if (inst.getType().isIntegerTy() || inst.getType().isPointerTy()) {
            // casts keep the value they convert; other results are new values
            return define(state, inst, !(inst instanceof CmpInst) && inst.getNumOperands() == 1 ? inst.getOperand(0) : null);
        }
        // Results that are neither integers nor pointers, such as void, leave the state unchanged.
        return state;
    }

    /**
     * Binds the register to the access path of the value, or to a path of its own.
     */
    private IMCheckerState define(IMCheckerState state, Instruction inst, Value value) {
        // With no value, or a value without an access path, the register gets a path built from
        // the instruction itself.
        AccessPath ap = value == null ? null : apOf(state, value);
        return state.define(CPAUtil.nameOf(inst), ap != null ? ap : AccessPath.createRegisterPath(inst));
    }

    private static AccessPath apOf(IMCheckerState state, Value value) {
        ISpecValue v = ISpecValueUtil.buildSpecValue(value, state);
        // Values that do not build an ISpecAPValue give null, which the callers treat as an
        // unknown address or content.
        return v instanceof ISpecAPValue ? ((ISpecAPValue) v).getAccessPath() : null;
    }

    /**
     * A direct call becomes a CALL action with the return value first, then the arguments.
     */
    private IMCheckerState handleCall(IMCheckerState state, CallInst call) {
        // A null name means the callee could not be determined. Its result is still bound to a
        // register path so later uses resolve, but no action is added.
        String name = LlvmUtil.determineCalledFunctionName(call);
        // Only integer or pointer results are bound. For other types ret stays null, and the
        // action's first value is null.
        boolean hasResult = call.getType().isIntegerTy() || call.getType().isPointerTy();
        ISpecValue ret = null;
        if (hasResult) {
            AccessPath ap = name == null ? AccessPath.createRegisterPath(call) : ISpecAPUtil.createFuncRetAP(call);
            state = state.define(CPAUtil.nameOf(call), ap);
            ret = new ISpecAPValue(ap);
        }
        // Calls whose name has the llvm.dbg. prefix only bind their result and add no action.
        if (name == null || name.startsWith("llvm.dbg.")) {
            return state;
        }
        // The value list starts with the return value, then the arguments. The loop stops one
        // short of getNumOperands because the last operand of an LLVM call is the callee.
        List<ISpecValue> values = Lists.newArrayList(ret);
        for (int i = 0; i < call.getNumOperands() - 1; i++) {
            values.add(ISpecValueUtil.buildSpecValue(call.getArgOperand(i), state));
        }
        // The action's index is the path length before it is added, for example 3 when the path
        // holds 3 actions. The current integer ranges are saved under that index so they can still
        // be read after later branches narrow them.
        long index = state.getPath().size();
        return state.addAction(new ISpecCallPathAction(call, index, name, values)).recordValuesAt(index);
    }

    /**
     * A branch on a comparison records the comparison that holds on this side and narrows the
     * compared integer, except when the branch is reached the second time in a loop.
     */
    private IMCheckerState handleAssume(IMCheckerState state, AssumeEdge edge) {
        AssumeCondition condition = edge.getCondition();
        Value v1;
        Value v2;
        ISpecComOp op;
        if (condition instanceof AssumeCondition.BranchAssumeCondition) {
            AssumeCondition.BranchAssumeCondition branch = (AssumeCondition.BranchAssumeCondition) condition;
            if (!(branch.getExpression() instanceof CmpInst)) {
                return state;
            }
            CmpInst cmp = (CmpInst) branch.getExpression();
            // The predicate is mapped to a comparison operator and flipped on the false branch. If
            // the mapping gives null, no action is added.
            op = ISpecUtil.getISpecCmpOp(cmp.getPredicate());
            if (!branch.getTruthAssumption()) {
                op = ISpecUtil.opposite(op);
            }
            v1 = cmp.getOperand(0);
            v2 = cmp.getOperand(1);
            // Ranges are narrowed only when op is known, the left operand is not a constant, and
            // this is not the second time the loop reaches this comparison. updateByCmp gets the
            // raw predicate and truth value rather than op.
            if (op != null && !(v1 instanceof Constant) && !IMCheckerStateUtil.secondCmpReachHere(state, edge)) {
                state = IMCheckerStateUtil.updateByCmp(state, v1, v2, cmp.getPredicate(), branch.getTruthAssumption());
            }
        } else {
            // A switch case edge compares the decision value with the case target: equal on the
            // taken case, not equal otherwise. No range is narrowed here.
            AssumeCondition.SwitchAssumeCondition switchCondition = (AssumeCondition.SwitchAssumeCondition) condition;
            v1 = switchCondition.getDecisionValue();
            v2 = switchCondition.getTarget();
            op = switchCondition.getTruthAssumption() ? ISpecComOp.EQ : ISpecComOp.NE;
        }
        ISpecValue s1 = ISpecValueUtil.buildSpecValue(v1, state);
        ISpecValue s2 = ISpecValueUtil.buildSpecValue(v2, state);
        // If an operand cannot be built as a spec value, the action is dropped, but any narrowing
        // already done is kept.
        if (op == null || s1 == null || s2 == null) {
            return state;
        }
        // The action is indexed by the path length before it is added, as with calls and returns.
        return state.addAction(new ISpecAssumePathAction(condition.getInstruction(), state.getPath().size(), s1, op, s2));
    }

    @Override
    public Collection<? extends AbstractState> strengthen(
            AbstractState state, List<AbstractState> otherStates, CFAEdge cfaEdge, Precision precision) {
        // No strengthening from other analyses is done, and the method returns null.
        return null;
    }
}
