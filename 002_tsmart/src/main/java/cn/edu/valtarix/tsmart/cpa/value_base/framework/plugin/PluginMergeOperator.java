/*
 * Contract for combining a new sub-state with a reached one, using the plugin's operations.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

public interface PluginMergeOperator<S extends SubState> {
    S merge(ValueBasePlugin<S> plugin, S state, S reached);
}
