/*
 * Checks that the arguments of each call to the target satisfy the spec's parameter expressions.
 * Expressions with an inner operator are evaluated directly against the call and the path state.
 * The others become constraint actions that some action on the path must infer. The first failure
 * records a bug and ends the check for that call; if nothing fails, a good instance is recorded.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.checker;

import cn.edu.valtarix.sse.common.collect.PersistentList;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ISpecGlobalInfo;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecExpr;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIPC;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.util.ISpecPathUtil;

import com.google.common.collect.Lists;

import java.util.List;

public class IMCheckerIPCChecker {
    /**
     * Each target occurrence in each path gets its own verdict.
     */
    public static void checkPaths(String caller, String target, ISpecInstanceIPC spec, List<IMCheckerState> pathLists) {
        ISpecGlobalInfo.getInstance();
        for (int stateIndex = 0; stateIndex < pathLists.size(); stateIndex++) {
            IMCheckerState state = pathLists.get(stateIndex);
            List<Integer> targetPathIndex = IMCheckerFactory.labelPathIndex(target, state.getPath());
            for (int labelIndex = 0; labelIndex < targetPathIndex.size(); labelIndex++) {
                checkPath(spec, state, targetPathIndex.get(labelIndex));
            }
        }
    }

    private static void checkPath(ISpecInstanceIPC spec, IMCheckerState state, Integer targetIndex) {
        // Holds constraints deferred to the path scan; only expressions without an inner operator
        // add to it.
        List<ISpecPathAction> specConsActionList = Lists.newArrayList();
        ISpecPathAction action = state.getPath().get(targetIndex);
        if (!(action instanceof ISpecCallPathAction)) return;
        ISpecCallPathAction callPathAction = (ISpecCallPathAction) action;
        for (int index = 0; index < spec.getExprs().size(); index++) {
            ISpecExpr expr = spec.getExprs().get(index);
            // Direct expressions are decided immediately, so a failure here returns before any
            // deferred constraint is scanned.
            if (expr.hasInnerOp()) {
                if (!ISpecPathUtil.satisfy(expr, callPathAction, state)) {
                    Instruction inst = (Instruction) callPathAction.getInst();
                    String bugInfo = "Missing or incorrect validation of parameter";
                    IMCheckerFactory.addInstance(
                            inst, bugInfo, ISpecInstanceType.IPC, spec.getRaw(), true
                    );
                    return;
                }
            } else {
                // 根据spec构建需要在路径上验证的约束动作
                ISpecPathAction toCheck = ISpecPathUtil.buildActionFromSpec(callPathAction, expr, state);
                // A null result from buildActionFromSpec is skipped, so that expression can never
                // cause a report.
                if (toCheck != null) {
                    specConsActionList.add(toCheck);
                }
            }
        }
        for (int consIndex = 0; consIndex < specConsActionList.size(); consIndex++) {
            ISpecPathAction consAction = specConsActionList.get(consIndex);
            PersistentList<ISpecPathAction> path = state.getPath();
            boolean matched = false;
            // Any position on the path counts, including actions before the target call. The first
            // action that infers the constraint satisfies it.
            for (int pathIndex = 0; pathIndex < path.size(); pathIndex++) {
                ISpecPathAction pathAction = path.get(pathIndex);
                if (pathAction.infer(consAction)) {
                    matched = true;
                    break;
                }
            }
            // Example: with constraints A and B, if some action infers A but none infers B, the
            // bug is recorded when B is checked.
            if (!matched) {
                Instruction inst = (Instruction) callPathAction.getInst();
                String bugInfo = "Missing or incorrect validation of parameter";
                IMCheckerFactory.addInstance(
                        inst, bugInfo, ISpecInstanceType.IPC, spec.getRaw(), true
                );
                return;
            }
        }
        // 所有约束都满足
        Instruction inst = (Instruction) callPathAction.getInst();
        String bugInfo = null;
        IMCheckerFactory.addInstance(
                inst, bugInfo, ISpecInstanceType.IPC, spec.getRaw(), false
        );
    }
}
