/*
 * Holds, in one process-wide instance, what the IMChecker phases hand to each other: the spec file
 * path, the specs keyed by function name, the target list, the callee-to-caller and
 * caller-to-callee maps, the target, caller and spec under check, and the bug and good findings.
 * The setters store the given collection itself, so a map passed to setfSpecMap or
 * setCalleeGetCallerMap is the one the getters later read. The getters also return the live
 * collections, so code that removes from getBugs() changes the shared findings. reset puts every
 * field back to null or to an empty collection.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.report.IMCheckerBugInstance;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * What the IMChecker phases share: the spec file, the specs and callers of each target, the
 * pair (target, caller) and spec under check, and the findings.
 */
public class ISpecGlobalInfo {
    /**
     * Created eagerly. The constructor is private, so this is the only instance.
     */
    private static final ISpecGlobalInfo instance = new ISpecGlobalInfo();

    private String specFilePath;
    /**
     * Specs keyed by the name of the function they are about. getTargetISpec reads it.
     */
    private Multimap<String, ISpecInstance> fSpecMap;
    private List<String> targets;
    /**
     * For each callee, the functions that call it. getTargetCallers reads it.
     */
    private Multimap<String, String> calleeGetCallerMap;
    private Multimap<String, String> callerGetCalleeMap;
    /**
     * Set together with currentCaller by setCurrentInfo. Both stay null until that is called or
     * after reset.
     */
    private String currentTarget;
    private String currentCaller;
    private ISpecInstance currentSpec;
    /**
     * Sets, so adding an instance equal to one already held keeps a single entry.
     */
    private Set<IMCheckerBugInstance> bugs;
    private Set<IMCheckerBugInstance> good;

    private ISpecGlobalInfo() {
        // Fills every collection field, so the getters never return null before a setter replaces
        // a field.
        reset();
    }

    public static ISpecGlobalInfo getInstance() {
        return instance;
    }

    /**
     * Forgets everything, the spec file path included.
     */
    public void reset() {
        specFilePath = null;
        fSpecMap = HashMultimap.create();
        targets = Lists.newArrayList();
        calleeGetCallerMap = HashMultimap.create();
        callerGetCalleeMap = HashMultimap.create();
        currentTarget = null;
        currentCaller = null;
        currentSpec = null;
        bugs = Sets.newHashSet();
        good = Sets.newHashSet();
    }

    public String getSpecFilePath() {
        return specFilePath;
    }

    public void setSpecFilePath(String specFilePath) {
        this.specFilePath = specFilePath;
    }

    public void setfSpecMap(Multimap<String, ISpecInstance> fSpecMap) {
        this.fSpecMap = fSpecMap;
    }

    public List<String> getTargets() {
        return targets;
    }

    public void setTargets(List<String> targets) {
        this.targets = targets;
    }

    public void setCalleeGetCallerMap(Multimap<String, String> calleeGetCallerMap) {
        this.calleeGetCallerMap = calleeGetCallerMap;
    }

    public void setCallerGetCalleeMap(Multimap<String, String> callerGetCalleeMap) {
        this.callerGetCalleeMap = callerGetCalleeMap;
    }

    /**
     * Multimap.get never returns null. A target with no recorded callers gives an empty
     * collection, and the view follows later changes to the map.
     */
    public Collection<String> getTargetCallers(String target) {
        return calleeGetCallerMap.get(target);
    }

    /**
     * Empty, not null, for a function with no parsed spec.
     */
    public Collection<ISpecInstance> getTargetISpec(String target) {
        return fSpecMap.get(target);
    }

    public void setCurrentInfo(String target, String caller) {
        this.currentTarget = target;
        this.currentCaller = caller;
    }

    public String getCurrentTarget() {
        return currentTarget;
    }

    public String getCurrentCaller() {
        return currentCaller;
    }

    public void setCurrentSpec(ISpecInstance spec) {
        this.currentSpec = spec;
    }

    public void addBugInstance(IMCheckerBugInstance bug) {
        bugs.add(bug);
    }

    public void addGoodInstance(IMCheckerBugInstance goodInstance) {
        good.add(goodInstance);
    }

    public Set<IMCheckerBugInstance> getBugs() {
        return bugs;
    }

    public Set<IMCheckerBugInstance> getGood() {
        return good;
    }
}
