/*
 * Checks that after each call to the target, the path both tests the call's return value against
 * the spec's return condition and makes the spec's paired call. If both are seen, a good instance
 * is recorded. If only one is seen, a bug is recorded unless IMCheckerUtil.filterICC suppresses
 * it. If neither is seen, nothing is recorded.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.checker;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICC;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecAssumePathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.util.ISpecPathUtil;

import java.util.List;

public class IMCheckerICCChecker {
    /**
     * Each occurrence of the target in each path is checked separately, so one path can produce
     * several records.
     */
    public static void checkPaths(String caller, String target, ISpecInstanceICC spec, List<IMCheckerState> pathLists) {
        for (int stateIndex = 0; stateIndex < pathLists.size(); stateIndex++) {
            IMCheckerState state = pathLists.get(stateIndex);
            List<Integer> targetPathIndex = IMCheckerFactory.labelPathIndex(target, state.getPath());
            for (int labelIndex = 0; labelIndex < targetPathIndex.size(); labelIndex++) {
                checkICCPath(spec, state, targetPathIndex.get(labelIndex));
            }
        }
    }

    private static void checkICCPath(ISpecInstanceICC spec, IMCheckerState state, Integer fIndex) {
        ISpecPathAction action = state.getPath().get(fIndex);
        // 动作必须是call
        if (!(action instanceof ISpecCallPathAction)) return;
        ISpecCallPathAction fPathAction = (ISpecCallPathAction) action;
        // Turns the spec's return condition into an assume action tied to this particular call.
        // The cast assumes that buildActionFromSpec yields an assume action for a return spec.
        ISpecAssumePathAction retAssumeAction = (ISpecAssumePathAction)
                ISpecPathUtil.buildActionFromSpec(fPathAction, spec.getRet(), state);
        // retFlag: 返回值检查出现过; callFlag: 匹配的调用出现过
        boolean retFlag = false;
        boolean callFlag = false;
        // Only actions after the target call count. The scan stops early once both flags are set.
        for (int index = fIndex + 1; index < state.getPath().size(); index++) {
            ISpecPathAction pathAction = state.getPath().get(index);
            // Because of the else, an action that satisfies the assume test is never also examined
            // as a call.
            if (pathAction instanceof ISpecAssumePathAction
                    && ((ISpecAssumePathAction) pathAction).infer(retAssumeAction)) {
                retFlag = true;
            } else {
                if (pathAction instanceof ISpecCallPathAction) {
                    ISpecCallPathAction callPathAction = (ISpecCallPathAction) pathAction;
                    // The callee name is compared first. match then checks the call's arguments
                    // against the spec's call pattern, relative to the target call.
                    if (callPathAction.getCalleeName().equals(spec.getCall().getCallName()) &&
                            ISpecCallPathAction.match(fPathAction, callPathAction, spec.getCall())) {
                        callFlag = true;
                    }
                }
            }
            // Example: target at index 2, matching assume at 4, matching call at 7. At index 7
            // both flags are true, so a good instance is recorded and the method returns.
            if (retFlag && callFlag) {
                Instruction inst = (Instruction) fPathAction.getInst();
                String bugInfo = null;
                IMCheckerFactory.addInstance(
                        inst, bugInfo, ISpecInstanceType.ICC, spec.getRaw(), false
                );
                return;
            }
        }
        // Reached only when the scan ended without both flags set. A true result from the filter
        // suppresses the report.
        if (retFlag && (!callFlag)) {
            if (IMCheckerUtil.filterICC(ISpecInstanceType.ICC, fPathAction, state, fIndex,
                    spec, 1)) return;
            Instruction inst = (Instruction) fPathAction.getInst();
            String bugInfo = "Missing " + spec.getCall().getRaw();
            IMCheckerFactory.addInstance(
                    inst, bugInfo, ISpecInstanceType.ICC, spec.getRaw(), true
            );
        } else if ((!retFlag) && callFlag) {
            if (IMCheckerUtil.filterICC(ISpecInstanceType.ICC, fPathAction, state, fIndex,
                    spec, 2)) return;
            Instruction inst = (Instruction) fPathAction.getInst();
            String bugInfo = "Missing error code status checking";
            IMCheckerFactory.addInstance(
                    inst, bugInfo, ISpecInstanceType.ICC, spec.getRaw(), true
            );
        }
    }
}
