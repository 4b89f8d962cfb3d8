/*
 * CWE-401 report site placed at the current global analysis location, traced with the shared
 * checker trace generator, and carrying the instruction the leak is attributed to.
 */
package cn.edu.valtarix.tsmart.cpa.checker.trace;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.report.trace.signature.Signature;
import cn.edu.valtarix.tsmart.report.trace.site.ValueCausedSite;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

public class MemoryLeakSite extends ValueCausedSite {
    private Instruction site;

    public MemoryLeakSite(String message, Instruction site) {
        super(Weakness.CWE_401,
                message, GlobalInfo.getInstance().getGlobalState().getArgState(),
                GlobalInfo.getInstance().getGlobalState().getNode(),
                GlobalInfo.getInstance().getGlobalState().getEdge(),
                CheckerTraceGenerator.getInstance());
        this.site = site;
    }

    /**
     * Overrides the inherited signature with one built only from the stored site instruction.
     */
    @Override
    public Signature createSignature() {
        return new MemoryLeakSignature(site);
    }
}
