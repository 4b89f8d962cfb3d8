/*
 * Computes integer ranges for single LLVM instructions over an ApRangeState keyed by access paths:
 * values by register or argument paths, memory by a local or global path followed by a
 * dereference. handleInstruction is the step for one instruction: it updates cells for allocas and
 * stores, forgets memory for unknown stores and pointer-taking calls, then stores the range of any
 * integer result. compare decides a predicate between two ranges as a Ternary, and assume uses it
 * to drop impossible branches and narrow the tested value and the cell it was loaded from.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.aprange;

import static org.bytedeco.llvm.global.LLVM.LLVMAdd;
import static org.bytedeco.llvm.global.LLVM.LLVMMul;
import static org.bytedeco.llvm.global.LLVM.LLVMSExt;
import static org.bytedeco.llvm.global.LLVM.LLVMSub;
import static org.bytedeco.llvm.global.LLVM.LLVMTrunc;
import static org.bytedeco.llvm.global.LLVM.LLVMZExt;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CmpInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Constant;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalVariable;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.InstructionProperties.Predicate;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LoadInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.IRange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.RangeInteger;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.UnknownRange;
import cn.edu.valtarix.tsmart.util.data.Ternary;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Ranges of single instructions. Memory is reached only through paths known without points-to
 * facts: a stack slot (alloca), a global or an argument; a store through any other pointer, or a
 * call that gets a pointer, forgets every memory cell.
 */
public class ApRangeInstEvaluator {

    /**
     * A global with an integer initializer holds that value.
     */
    public static ApRangeState handleGlobalDecl(ApRangeState state, MemoryModel memory, MemoryChange change,
                                                GlobalVariable gv) {
        // Only an integer constant initializer gives a known value; any other global keeps no
        // entry for its cell, so it may hold any value of its type.
        Constant init = gv.getInitializer();
        if (init instanceof ConstantInt) {
            // The global's own type is a pointer, so the cell's type is its element type; the cell
            // gets the sign-extended constant as its single value, e.g. an initializer of -1 gives
            // [-1, -1].
            Type type = gv.getType().getPointerElementType();
            return state.strongUpdate(AccessPath.createGlobalPath(gv).deref(type),
                    MultiRange.of(type, ((ConstantInt) init).getSExtValue()));
        }
        return state;
    }

    /**
     * The path of the memory a pointer value points to, or null when it is not known.
     */
    public static AccessPath pointerPath(Value pointer) {
        // Only an alloca or a global variable gives a path here; any other pointer, such as an
        // argument, a loaded pointer or a computed address, gives null, and callers treat it as
        // unknown memory.
        if (pointer instanceof AllocaInst) {
            return AccessPath.createLocalPath((AllocaInst) pointer);
        } else if (pointer instanceof GlobalVariable) {
            return AccessPath.createGlobalPath((GlobalVariable) pointer);
        }
        return null;
    }

    /**
     * The path naming a register or argument value.
     */
    public static AccessPath valuePath(Value value) {
        // Arguments and instruction results each have a path naming the value itself; constants
        // and other values give null.
        if (value instanceof Argument) {
            return AccessPath.createArgPath((Argument) value);
        } else if (value instanceof Instruction) {
            return AccessPath.createRegisterPath((Instruction) value);
        }
        return null;
    }

    /**
     * The range of an integer value: a constant, or what is known of its register or argument.
     */
    public static IRange eval(ApRangeState state, Value value) {
        // An integer constant is read by its sign-extended value as a single-value range in its
        // own type.
        if (value instanceof ConstantInt) {
            return MultiRange.of(value.getType(), ((ConstantInt) value).getSExtValue());
        }
        AccessPath ap = valuePath(value);
        // A value with no path, or with no stored entry, is unknown and gets the full range of its
        // type.
        IRange known = ap == null ? null : state.getRange(ap);
        return known != null ? known : top(value.getType());
    }

    /**
     * The full range of a type, with an unknown truth value and marked as computed; used wherever
     * nothing better is known.
     */
    static MultiRange top(Type type) {
        return MultiRange.top(type, Ternary.UNKNOWN, MultiRange.MulRangeSource.COMPUTED);
    }

    /**
     * Like eval, but always a MultiRange: any other stored kind of range, such as the
     * uninitialised range an alloca stores, is read as top so arithmetic and comparisons can use
     * it.
     */
    static MultiRange known(ApRangeState state, Value value) {
        IRange r = eval(state, value);
        return r instanceof MultiRange ? (MultiRange) r : top(value.getType());
    }

    static ApRangeState forgetMemory(ApRangeState state) {
        // Memory cells are the paths with steps; registers and arguments have none and survive, so
        // values already computed stay known after memory is lost.
        return state.forget(ap -> !ap.getSteps().isEmpty());
    }

    public static ApRangeState handleInstruction(ApRangeState state, Instruction inst) {
        Type type = inst.getType();
        // A new integer stack slot starts as uninitialised rather than absent, replacing any range
        // already at its path; slots of other types are not tracked.
        if (inst instanceof AllocaInst) {
            Type allocated = ((AllocaInst) inst).getAllocatedType();
            if (allocated.isIntegerTy()) {
                state = state.strongUpdate(AccessPath.createLocalPath((AllocaInst) inst).deref(allocated),
                        UnknownRange.uninit(allocated, Ternary.UNKNOWN));
            }
            return state;
        } else if (inst instanceof StoreInst) {
            // A store has the value as operand 0 and the pointer as operand 1.
            Value value = inst.getOperand(0);
            AccessPath target = pointerPath(inst.getOperand(1));
            // A store through a pointer whose target is not known could write any cell, so every
            // memory cell is forgotten.
            if (target == null) {
                return forgetMemory(state);
            }
            // Storing an integer to a known slot replaces its range outright; a store of any other
            // type leaves the state as it is. The branch returns in both cases because a store has
            // no integer result.
            return value.getType().isIntegerTy()
                    ? state.strongUpdate(target.deref(value.getType()), eval(state, value)) : state;
        } else if (inst instanceof ReturnInst) {
            // The returned integer range is kept under the return instruction's own register path,
            // where a return edge can collect it; a void or non-integer return changes nothing.
            return inst.getNumOperands() > 0 && inst.getOperand(0).getType().isIntegerTy()
                    ? state.strongUpdate(valuePath(inst), eval(state, inst.getOperand(0))) : state;
        } else if (inst instanceof CallInst) {
            // A pointer passed to a call may let the callee write memory, so one such operand is
            // enough to forget all cells; operands that are functions are not counted. The integer
            // result is still computed below.
            for (Value arg : inst.getOperands()) {
                if (arg.getType().isPointerTy() && !(arg instanceof LlvmFunction)) {
                    state = forgetMemory(state);
                    break;
                }
            }
        }
        // Only instructions with an integer result get a register entry; pointer and void results
        // leave the state as it is now.
        if (!type.isIntegerTy()) {
            return state;
        }
        // The computed range always replaces what the register held before.
        return state.strongUpdate(valuePath(inst), compute(state, inst));
    }

    private static IRange compute(ApRangeState state, Instruction inst) {
        Type type = inst.getType();
        if (inst instanceof LoadInst) {
            // A load reads the range stored for the cell of the loaded type at a known slot; an
            // unknown pointer or an untracked cell gives top.
            AccessPath source = pointerPath(inst.getOperand(0));
            IRange value = source == null ? null : state.getRange(source.deref(type));
            return value != null ? value : top(type);
        } else if (inst instanceof CmpInst) {
            // A comparison's range is built from its Ternary outcome, decided on the two operand
            // ranges.
            return MultiRange.ofTernary(type, compare(((CmpInst) inst).getPredicate(),
                    known(state, inst.getOperand(0)), known(state, inst.getOperand(1))));
        }
        int op = inst.getOpcode();
        // Add, subtract and multiply map to MultiRange operations on both operand ranges; the
        // arithmetic itself, overflow included, is left to MultiRange.compute.
        if (op == LLVMAdd || op == LLVMSub || op == LLVMMul) {
            MultiRange.Op rangeOp = op == LLVMAdd ? MultiRange.Op.ADD : op == LLVMSub ? MultiRange.Op.SUB : MultiRange.Op.MUL;
            return known(state, inst.getOperand(0)).compute(rangeOp, known(state, inst.getOperand(1)));
        } else if (op == LLVMSExt || op == LLVMTrunc || op == LLVMZExt) {
            MultiRange value = known(state, inst.getOperand(0));
            // Zero extension of a range that may be negative differs from its signed reading, e.g.
            // an i8 of -1 extends to 255, so the result is top; otherwise zero and sign extension
            // agree and both go through cast, as does truncation.
            if (op == LLVMZExt && value.min().signum() < 0) {
                return top(type);
            }
            return value.cast(type);
        }
        // Every other opcode, such as division, shifts or calls, gives top.
        return top(type);
    }

    /**
     * Whether the predicate holds between two values, read signed; an unsigned predicate is
     * decided only on values that are not negative.
     */
    public static Ternary compare(Predicate p, MultiRange x, MultiRange y) {
        // An empty range means the value has no possible value here, and the answer is left
        // unknown.
        if (x.isEmpty() || y.isEmpty()) {
            return Ternary.UNKNOWN;
        }
        boolean unsigned = p == Predicate.ICMP_ULT || p == Predicate.ICMP_ULE
                || p == Predicate.ICMP_UGT || p == Predicate.ICMP_UGE;
        // With both minima non-negative the signed and unsigned orders agree, so the signed
        // comparisons below answer unsigned predicates too; a possibly negative operand leaves an
        // unsigned test unknown.
        if (unsigned && (x.min().signum() < 0 || y.min().signum() < 0)) {
            return Ternary.UNKNOWN;
        }
        switch (p) {
            case ICMP_EQ:
            case ICMP_NE:
                // Disjoint ranges can never be equal; equality is certain only when x is a single
                // value and y is that same range, e.g. [4, 4] and [4, 4], while [1, 3] and [2, 5]
                // stay unknown.
                Ternary eq = !x.intersects(y) ? Ternary.FALSE
                        : x.min().equals(x.max()) && x.equals(y) ? Ternary.TRUE : Ternary.UNKNOWN;
                // NE is the negation of the EQ answer, and unknown stays unknown.
                return p == Predicate.ICMP_EQ || eq == Ternary.UNKNOWN ? eq
                        : Ternary.fromBoolean(eq == Ternary.FALSE);
            case ICMP_SLT:
            case ICMP_ULT:
                // x < y always holds when x's largest value is below y's smallest, and never when
                // x's smallest is at least y's largest; e.g. x = [1, 3], y = [5, 7] gives TRUE, x
                // = [5, 9], y = [1, 5] gives FALSE. The other orders follow the same pattern with
                // the bounds moved.
                return order(x.max().compareTo(y.min()) < 0, x.min().compareTo(y.max()) >= 0);
            case ICMP_SLE:
            case ICMP_ULE:
                return order(x.max().compareTo(y.min()) <= 0, x.min().compareTo(y.max()) > 0);
            case ICMP_SGT:
            case ICMP_UGT:
                return order(x.min().compareTo(y.max()) > 0, x.max().compareTo(y.min()) <= 0);
            case ICMP_SGE:
            case ICMP_UGE:
                return order(x.min().compareTo(y.max()) >= 0, x.max().compareTo(y.min()) < 0);
            default:
                return Ternary.UNKNOWN;
        }
    }

    /**
     * Maps the two proofs to a Ternary, checking always first.
     */
    private static Ternary order(boolean always, boolean never) {
        return always ? Ternary.TRUE : never ? Ternary.FALSE : Ternary.UNKNOWN;
    }

    /**
     * The states in which `value pred constant` is as assumed: none when it cannot be, else the
     * state with the value (and the memory cell it was loaded from) narrowed for a signed or
     * equality predicate.
     */
    public static List<ApRangeState> assume(ApRangeState state, Predicate p, Value x, Value y, boolean truth) {
        MultiRange xr = known(state, x);
        MultiRange yr = known(state, y);
        // A branch whose outcome is already known to be the opposite of the assumed truth is
        // unreachable and gives no state.
        Ternary holds = compare(p, xr, yr);
        if (holds == Ternary.fromBoolean(!truth)) {
            return Collections.emptyList();
        }
        // A constant on the left is moved to the right with the mirrored predicate, e.g. 5 < v
        // becomes v > 5, so narrowing only handles value against constant.
        if (x instanceof ConstantInt && !(y instanceof ConstantInt)) {
            return assume(state, swap(p), y, x, truth);
        }
        // Narrowing needs a constant bound and a value with a register or argument path; any other
        // pair keeps the state unchanged.
        if (!(y instanceof ConstantInt) || valuePath(x) == null) {
            return ImmutableList.of(state);
        }
        // On the false branch the predicate is negated, e.g. the false side of v < 10 narrows with
        // v >= 10; negate gives null for unsigned predicates, which then falls to the default case
        // and keeps the state.
        Predicate q = truth ? p : negate(p);
        RangeInteger c = new RangeInteger(((ConstantInt) y).getSExtValue());
        MultiRange narrowed;
        switch (q == null ? Predicate.FCMP_TRUE : q) {
            case ICMP_EQ:
                narrowed = xr.intersect(new Range(c));
                break;
            case ICMP_NE:
                // Not equal keeps the parts of x below and above the constant and joins them, e.g.
                // x in [0, 5] against 3 gives [0, 2] joined with [4, 5].
                narrowed = (MultiRange) xr.intersect(new Range(RangeInteger.NEGATIVE_INF, c.subtract(RangeInteger.ONE)))
                        .join(xr.intersect(new Range(c.add(RangeInteger.ONE), RangeInteger.POSITIVE_INF)));
                break;
            case ICMP_SLT:
                // Strict bounds move by one, e.g. v < 10 keeps values up to 9.
                narrowed = xr.intersect(new Range(RangeInteger.NEGATIVE_INF, c.subtract(RangeInteger.ONE)));
                break;
            case ICMP_SLE:
                narrowed = xr.intersect(new Range(RangeInteger.NEGATIVE_INF, c));
                break;
            case ICMP_SGT:
                narrowed = xr.intersect(new Range(c.add(RangeInteger.ONE), RangeInteger.POSITIVE_INF));
                break;
            case ICMP_SGE:
                narrowed = xr.intersect(new Range(c, RangeInteger.POSITIVE_INF));
                break;
            default:
                return ImmutableList.of(state);
        }
        // An empty narrowed range means no value of x meets the assumption, so the branch is cut.
        if (narrowed.isEmpty()) {
            return Collections.emptyList();
        }
        // The narrowed range replaces the value's own entry.
        state = state.strongUpdate(valuePath(x), narrowed);
        // When x was loaded from a known slot, that cell is narrowed too, so later loads from it
        // see the same bound.
        if (x instanceof LoadInst) {
            AccessPath source = pointerPath(((LoadInst) x).getOperand(0));
            if (source != null) {
                state = state.strongUpdate(source.deref(x.getType()), narrowed);
            }
        }
        return ImmutableList.of(state);
    }

    /**
     * Mirrors a predicate for swapped operands; equality and inequality are symmetric and come
     * back unchanged.
     */
    private static Predicate swap(Predicate p) {
        switch (p) {
            case ICMP_SLT: return Predicate.ICMP_SGT;
            case ICMP_SLE: return Predicate.ICMP_SGE;
            case ICMP_SGT: return Predicate.ICMP_SLT;
            case ICMP_SGE: return Predicate.ICMP_SLE;
            case ICMP_ULT: return Predicate.ICMP_UGT;
            case ICMP_ULE: return Predicate.ICMP_UGE;
            case ICMP_UGT: return Predicate.ICMP_ULT;
            case ICMP_UGE: return Predicate.ICMP_ULE;
            default: return p;
        }
    }

    /**
     * The complement of a signed or equality predicate; any other predicate gives null.
     */
    private static Predicate negate(Predicate p) {
        switch (p) {
            case ICMP_EQ: return Predicate.ICMP_NE;
            case ICMP_NE: return Predicate.ICMP_EQ;
            case ICMP_SLT: return Predicate.ICMP_SGE;
            case ICMP_SLE: return Predicate.ICMP_SGT;
            case ICMP_SGT: return Predicate.ICMP_SLE;
            case ICMP_SGE: return Predicate.ICMP_SLT;
            default: return null;
        }
    }
}
