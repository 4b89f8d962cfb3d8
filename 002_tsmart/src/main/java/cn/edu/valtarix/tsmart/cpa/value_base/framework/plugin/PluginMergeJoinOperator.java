/*
 * Merge operator that combines two sub-states by delegating to plugin.join(state, reached).
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

public class PluginMergeJoinOperator<S extends SubState> implements PluginMergeOperator<S> {
    @Override
    public S merge(ValueBasePlugin<S> plugin, S state, S reached) {
        // Argument order is kept, so the new state is joined into the reached one.
        return plugin.join(state, reached);
    }
}
