/*
 * Defines the transfer step for the reaching-definitions plugin, typed so that its successors are
 * ReachingDefState values. The plugin framework supplies the plugin registry through the base
 * class, which keeps it in the protected registry field. A caller asks for the successors of one
 * edge and passes the new memory model, the current ValueBaseState, the states of the other
 * analyses, the edge and the recorded MemoryChange.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.reachdef;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginRegistry;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginTransferRelation;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;

import java.util.List;

public class ReachDefAnalysisTransferRelation extends PluginTransferRelation<ReachingDefState> {

    /**
     * Passes the registry up to PluginTransferRelation so that subclass code can reach the other
     * registered plugins through it.
     */
    public ReachDefAnalysisTransferRelation(PluginRegistry registry) {
        super(registry);
    }

    @Override
    public List<ReachingDefState> getSuccessorsForEdge(MemoryModel nMemory,
                                                       ValueBaseState pCurrentState,
                                                       List<AbstractState> pOtherStates,
                                                       CFAEdge pCfaEdge,
                                                       MemoryChange change) throws CPAException, InterruptedException {
        return null;
    }
}
