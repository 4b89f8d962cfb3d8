/*
 * Gives the range successors of one CFA edge for the range plugin. Instruction, phi and global
 * declaration edges update the state through ApRangeInstEvaluator, and assume edges narrow it or
 * give no successor. A call edge binds the callee's integer parameters; the matching return edge
 * joins the ranges stored at the callee's return instructions, forgets the callee's frame and
 * binds the call's result. A summary edge for a call not entered, or for a whole loop, forgets
 * what that code may write. Each edge gives at most one state.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.aprange;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.BasicBlock;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CmpInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.InstructionProperties.Predicate;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeCondition;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionCallEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionReturnEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.GlobalDeclEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.LoopSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.PhiEdge;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.LocalSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ParameterSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.RegisterSource;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginRegistry;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginTransferRelation;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.IRange;
import cn.edu.valtarix.tsmart.util.data.Ternary;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Ranges along one edge: instructions through ApRangeInstEvaluator, branches narrow or cut,
 * calls bind integer arguments, returns give the call the callee's returned range, a summary edge
 * (the call not entered) forgets memory and the call's result, a loop summary edge what the loop
 * writes.
 */
public class ApRangeTransferRelation extends PluginTransferRelation<ApRangeState> {

    public ApRangeTransferRelation(PluginRegistry registry) {
        super(registry);
    }

    @Override
    public List<ApRangeState> getSuccessorsForEdge(MemoryModel nMemory, ValueBaseState pCurrentState,
                                                   List<AbstractState> pOtherStates, CFAEdge pCfaEdge,
                                                   MemoryChange change) throws CPAException, InterruptedException {
        // This plugin's sub-state is the one read from the combined state and updated here.
        ApRangeState state = (ApRangeState) pCurrentState.getSubstateByPlugin(ApRangePlugin.class);
        switch (pCfaEdge.getEdgeType()) {
            case INSTRUCTION_EDGE:
                return ImmutableList.of(ApRangeInstEvaluator.handleInstruction(state,
                        ((InstructionEdge) pCfaEdge).getInstruction()));
            case ASSUME_EDGE:
                return handleAssume(state, ((AssumeEdge) pCfaEdge).getCondition());
            case PHI_EDGE:
                PhiEdge phi = (PhiEdge) pCfaEdge;
                // Only integer phi nodes are tracked.
                if (!phi.getPhiNode().getType().isIntegerTy()) {
                    return ImmutableList.of(state);
                }
                // The phi takes the range of the incoming value this edge stands for, picked by
                // the edge's phi index and read in the state reached so far.
                IRange incoming = ApRangeInstEvaluator.eval(state, phi.getPhiNode().getIncomingValue(phi.getPhiIndex()));
                return ImmutableList.of(state.strongUpdate(AccessPath.createRegisterPath(phi.getPhiNode()), incoming));
            case GLOBAL_DECL_EDGE:
                return ImmutableList.of(ApRangeInstEvaluator.handleGlobalDecl(state, nMemory, change,
                        ((GlobalDeclEdge) pCfaEdge).getGlobalVariable()));
            case FUNCTION_CALL_EDGE:
                FunctionCallEdge call = (FunctionCallEdge) pCfaEdge;
                // Parameters and call operands are matched by position; each integer parameter's
                // argument path gets the range of the caller's value, and other parameters keep
                // whatever they had.
                List<Argument> params = call.getCalledFunction().getArgumentList();
                for (int i = 0; i < params.size(); i++) {
                    if (params.get(i).getType().isIntegerTy()) {
                        state = state.strongUpdate(AccessPath.createArgPath(params.get(i)),
                                ApRangeInstEvaluator.eval(state, call.getFunctionCall().getArgOperand(i)));
                    }
                }
                return ImmutableList.of(state);
            case FUNCTION_RETURN_EDGE:
                // The return edge carries the call's summary edge, which names the callee and the
                // call instruction.
                FunctionSummaryEdge summary = ((FunctionReturnEdge) pCfaEdge).getSummaryEdge();
                LlvmFunction callee = summary.getCalledFunction();
                // The returned range must be read before the callee's frame is forgotten, since
                // the return instructions' register paths belong to the callee and are dropped
                // next.
                IRange result = returned(state, callee);
                // Local cells, registers and parameters of the callee go while heap and global
                // cells remain; then the call's register gets the joined result, or top when no
                // return range was found.
                return ImmutableList.of(bindResult(state.forget(ap -> belongsTo(ap.getSource(), callee)),
                        summary.getExpression(), result));
            case FUNCTION_SUMMARY_EDGE:
                CallInst inst = ((FunctionSummaryEdge) pCfaEdge).getExpression();
                // The call is not analysed, so all memory cells are forgotten and an integer
                // result becomes top.
                return ImmutableList.of(bindResult(ApRangeInstEvaluator.forgetMemory(state), inst, null));
            case LOOP_SUMMARY_EDGE:
                // Every instruction or phi on an edge leaving a loop node is treated as a write
                // the loop may make, and its target loses its range.
                for (CFANode node : ((LoopSummaryEdge) pCfaEdge).getLoop().getLoopNodes()) {
                    for (CFAEdge edge : node.getLeavingEdges()) {
                        Instruction written = edge instanceof InstructionEdge ? ((InstructionEdge) edge).getInstruction()
                                : edge instanceof PhiEdge ? ((PhiEdge) edge).getPhiNode() : null;
                        AccessPath target = written instanceof StoreInst
                                ? ApRangeInstEvaluator.pointerPath(written.getOperand(1)) : null;
                        // A store through an unknown pointer forgets all memory cells.
                        if (written instanceof StoreInst && target == null) {
                            state = ApRangeInstEvaluator.forgetMemory(state);
                        } else if (written != null) {
                            // A store to a known slot forgets the cell of the stored value's type;
                            // any other instruction or phi forgets its own register.
                            AccessPath ap = target != null ? target.deref(written.getOperand(0).getType())
                                    : AccessPath.createRegisterPath(written);
                            state = state.forget(ap::equals);
                        }
                    }
                }
                return ImmutableList.of(state);
            // Other edge kinds leave the state as it is.
            default:
                return ImmutableList.of(state);
        }
    }

    /**
     * Gives the call's register its result range, or top when the result is null; a call with no
     * integer result is left as it is.
     */
    private static ApRangeState bindResult(ApRangeState state, CallInst call, IRange result) {
        if (!call.getType().isIntegerTy()) {
            return state;
        }
        return state.strongUpdate(AccessPath.createRegisterPath(call),
                result != null ? result : ApRangeInstEvaluator.top(call.getType()));
    }

    /**
     * Stack slots, registers and arguments of the function end with its frame.
     */
    private static boolean belongsTo(ApSource source, LlvmFunction function) {
        // A local or register belongs to the function holding its instruction, a parameter to its
        // parent function; heap, global and null sources never belong to a frame.
        if (source instanceof LocalSource) {
            return ((LocalSource) source).getSite().getFunction().equals(function);
        } else if (source instanceof RegisterSource) {
            return ((RegisterSource) source).getSite().getFunction().equals(function);
        } else if (source instanceof ParameterSource) {
            return ((ParameterSource) source).getSite().getParent().equals(function);
        }
        return false;
    }

    /**
     * The join of the ranges the callee's return instructions gave, or null when none is known.
     */
    private static IRange returned(ApRangeState state, LlvmFunction callee) {
        // Scans every instruction of the callee and joins the ranges stored under return
        // instructions' register paths, e.g. returns known as [0, 0] and [5, 5] give their join.
        IRange result = null;
        for (BasicBlock block : callee.getBasicBlocks()) {
            for (Instruction inst : block.getInstructions()) {
                IRange r = inst instanceof ReturnInst ? state.getRange(AccessPath.createRegisterPath(inst)) : null;
                if (r != null) {
                    result = result == null ? r : result.join(r);
                }
            }
        }
        return result;
    }

    private static List<ApRangeState> handleAssume(ApRangeState state, AssumeCondition condition) {
        // A switch case is an equality between the decision value and the case constant; with
        // false truth it becomes a not-equal test.
        if (condition instanceof AssumeCondition.SwitchAssumeCondition) {
            AssumeCondition.SwitchAssumeCondition sw = (AssumeCondition.SwitchAssumeCondition) condition;
            return ApRangeInstEvaluator.assume(state, Predicate.ICMP_EQ,
                    sw.getDecisionValue(), sw.getTarget(), sw.getTruthAssumption());
        }
        AssumeCondition.BranchAssumeCondition branch = (AssumeCondition.BranchAssumeCondition) condition;
        Value expr = branch.getExpression();
        boolean truth = branch.getTruthAssumption();
        // A constant condition decides the branch: e.g. constant 1 with truth true keeps the
        // state, constant 0 with truth true gives none.
        if (expr instanceof ConstantInt) {
            return ((ConstantInt) expr).isZero() != truth ? ImmutableList.of(state) : Collections.emptyList();
        }
        MultiRange known = ApRangeInstEvaluator.known(state, expr);
        // A condition known to be non-zero, or known to be zero, opposite to the assumed truth
        // cuts the branch even when it is not a comparison.
        if (ApRangeInstEvaluator.compare(Predicate.ICMP_NE,
                known, MultiRange.of(expr.getType(), 0)) == Ternary.fromBoolean(!truth)) {
            return Collections.emptyList();
        }
        // A comparison is narrowed further through assume on its two operands.
        if (expr instanceof CmpInst) {
            return ApRangeInstEvaluator.assume(state, ((CmpInst) expr).getPredicate(),
                    expr.getOperand(0), expr.getOperand(1), truth);
        }
        // Any other condition keeps the state unchanged.
        return ImmutableList.of(state);
    }
}
