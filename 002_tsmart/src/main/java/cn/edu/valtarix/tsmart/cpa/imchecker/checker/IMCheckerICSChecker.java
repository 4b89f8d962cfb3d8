/*
 * Checks that each call to the target is accompanied, somewhere on the same path, by a call to the
 * spec's second function whose arguments match under the spec's call pattern. A match records a
 * good instance. No match records a missing-call bug, unless IMCheckerUtil.filter suppresses it.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.checker;

import cn.edu.valtarix.sse.common.collect.PersistentList;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICS;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;

import java.util.List;

public class IMCheckerICSChecker {
    public static void checkPaths(String caller, String target, ISpecInstanceICS spec, List<IMCheckerState> pathLists) {
        for (int stateIndex = 0; stateIndex < pathLists.size(); stateIndex++) {
            IMCheckerState state = pathLists.get(stateIndex);
            List<Integer> targetPathIndex = IMCheckerFactory.labelPathIndex(target, state.getPath());
            for (int labelIndex = 0; labelIndex < targetPathIndex.size(); labelIndex++) {
                checkICSPath(spec, state, targetPathIndex.get(labelIndex));
            }
        }
    }

    private static void checkICSPath(ISpecInstanceICS spec, IMCheckerState state, Integer targetIndex) {
        ISpecPathAction action = state.getPath().get(targetIndex);
        if (!(action instanceof ISpecCallPathAction)) return;
        ISpecCallPathAction fPathAction = (ISpecCallPathAction) action;
        PersistentList<ISpecPathAction> path = state.getPath();
        // The scan covers the whole path, so a matching call before the target call counts as well
        // as one after it.
        for (int pathIndex = 0; pathIndex < path.size(); pathIndex++) {
            ISpecPathAction pathAction = path.get(pathIndex);
            if (!(pathAction instanceof ISpecCallPathAction)) continue;
            ISpecCallPathAction gPathAction = (ISpecCallPathAction) pathAction;
            // The callee name is compared before the more detailed argument match.
            if (!gPathAction.getCalleeName().equals(spec.getSecondFName())) continue;
            boolean matched = ISpecCallPathAction.match(fPathAction, gPathAction, spec.getCallSpec());
            if (!matched) continue;
            // 路径上存在匹配的调用，ICS不是bug
            Instruction inst = (Instruction) fPathAction.getInst();
            String bugInfo = null;
            IMCheckerFactory.addInstance(
                    inst, bugInfo, ISpecInstanceType.ICS, spec.getRaw(), false
            );
            return;
        }
        // Reached only when no matching call exists on the path. A true filter result suppresses
        // the bug report.
        if (IMCheckerUtil.filter(ISpecInstanceType.ICS, fPathAction, state, targetIndex, spec)) return;
        Instruction inst = (Instruction) fPathAction.getInst();
        String bugInfo = "Missing calling ==> " + spec.getSecondFName();
        IMCheckerFactory.addInstance(
                inst, bugInfo, ISpecInstanceType.ICS, spec.getRaw(), true
        );
    }
}
