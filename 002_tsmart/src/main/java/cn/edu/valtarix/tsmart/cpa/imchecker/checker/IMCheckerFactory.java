/*
 * Dispatches path checking by specification kind and holds the helpers that every checker shares.
 * checkPaths casts the spec to the class matching its type and hands it, with the explored paths,
 * to that kind's checker. The checkers use labelPathIndex to find each call of the target in a
 * path, and addInstance to record a verdict at that call's source location. Verdicts are stored in
 * the shared ISpecGlobalInfo singleton, which also supplies the current caller and target for each
 * report.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.checker;

import cn.edu.valtarix.sse.common.collect.PersistentList;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ISpecGlobalInfo;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICC;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICR;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICS;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIPC;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIRC;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIRM;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathActionType;
import cn.edu.valtarix.tsmart.cpa.imchecker.report.IMCheckerBugInstance;
import cn.edu.valtarix.tsmart.util.Trouble;

import com.google.common.collect.Lists;

import java.util.List;

public class IMCheckerFactory {
    /**
     * Each cast relies on getSpecType agreeing with the spec's runtime class; a mismatch throws
     * ClassCastException. Types without a case are passed to Trouble.notImplemented.
     */
    public static void checkPaths(String caller, String target, ISpecInstance spec, List<IMCheckerState> pathLists) {
        switch (spec.getSpecType()) {
            case IPC:
                IMCheckerIPCChecker.checkPaths(caller, target, (ISpecInstanceIPC) spec, pathLists);
                return;
            case IRM:
                IMCheckerIRMChecker.checkPaths(caller, target, (ISpecInstanceIRM) spec, pathLists);
                return;
            case IRC:
                IMCheckerIRCChecker.checkPaths(caller, target, (ISpecInstanceIRC) spec, pathLists);
                return;
            case ICS:
                IMCheckerICSChecker.checkPaths(caller, target, (ISpecInstanceICS) spec, pathLists);
                return;
            case ICC:
                IMCheckerICCChecker.checkPaths(caller, target, (ISpecInstanceICC) spec, pathLists);
                return;
            case ICR:
                IMCheckerICRChecker.checkPaths(caller, target, (ISpecInstanceICR) spec, pathLists);
                return;
            default:
                Trouble.notImplemented();
        }
    }

    /**
     * Returns, in ascending order, the positions of CALL actions whose callee name equals target.
     * Example: for a path CALL foo, ASSUME, CALL bar, CALL foo and target foo the result is [0,
     * 3]. An empty path or a path with no match gives an empty list.
     */
    public static List<Integer> labelPathIndex(String target, PersistentList<ISpecPathAction> path) {
        List<Integer> labels = Lists.newArrayList();
        for (int index = 0; index < path.size(); index++) {
            ISpecPathAction action = path.get(index);
            // The type check guards the cast on the next line.
            if (action.getPathActionType() != ISpecPathActionType.CALL) continue;
            ISpecCallPathAction callAction = (ISpecCallPathAction) action;
            if (callAction.getCalleeName().equals(target)) {
                labels.add(index);
            }
        }
        return labels;
    }

    public static void addInstance(Instruction inst, String bugInfo, ISpecInstanceType type, String spec,
                                   boolean isBug) {
        // 没有metadata的指令无法定位，直接跳过
        if (inst.getMetadata() == null) return;
        // File and line locate the report in the source. They come from the instruction's
        // metadata, which is why instructions without it are skipped.
        String fileName = inst.getMetadata().getFile();
        long line = inst.getMetadata().getLine();
        // Caller and callee come from the global state, not from the arguments. This call must
        // therefore run while that state names the pair being checked.
        String caller = ISpecGlobalInfo.getInstance().getCurrentCaller();
        String callee = ISpecGlobalInfo.getInstance().getCurrentTarget();
        IMCheckerBugInstance bugInstance = IMCheckerBugInstance.of(callee, type, spec, bugInfo, fileName, caller, line);
        // isBug chooses which of the two global collections receives the record. Both collections
        // use the same record shape, and bugInfo is null for the good instances the checkers
        // create.
        if (isBug) {
            ISpecGlobalInfo.getInstance().addBugInstance(bugInstance);
        } else {
            ISpecGlobalInfo.getInstance().addGoodInstance(bugInstance);
        }
    }
}
