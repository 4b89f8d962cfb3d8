/*
 * Tests spec-line parsing and the statistical pruning of reported bugs. One test parses a line of
 * each kind and checks the pieces the parser records. Another feeds malformed, commented and
 * uncalled-function lines and checks that nothing is stored. The last fills the shared
 * ISpecGlobalInfo with bad and good sites of two targets and checks which bug survives
 * filterByStatistics.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.sse.common.util.Pair;
import cn.edu.valtarix.tsmart.cpa.imchecker.checker.IMCheckerUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecComOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecInnerOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICC;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICS;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIPC;
import cn.edu.valtarix.tsmart.cpa.imchecker.report.IMCheckerBugInstance;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import org.junit.Test;

import java.util.Set;

public class ISpecUtilTest {
    /**
     * parseSpec adds parsed instances here. It keeps only specs whose target appears in called, as
     * the "IRM: unused" case below shows.
     */
    private final Multimap<String, ISpecInstance> specs = HashMultimap.create();
    private final Set<String> called = ImmutableSet.of("strncpy", "malloc", "fopen", "lock");

    /**
     * Clears the map first, asserts the line parsed and returns its instance. getOnlyElement
     * requires each line to produce exactly one instance.
     */
    private ISpecInstance parse(String line) {
        specs.clear();
        assertTrue(line, ISpecUtil.parseSpec(line, specs, called));
        return Iterables.getOnlyElement(specs.values());
    }

    @Test
    public void parsesOneLineOfEachKind() {
        ISpecInstanceIPC ipc = (ISpecInstanceIPC) parse("IPC: strncpy: LEN(arg1) >= arg3");
        assertEquals(ISpecComOp.GE, ipc.getExprs().get(0).getComop());
        // Argument names are stored with the function as prefix: arg1 of strncpy becomes
        // strncpy_arg1.
        assertEquals(ImmutableSet.of(ISpecInnerOp.LEN), ipc.getInnerOpSet().get("strncpy_arg1"));
        assertEquals("strncpy_arg3", ipc.getExprs().get(0).getOp2().getArgIndex());
        assertEquals(ISpecInstanceType.IRM, parse("IRM: malloc").getSpecType());
        assertEquals(ISpecInstanceType.IRC, parse("IRC: malloc: arg0 == 0").getSpecType());
        ISpecInstanceICS ics = (ISpecInstanceICS) parse("ICS: fopen: ENDWITH(fclose: fopen_arg0 == fclose_arg1)");
        assertEquals("fclose", ics.getSecondFName());
        // The pair holds (target argument index, callee argument index): fopen_arg0 == fclose_arg1
        // gives (0, 1).
        assertEquals(Pair.of(0, 1), ics.getCallSpec().getRelationShip().get(0));
        ISpecInstanceICC icc = (ISpecInstanceICC) parse("ICC: fopen: CALL(fclose: fopen_arg0 == fclose_arg1), arg0 != 0");
        assertEquals(ISpecComOp.NE, icc.getRet().getComop());
        assertEquals("fclose", icc.getCall().getCallName());
        assertEquals(ISpecInstanceType.ICR, parse("ICR: malloc: CALL(free: malloc_arg0 == free_arg1)").getSpecType());
        // a callee whose name holds the target's
        icc = (ISpecInstanceICC) parse("ICC: lock: arg0 == 0, CALL(unlock: lock_arg1 == unlock_arg1)");
        assertEquals(Pair.of(1, 1), icc.getCall().getRelationShip().get(0));
        // The operands are written callee first, yet the pair keeps the target's index first.
        ics = (ISpecInstanceICS) parse("ICS: lock: ENDWITH(unlock: unlock_arg1 == lock_arg1)");
        assertEquals(Pair.of(1, 1), ics.getCallSpec().getRelationShip().get(0));
    }

    @Test
    public void skipsMalformedCommentedAndUncalled() {
        // Rejected lines: ICC without a CALL part, an unknown kind, IPC without a condition, an
        // unclosed parenthesis, a line with no kind, a commented line, an empty line and a target
        // outside called.
        for (String line : new String[] {"ICC: fopen: arg0 != 0", "XYZ: malloc: arg0 == 0", "IPC: strncpy",
                "ICS: fopen: CALL(fclose: fopen_arg0 == fclose_arg1", "IRM: malloc: CALL(free)", "malloc",
                "# IRM: malloc", "", "IRM: unused"}) {
            assertFalse(line, ISpecUtil.parseSpec(line, specs, called));
        }
        assertTrue(specs.isEmpty());
    }

    @Test
    public void prunesOnlySpecsBrokenAtMostOfManySites() {
        // ISpecGlobalInfo is a shared singleton. It is reset before and after so other tests see
        // none of these sites.
        ISpecGlobalInfo info = ISpecGlobalInfo.getInstance();
        info.reset();
        for (int line = 1; line <= 10; line++) {
            IMCheckerBugInstance site = IMCheckerBugInstance.of("f", ISpecInstanceType.IRM, "IRM: f", "x", "a.c", "g", line);
            if (line <= 6) {
                info.addBugInstance(site);
            } else {
                info.addGoodInstance(site);
            }
        }
        info.addBugInstance(IMCheckerBugInstance.of("h", ISpecInstanceType.IRM, "IRM: h", "x", "a.c", "g", 20));
        IMCheckerUtil.filterByStatistics();
        // Only h survives: f, broken at most of many sites, is pruned.
        assertEquals("h", Iterables.getOnlyElement(info.getBugs()).target);
        info.reset();
    }
}
