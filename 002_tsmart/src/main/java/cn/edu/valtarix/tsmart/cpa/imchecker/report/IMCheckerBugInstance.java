package cn.edu.valtarix.tsmart.cpa.imchecker.report;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;

import java.util.Objects;

/**
 * One checked call site of a target API: a misuse when it is in the bug list, a correct use in
 * the good list. Equal records (same site, spec and reason) collapse in the sets.
 */
public class IMCheckerBugInstance {
    public final String target;
    public final ISpecInstanceType type;
    public final String spec;
    public final String bugInfo;
    public final String fileName;
    public final String caller;
    public final long line;

    private IMCheckerBugInstance(String target, ISpecInstanceType type, String spec, String bugInfo, String fileName,
                                 String caller, long line) {
        this.target = target;
        this.type = type;
        this.spec = spec;
        this.bugInfo = bugInfo;
        this.fileName = fileName;
        this.caller = caller;
        this.line = line;
    }

    public static IMCheckerBugInstance of(String target, ISpecInstanceType type, String spec, String bugInfo,
                                          String fileName, String caller, long line) {
        return new IMCheckerBugInstance(target, type, spec, bugInfo, fileName, caller, line);
    }

    /**
     * The call site, e.g. "test.c:12".
     */
    public String getLocation() {
        return fileName + ":" + line;
    }

    /**
     * Findings of one API, kind, spec and reason share a key and are reported together.
     */
    public String getBugKey() {
        return target + "|" + type + "|" + spec + "|" + bugInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IMCheckerBugInstance)) return false;
        IMCheckerBugInstance that = (IMCheckerBugInstance) o;
        return line == that.line && type == that.type && Objects.equals(target, that.target)
                && Objects.equals(spec, that.spec) && Objects.equals(bugInfo, that.bugInfo)
                && Objects.equals(fileName, that.fileName) && Objects.equals(caller, that.caller);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, type, spec, bugInfo, fileName, caller, line);
    }

    @Override
    public String toString() {
        return getLocation() + " " + type + " " + target + (bugInfo == null ? "" : ": " + bugInfo);
    }
}
