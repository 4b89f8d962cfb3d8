/*
 * Checks IRC specs. For each explored path state, and for each place on that path where the target
 * is called, it asks whether the call's return value is later branched on as the spec states or in
 * the negated way. A match records a good instance. A path that compares the value, but where no
 * later action implies either form, records a bug unless IMCheckerUtil.filter drops it.
 * IMCheckerIRMChecker.isChecked decides whether the value is compared at all, and
 * ISpecPathUtil.buildActionFromSpec turns the spec expression into an assume action for this call.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.checker;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIRC;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecAssumePathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.util.ISpecPathUtil;

import java.util.List;

public class IMCheckerIRCChecker {
    public static void checkPaths(String caller, String target, ISpecInstanceIRC spec, List<IMCheckerState> pathLists) {
        for (IMCheckerState state : pathLists) {
            // labelPathIndex gives the path positions of calls to the target. Each call is checked
            // on its own, so one path can yield several findings.
            for (Integer index : IMCheckerFactory.labelPathIndex(target, state.getPath())) {
                checkIRCPath(spec, state, index);
            }
        }
    }

    /**
     * The return value must be compared as the spec says, or the opposite way (the other branch
     * of the same check). A path that never compares it is left to IRM.
     */
    private static void checkIRCPath(ISpecInstanceIRC spec, IMCheckerState state, int fIndex) {
        ISpecCallPathAction fPathAction = (ISpecCallPathAction) state.getPath().get(fIndex);
        ISpecAssumePathAction expected = (ISpecAssumePathAction)
                ISpecPathUtil.buildActionFromSpec(fPathAction, spec.getExpr(), state);
        // Returns early without any finding when the call has no result, when the spec cannot be
        // turned into an assume action, or when no later comparison uses the result. The last case
        // is the one IRM reports.
        if (fPathAction.getRet() == null || expected == null
                || !IMCheckerIRMChecker.isChecked(fPathAction.getRet(), state, fIndex)) {
            return;
        }
        // Same operands with the opposite operator. For example, an expected "ret == 0" gives "ret
        // != 0", so the branch where the check fails also counts as checking.
        ISpecAssumePathAction negated = new ISpecAssumePathAction(fPathAction.getInst(), fIndex, expected.getOp1(),
                ISpecUtil.opposite(expected.getOp()), expected.getOp2());
        Instruction inst = (Instruction) fPathAction.getInst();
        List<ISpecPathAction> path = state.getPath();
        for (int index = fIndex + 1; index < path.size(); index++) {
            ISpecPathAction action = path.get(index);
            // The first later action that implies either form makes the call good, and the scan
            // stops there.
            if (action.infer(expected) || action.infer(negated)) {
                IMCheckerFactory.addInstance(inst, null, ISpecInstanceType.IRC, spec.getRaw(), false);
                return;
            }
        }
        // Reached only when the value is compared, but never in the spec's way. The filter drops
        // the report when the API summary has one return value.
        if (IMCheckerUtil.filter(ISpecInstanceType.IRC, fPathAction, state, fIndex, spec)) {
            return;
        }
        IMCheckerFactory.addInstance(inst, "Incorrect return value checking", ISpecInstanceType.IRC, spec.getRaw(),
                true);
    }
}
