/*
 * Registers a plugin under the name "ReachDef" and creates one ReachDefAnalysisTransferRelation
 * from the registry it is given. The plugin framework reaches its behaviour through the
 * ValueBasePlugin hooks. These hooks are getName, getTransferRelation, initial and empty state
 * creation, join, the isLessOrEqual ordering and the merge and stop operators. The transfer
 * relation is the only piece of state the plugin holds, and getTransferRelation hands it back.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.reachdef;

import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginMergeOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginRegistry;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginStopOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginTransferRelation;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.SubState;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.ValueBasePlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;
import cn.edu.valtarix.tsmart.util.Trouble;

public class ReachingDefPlugin extends ValueBasePlugin {

    /**
     * Set once in the constructor and never reassigned, so every getTransferRelation call returns
     * the same instance, built around the registry passed at construction.
     */
    private final PluginTransferRelation transfer;
    public ReachingDefPlugin(PluginRegistry registry) {
        this.transfer = new ReachDefAnalysisTransferRelation(registry);
    }
    @Override
    public String getName() {
        // This string is what getName reports for the plugin.
        return "ReachDef";
    }

    @Override
    public PluginTransferRelation getTransferRelation() {
        return this.transfer;
    }

    @Override
    public SubState getInitialState(FunctionEntryNode entryNode, MemoryModel memory, MemoryChange change, boolean withGlobals) {
        // TODO ReachingDefState
        Trouble.notImplemented();
        return null;
    }

    @Override
    public SubState getEmptyState() {
        return null;
    }

    @Override
    public SubState join(SubState newState, SubState reached) {
        return (SubState)Trouble.notImplemented();
    }

    @Override
    public boolean isLessOrEqual(SubState x, SubState y) {
        return false;
    }

    @Override
    public PluginMergeOperator getMergeOperator() {
        return null;
    }

    @Override
    public PluginStopOperator getStopOperator() {
        return null;
    }
}
