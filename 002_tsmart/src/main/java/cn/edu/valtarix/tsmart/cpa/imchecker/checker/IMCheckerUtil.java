package cn.edu.valtarix.tsmart.cpa.imchecker.checker;

import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ISpecGlobalInfo;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecComOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICC;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecAssumePathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathActionType;
import cn.edu.valtarix.tsmart.cpa.imchecker.report.IMCheckerBugInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.summary.ISpecSummaryProvider;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecAPValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecConsIntValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecValue;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Filters for reports that are likely false: the caller hands the value on, the API failed on
 * the path, or the API always returns one value. And the statistical pruning of specs that most
 * call sites break.
 */
public class IMCheckerUtil {
    /**
     * A spec is pruned only when it has at least this many checked call sites.
     */
    static final int MIN_SITES_FOR_PRUNING = 10;

    /**
     * True if the report at the call at index should be dropped. ICS: the caller returns the
     * result, or the path is the one where the API returned null. IRM: the caller returns the
     * result, or the API always returns one value. IRC: the API always returns one value.
     */
    public static boolean filter(ISpecInstanceType type, ISpecCallPathAction fPathAction, IMCheckerState state,
                                 int index, ISpecInstance spec) {
        switch (type) {
            case ICS:
                return returnsResult(fPathAction, state, index) || failedOnPath(fPathAction, state, index);
            case IRM:
                return returnsResult(fPathAction, state, index) || hasSingleRetValue(fPathAction);
            case IRC:
                return hasSingleRetValue(fPathAction);
            default:
                return false;
        }
    }

    /**
     * ICC: kind 1 (checked, second call missing) is dropped when the caller returns the result;
     * kind 2 (second call without the check) when the API always returns one value.
     */
    public static boolean filterICC(ISpecInstanceType type, ISpecCallPathAction fPathAction, IMCheckerState state,
                                    int index, ISpecInstanceICC spec, int kind) {
        if (kind == 1) {
            return returnsResult(fPathAction, state, index);
        }
        return hasSingleRetValue(fPathAction);
    }

    private static boolean hasSingleRetValue(ISpecCallPathAction fPathAction) {
        return ISpecSummaryProvider.getInstance().hasSingleRetValue(fPathAction.getCalleeName());
    }

    /**
     * Whether a return after the call gives back the call's result.
     */
    static boolean returnsResult(ISpecCallPathAction fPathAction, IMCheckerState state, int index) {
        ISpecValue ret = fPathAction.getRet();
        if (ret == null) {
            return false;
        }
        List<ISpecPathAction> path = state.getPath();
        for (int i = index + 1; i < path.size(); i++) {
            ISpecPathAction action = path.get(i);
            if (action.getPathActionType() == ISpecPathActionType.RETURN
                    && ret.equals(((ISpecCallPathAction) action).getRet())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the path goes on where the call's pointer result was found to be null.
     */
    private static boolean failedOnPath(ISpecCallPathAction fPathAction, IMCheckerState state, int index) {
        if (!(fPathAction.getRet() instanceof ISpecAPValue)
                || !((ISpecAPValue) fPathAction.getRet()).getAccessPath().getType().isPointerTy()) {
            return false;
        }
        ISpecAssumePathAction isNull = new ISpecAssumePathAction(fPathAction.getInst(), index, fPathAction.getRet(),
                ISpecComOp.EQ, new ISpecConsIntValue(new Range(0L)));
        List<ISpecPathAction> path = state.getPath();
        for (int i = index + 1; i < path.size(); i++) {
            if (path.get(i).infer(isNull)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the findings of a spec when most of its checked call sites break it and it has at
     * least MIN_SITES_FOR_PRUNING sites: the spec then most likely does not hold for this program.
     */
    public static void filterByStatistics() {
        ISpecGlobalInfo info = ISpecGlobalInfo.getInstance();
        Multimap<String, String> bugSites = HashMultimap.create();
        Multimap<String, String> goodSites = HashMultimap.create();
        for (IMCheckerBugInstance bug : info.getBugs()) {
            bugSites.put(bug.spec, bug.getLocation());
        }
        for (IMCheckerBugInstance good : info.getGood()) {
            goodSites.put(good.spec, good.getLocation());
        }
        Set<String> pruned = Sets.newHashSet();
        for (String spec : bugSites.keySet()) {
            Set<String> goods = Sets.newHashSet(goodSites.get(spec));
            goods.removeAll(bugSites.get(spec));
            int bad = bugSites.get(spec).size();
            if (bad + goods.size() >= MIN_SITES_FOR_PRUNING && bad > goods.size()) {
                pruned.add(spec);
                System.out.println("Pruned spec broken at most of its call sites: " + spec);
            }
        }
        for (Iterator<IMCheckerBugInstance> it = info.getBugs().iterator(); it.hasNext(); ) {
            if (pruned.contains(it.next().spec)) {
                it.remove();
            }
        }
    }
}
