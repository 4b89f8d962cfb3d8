/*
 * Base class for the per-plugin transfer step, which computes the plugin's successor sub-states
 * for one CFA edge. It holds the plugin registry for subclasses to use. Each call gets the new
 * memory model, the current ValueBaseState, the other analyses' states and the MemoryChange
 * describing the memory effects, so the plugin can derive its own part of the state.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;

import java.util.List;

public abstract class PluginTransferRelation<S extends SubState> {
    /**
     * Set at construction and shared with subclasses, which can look up other plugins or their
     * indexes through it.
     */
    protected final PluginRegistry registry;
    protected PluginTransferRelation(PluginRegistry registry) {
        this.registry = registry;
    }

    /**
     * Returns a list of sub-states, so one edge can yield several successors; CPAException and
     * InterruptedException are passed on to the caller.
     */
    public abstract List<S> getSuccessorsForEdge(MemoryModel nMemory, ValueBaseState pCurrentState,
                                                 List<AbstractState> pOtherStates,
                                                 CFAEdge pCfaEdge,
                                                 MemoryChange change) throws CPAException, InterruptedException;
}
