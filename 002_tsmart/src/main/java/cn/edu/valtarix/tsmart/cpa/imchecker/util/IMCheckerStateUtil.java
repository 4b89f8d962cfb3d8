/*
 * Helpers that refine an IMCheckerState at a conditional branch. secondCmpReachHere reads the
 * per-node step counter of the branch's source node. updateByCmp picks a comparison operator from
 * the predicate and the branch taken. It then builds a new integer value for the compared target
 * from the decision operand's bounds and stores it at the target's access path, which ISpecAPUtil
 * resolves.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.util;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Constant;
import cn.edu.valtarix.tsmart.core.cfa.llvm.InstructionProperties;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeEdge;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecComOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecConsIntValue;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;

public class IMCheckerStateUtil {
	

	/**
	 * True only when the state records a step of exactly 2 for the edge's predecessor node.
	 */
	public static boolean secondCmpReachHere(IMCheckerState state, AssumeEdge pCfaEdge) {
		int sNodeID = pCfaEdge.getSuccessor().getNodeNumber();
		state.getNodeStep(sNodeID);
		int pNodeID = pCfaEdge.getPredecessor().getNodeNumber();
		int pStep = state.getNodeStep(pNodeID);
		if(pStep == 2) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * Returns the state unchanged for a non-integer target, when both operands are constants, and
	 * for any operator other than LT, GT, LE, GE and NE. For NE the target's own value, built from
	 * the state, is written back. The other four replace it with a single-point range taken from a
	 * bound of the decision.
	 */
	public static IMCheckerState updateByCmp(IMCheckerState state, Value target, Value decision, InstructionProperties.Predicate predicate, boolean truthAssumption) {
		if(!target.getType().isIntegerTy())
			return state;
		ISpecComOp op = ISpecUtil.getISpecCmpOp(predicate);
		// On the false branch the operator comes from ISpecUtil.getOpposite instead.
		if(!truthAssumption)
			op = ISpecUtil.getOpposite(predicate);
		if(decision instanceof Constant && target instanceof Constant)
			return state;
		ISpecConsIntValue tConsIntValue = ISpecValueUtil.buildIntSpecValue(target, state);
		ISpecConsIntValue dConsIntValue = ISpecValueUtil.buildIntSpecValue(decision, state);
		switch(op) {
		case LT:{
			Range r = new Range(dConsIntValue.getRange().getLow());
			r = r.min(new Range(1L));
			tConsIntValue = new ISpecConsIntValue(r);
		}
		break;
		case GT:{
			// The target becomes the decision's upper bound shifted by one through Range.plus.
			Range r = new Range(dConsIntValue.getRange().getHigh());
			r = r.plus(new Range(1L));
			tConsIntValue = new ISpecConsIntValue(r);
		}
		break;
		case LE:{
			Range r = new Range(dConsIntValue.getRange().getHigh());
			tConsIntValue = new ISpecConsIntValue(r);
		}
		break;
		case GE:{
			Range r = new Range(dConsIntValue.getRange().getHigh());
			tConsIntValue = new ISpecConsIntValue(r);
		}
		break;
		case NE:
		{
		}
		break;
		default: return state;
		}
		// Definitions and accurate shifts are enabled, so a named register already defined in the
		// state maps to its recorded path.
		AccessPath ap = ISpecAPUtil.evaluateAp(state, target, true, true);
		return state.updateApValue(ap, tConsIntValue);
	}

}
