package cn.edu.valtarix.tsmart.cpa.checker.instance;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantPointerNull;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.checker.trace.CheckerSite;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPathUtil.ParameterBinding;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSourceType;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.HeapSource;
import cn.edu.valtarix.tsmart.report.ReportCollector;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

import java.util.List;
import java.util.Set;

/**
 * Checks on access paths, reported at the edge the analysis is taking ("cnr": check and report).
 */
public class ApBasedChecker {

    /**
     * The callee dereferences the pointer passed as actual (whose paths in the caller are
     * actualDerefs): reported when the actual is the null constant or one of its paths is null.
     */
    public static void cnrNullPointerDeref(Set<AccessPath> actualDerefs, Value actual, ValueBaseState vbs,
                                           List<AbstractState> pStates) {
        boolean isNull = actual instanceof ConstantPointerNull;
        for (AccessPath ap : actualDerefs) {
            isNull |= ap.getSource().getSourceType() == ApSourceType.NULL;
        }
        if (isNull) {
            String name = actual instanceof Instruction ? "%" + actual.getName() : actual.toString();
            report(Weakness.CWE_476, "Null pointer " + name + " is dereferenced by the called function");
        }
    }

    /**
     * The callee frees the memory at the paths aps: reported for heap memory already freed in the
     * caller (no heap object of its allocation site left), unless the callee allocates it itself.
     */
    public static void cnrDoubleFree(Set<AccessPath> aps, ValueBaseState vbs, ParameterBinding binding,
                                     Set<ApSource> created) {
        for (AccessPath ap : aps) {
            if (ap.getSource().getSourceType() != ApSourceType.HEAP || created.contains(ap.getSource())) {
                continue;
            }
            CallInst site = ((HeapSource) ap.getSource()).getSite();
            boolean alive = vbs.getMemory().getHeap().allHeapObjects().stream()
                    .anyMatch(heapObject -> site.equals(heapObject.getAllocationSite()));
            if (!alive) {
                report(Weakness.CWE_415, "The memory allocated by \"" + site + "\" is freed again");
            }
        }
    }

    private static void report(Weakness weakness, String message) {
        ReportCollector.getInstance().collect(new CheckerSite(weakness, message));
    }
}
