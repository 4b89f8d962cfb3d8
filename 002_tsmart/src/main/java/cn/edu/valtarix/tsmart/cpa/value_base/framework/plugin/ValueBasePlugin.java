/*
 * Abstract plugin that supplies one kind of SubState to the value-based analysis. Each subclass
 * supplies a name, a transfer relation, initial and empty states, a join, a less-or-equal
 * ordering, and merge and stop operators. PluginMergeJoinOperator builds its merge on join, and
 * PluginStopSepOperator builds its stop check on isLessOrEqual.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;

public abstract class ValueBasePlugin<S extends SubState>{
    public abstract String getName();
    public abstract PluginTransferRelation<S> getTransferRelation();
    public abstract S getInitialState(FunctionEntryNode pStartingNode, MemoryModel memory, MemoryChange change, boolean withGlobals);
    public abstract S getEmptyState();
    public abstract S join(S newState, S reached);
    public abstract boolean isLessOrEqual(S x, S y);
    public abstract PluginMergeOperator<S> getMergeOperator();
    public abstract PluginStopOperator<S> getStopOperator();
}
