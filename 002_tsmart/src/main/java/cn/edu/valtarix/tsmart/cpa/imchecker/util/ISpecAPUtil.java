/*
 * Turns LLVM values into access paths within an IMCheckerState and estimates how many bytes can be
 * reached from a path. evaluateAp dispatches on the kind of value. For getelementptr values it
 * calls evaluateGetPtr, which calls evaluateAp again for the base pointer and then shifts the base
 * by a byte offset. createFuncRetAP uses the builtin function table to pick a heap path or a
 * register path for a call's result. len looks at a path's source, a malloc call or an alloca, to
 * bound the bytes left after at most one known shift, and shapes it does not support end in
 * Trouble.notImplemented.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.util;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ArrayType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Constant;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantPointerNull;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GetElementPtrConstantExpr;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GetElementPtrInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalVariable;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.PointerType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StructType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.core.cfa.llvm.UnaryConstantExpr;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecConsIntValue;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSourceType;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.HeapSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.LocalSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.NullSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.ApOffset;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.KnownOffset;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.Shift;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.UnknownOffset;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util.RangeUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;
import cn.edu.valtarix.tsmart.util.Trouble;
import cn.edu.valtarix.tsmart.util.helper.CPAUtil;
import cn.edu.valtarix.tsmart.util.lang.LlvmUtil;

import com.google.common.base.Optional;

public class ISpecAPUtil {
	
	/**
	 * Resolution order matters. When useDef is set, a name already defined in the state takes
	 * priority over structural evaluation. Arguments check the definitions again even when useDef
	 * is false, and only then fall back to a fresh argument path.
	 */
	public static AccessPath evaluateAp(IMCheckerState state, Value val, boolean useDef, boolean useAccurateShift) {
		// need var name
		if(useDef && val.hasName()) { // register, or arguments
			String name = CPAUtil.nameOf(val);
			if(state.hasDefined(name)) {
				return state.getDefinition(name);
			}
		}
		if(val instanceof Argument) {
			String name = CPAUtil.nameOf(val);
			if(state.hasDefined(name)) {
				return state.getDefinition(name);
			}
			return AccessPath.createArgPath((Argument) val);
		} else if (val instanceof Constant) {
			// Null pointers, globals and functions get fresh root paths. A constant getelementptr
			// expression is converted to an instruction so that it goes through the same offset
			// computation as a real getelementptr.
			if(val instanceof ConstantPointerNull) {
				return AccessPath.createNullPath(val.getType());
			} else if (val instanceof GlobalVariable) {
				return AccessPath.createGlobalPath((GlobalVariable) val);
			} else if (val instanceof GetElementPtrConstantExpr) {
				GetElementPtrConstantExpr gepce = (GetElementPtrConstantExpr) val;
				return evaluateGetPtr(state, (GetElementPtrInst) gepce.getAsInstruction(), useDef, useAccurateShift);
			} else if (val instanceof UnaryConstantExpr) {
				return Trouble.notImplemented();
			} else if (val instanceof LlvmFunction) {
				return AccessPath.createGlobalPath((LlvmFunction) val);
			}
			return Trouble.notImplemented();
		} else if (val instanceof Instruction) {
			Instruction inst = (Instruction) val;
			if (inst instanceof GetElementPtrInst) {
				return evaluateGetPtr(state, (GetElementPtrInst) inst, useDef, useAccurateShift);
			}
			return Trouble.notImplemented();
		}
		return Trouble.notImplemented();
	}
	
	/**
	 * Returns null when the base resolves to null or to a path whose source is the null pointer,
	 * so callers must check for null before using the result.
	 */
	public static AccessPath evaluateGetPtr(IMCheckerState state, GetElementPtrInst inst, boolean useDef, boolean useAccurateShift) {
		Value pointer = inst.getPointerOperand();
		AccessPath apBase = evaluateAp(state, pointer, useDef, useAccurateShift);
		if(apBase == null || apBase.getSource() instanceof NullSource) {
			return null;
		}
		PointerType pointerType = (PointerType) inst.getPointerOperandType();
		long offset = 0;
		Type deType = pointerType.getPointerElementType();
		// The first index counts whole elements of the pointee type, and each later index steps
		// into a struct field or array element. For example, a pointee of 4 bytes with constant
		// first index 3 gives offset 12 before any later index is added.
		Optional<Long> firstIndex = LlvmUtil.constToInt(inst.getOperand(1));
	    boolean exact = firstIndex.isPresent();
	    if (firstIndex.isPresent()) {
	      offset = firstIndex.get() * LlvmUtil.byteSize(deType);
	      for (int i = 1; i < inst.getNumIndices(); i++) {
	        Optional<Long> index = LlvmUtil.constToInt(inst.getOperand(i + 1));
	        // Any non-constant index makes the whole offset unknown, and the partial sum is
	        // dropped.
	        if (!index.isPresent()) {
	          exact = false;
	          break;
	        }
	        offset += LlvmUtil.calculateOffsetByTypeAndIndex(deType, index.get());
	        deType = LlvmUtil.extractInnerTypeByIndex(deType, index.get());
	      }
	    }
	    
	    ApOffset ao = exact ? new KnownOffset(offset) : UnknownOffset.getInstance();
	    // The shift also receives the result pointer type and the byte size of the element type
	    // the result points to.
	    return apBase.accurateShift(ao, inst.getType(), inst.getResultElementType().sizeInBytes());
	}
	
	/**
	 * Allocation builtins (malloc, calloc, realloc and their x-prefixed aliases) give a heap path
	 * rooted at this call site. Every other call gives a register path, including names that
	 * findFunction does not know and for which it returns null.
	 */
	public static AccessPath createFuncRetAP(CallInst inst) {
		String functionName = LlvmUtil.determineCalledFunctionName(inst);
		ISpecBuiltinFunctionUtil.ISpecBuiltinFunction builtin = ISpecBuiltinFunctionUtil.findFunction(functionName);
		if (builtin == ISpecBuiltinFunctionUtil.ISpecBuiltinFunction.MALLOC
				|| builtin == ISpecBuiltinFunctionUtil.ISpecBuiltinFunction.CALLOC
				|| builtin == ISpecBuiltinFunctionUtil.ISpecBuiltinFunction.REALLOC) {
			return AccessPath.createHeapPath(inst);
		}
		return AccessPath.createRegisterPath(inst);
	}
	
	/**
	 * Only pointer-typed paths with no steps or with a single Shift step are handled; any other
	 * path reaches notImplemented. A heap source gets a constant length only when its site calls a
	 * function named exactly malloc with a constant size argument.
	 */
	public static ISpecConsIntValue len(AccessPath ap) {
		Type sourceType = ap.getSource().getType(); 
		Type stepType = ap.getType();
		// Unconstrained 64-bit range, returned when the length cannot be bounded.
		Range top = RangeUtil.topFrom(64, false);
		if(stepType.isPointerTy()) {
			if(ap.getSteps().size() == 0) {
				// With no steps, a heap or local source whose type matches the path type is
				// measured from its allocation site.
				if(ap.getSource().getSourceType() == ApSourceType.HEAP
						&& sourceType.equals(stepType)
						&& ap.getSource() instanceof HeapSource) {
					CallInst callInst = ((HeapSource)ap.getSource()).getSite();
					if(callInst.getCalledFunction().getName().equals("malloc")) {
						Value v = callInst.getArgOperand(0);
						if(v instanceof ConstantInt) {
							long l = ((ConstantInt) v).getValue().getValue().longValue();
							Range r = new Range(l);
							return new ISpecConsIntValue(r);
						}
					}
				}
				if(ap.getSource().getSourceType() == ApSourceType.LOCAL
						&& sourceType.equals(stepType)
						&& ap.getSource() instanceof LocalSource) {
					LocalSource source = (LocalSource) ap.getSource();
					AllocaInst allocaInst = source.getSite();
					// For example, an alloca of i32 with a constant count of 10 gives 4 * 10 = 40
					// bytes. A non-constant count or a non-array alloca returns top instead.
					if(allocaInst.isArrayAllocation()) {
						long single = allocaInst.getAllocatedType().sizeInBytes();
						Value sizeValue = allocaInst.getArraySize();
						if(sizeValue instanceof ConstantInt) {
							long size = ((ConstantInt) sizeValue).getValue().getValue().longValue();
							long l = single*size;
							Range r = new Range(l);
							return new ISpecConsIntValue(r);
						}
					}
					
					return new ISpecConsIntValue(top);
				}
				return new ISpecConsIntValue(top);
			} else if(ap.getSteps().size() == 1) {
				if(ap.getSteps().peek() instanceof Shift) {
					Shift apStep = (Shift) ap.getSteps().peek();
					if(apStep.getOffset() instanceof KnownOffset) {
						long offset = ((KnownOffset) apStep.getOffset()).getOffset();
						// The remaining length subtracts the shift. For example, malloc(16)
						// shifted by 4 gives 12.
						if(ap.getSource().getSourceType() == ApSourceType.HEAP
								&& sourceType.equals(stepType)
								&& ap.getSource() instanceof HeapSource) {
							CallInst callInst = ((HeapSource)ap.getSource()).getSite();
							if(callInst.getCalledFunction().getName().equals("malloc")) {
								Value v = callInst.getArgOperand(0);
								if(v instanceof ConstantInt) {
									long l = ((ConstantInt) v).getValue().getValue().longValue();
									Range r = new Range(l-offset);
									return new ISpecConsIntValue(r);
								}
							}
						}
						// A heap source that is not matched above, or any source that is neither
						// heap nor local, falls through to notImplemented.
						if(ap.getSource().getSourceType() == ApSourceType.LOCAL) {
							if(sourceType.equals(stepType) && (ap.getSource() instanceof LocalSource)) {
								LocalSource source = (LocalSource) ap.getSource();
								AllocaInst allocaInst = source.getSite();
								// For a local whose type matches the path type, this uses the size
								// of the allocated type minus the offset, with no array count
								// applied.
								long l = allocaInst.getAllocatedType().sizeInBytes();
								Range r = new Range(l-offset);
								return new ISpecConsIntValue(r);
							} else if(sourceType.getPointerElementType().isStructTy()) {
								StructType structType = (StructType) sourceType.getPointerElementType();
								int cOffset = 0;
								for(int index = 0; index < structType.getNumElements(); index++) {
									Type elementType = structType.getElementType(index);
									if(offset >= cOffset && offset < cOffset + elementType.sizeInBytes()) {
										if(elementType instanceof ArrayType) {
											Range r = new Range(elementType.sizeInBytes());
											return new ISpecConsIntValue(r);
										}
									}
									cOffset += elementType.sizeInBytes();
								}
								return new ISpecConsIntValue(top);
							} else if(sourceType.getPointerElementType().isArrayTy()) {
								Type elementType = sourceType.getPointerElementType().getArrayElementType();
								Range r = new Range(elementType.sizeInBytes()*sourceType.getPointerElementType().getArrayNumElements());
								return new ISpecConsIntValue(r);
							}
						}
					}
					
				}
			}
		}
		return Trouble.notImplemented();
	}
	

}
