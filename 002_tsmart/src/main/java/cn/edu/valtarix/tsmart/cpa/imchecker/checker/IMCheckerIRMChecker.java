/*
 * Checks IRM specs. For each path state, and each position on it where the target is called, the
 * call is good when some later comparison on the path has its return value as an operand.
 * Otherwise it is a bug unless IMCheckerUtil.filter drops it. isChecked is package-visible because
 * IMCheckerIRCChecker uses it to leave unchecked calls to this checker.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.checker;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIRM;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecAssumePathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecValue;

import java.util.List;

public class IMCheckerIRMChecker {
    public static void checkPaths(String caller, String target, ISpecInstanceIRM spec, List<IMCheckerState> pathLists) {
        for (IMCheckerState state : pathLists) {
            // Every call to the target on every path is judged separately. A caller with one
            // checked and one unchecked call gets one good and one bug instance.
            for (Integer index : IMCheckerFactory.labelPathIndex(target, state.getPath())) {
                checkIRMPath(spec, state, index);
            }
        }
    }

    /**
     * The call is good when a comparison after it uses its return value, and a bug otherwise.
     */
    private static void checkIRMPath(ISpecInstanceIRM spec, IMCheckerState state, int fIndex) {
        ISpecCallPathAction fPathAction = (ISpecCallPathAction) state.getPath().get(fIndex);
        // A call whose result is not captured gives neither a good nor a bad finding.
        if (fPathAction.getRet() == null) {
            return;
        }
        Instruction inst = (Instruction) fPathAction.getInst();
        if (isChecked(fPathAction.getRet(), state, fIndex)) {
            IMCheckerFactory.addInstance(inst, null, ISpecInstanceType.IRM, spec.getRaw(), false);
            return;
        }
        // For IRM, filter drops the report when a later return in the caller hands the same value
        // back, or when the callee's summary says it returns one value.
        if (IMCheckerUtil.filter(ISpecInstanceType.IRM, fPathAction, state, fIndex, spec)) {
            return;
        }
        IMCheckerFactory.addInstance(inst, "Missing return value checking", ISpecInstanceType.IRM, spec.getRaw(), true);
    }

    /**
     * Whether a comparison after fIndex has the value as an operand.
     */
    static boolean isChecked(ISpecValue value, IMCheckerState state, int fIndex) {
        // Only actions after fIndex count, so a comparison of an equal value before the call is
        // ignored. Any comparison operator matches, and only operand equality is tested.
        List<ISpecPathAction> path = state.getPath();
        for (int index = fIndex + 1; index < path.size(); index++) {
            ISpecPathAction action = path.get(index);
            if (action instanceof ISpecAssumePathAction) {
                ISpecAssumePathAction assume = (ISpecAssumePathAction) action;
                // The value may sit on either side, so both "ret == 0" and "0 == ret" count.
                if (value.equals(assume.getOp1()) || value.equals(assume.getOp2())) {
                    return true;
                }
            }
        }
        return false;
    }
}
