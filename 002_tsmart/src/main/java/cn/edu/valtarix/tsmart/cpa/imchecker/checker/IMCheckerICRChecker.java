/*
 * Detects redundant calls. After each call to the target, it counts later calls to the spec's
 * second function whose arguments match the target call under the spec's call pattern. A second
 * match records a bug at the target call; zero or one match records a good instance.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.checker;

import cn.edu.valtarix.sse.common.collect.PersistentList;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICR;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;

import java.util.List;

public class IMCheckerICRChecker {
    /**
     * Each target occurrence is checked on its own. Example: in f, g, f, g with both g calls
     * matching, the first f sees two matches and gets a bug, while the second f sees one match and
     * gets a good instance.
     */
    public static void checkPaths(String caller, String target, ISpecInstanceICR spec, List<IMCheckerState> pathLists) {
        for (int stateIndex = 0; stateIndex < pathLists.size(); stateIndex++) {
            IMCheckerState state = pathLists.get(stateIndex);
            List<Integer> targetPathIndex = IMCheckerFactory.labelPathIndex(target, state.getPath());
            for (int labelIndex = 0; labelIndex < targetPathIndex.size(); labelIndex++) {
                checkICRPath(spec, state, targetPathIndex.get(labelIndex));
            }
        }
    }

    private static void checkICRPath(ISpecInstanceICR spec, IMCheckerState state, Integer fIndex) {
        ISpecPathAction fCallAction = state.getPath().get(fIndex);
        if (!(fCallAction instanceof ISpecCallPathAction)) return;
        ISpecCallPathAction fPathAction = (ISpecCallPathAction) fCallAction;
        PersistentList<ISpecPathAction> path = state.getPath();
        // 统计f之后匹配的第二个函数调用次数
        int matchCount = 0;
        // Only actions after the target call are scanned.
        for (int pathIndex = fIndex + 1; pathIndex < path.size(); pathIndex++) {
            ISpecPathAction pathAction = path.get(pathIndex);
            if (!(pathAction instanceof ISpecCallPathAction)) continue;
            ISpecCallPathAction gPathAction = (ISpecCallPathAction) pathAction;
            if (!gPathAction.getCalleeName().equals(spec.getSecondFName())) continue;
            boolean matched = ISpecCallPathAction.match(fPathAction, gPathAction, spec.getCallSpec());
            if (!matched) continue;
            // ISpecICRChecker & Expr Matched
            matchCount++;
            // Returning at the second match keeps a single bug record per target call, even if
            // more matches follow.
            if (matchCount >= 2) {
                Instruction inst = (Instruction) fPathAction.getInst();
                String bugInfo = "Redundant misuse bug:" + spec.getRaw();
                IMCheckerFactory.addInstance(
                        inst, bugInfo, ISpecInstanceType.ICR, spec.getRaw(), true
                );
                return;
            }
        }
        // Reached with zero or one match. Example: a single matching call after the target gives a
        // good instance.
        Instruction inst = (Instruction) fPathAction.getInst();
        String bugInfo = null;
        IMCheckerFactory.addInstance(
                inst, bugInfo, ISpecInstanceType.ICR, spec.getRaw(), false
        );
    }
}
