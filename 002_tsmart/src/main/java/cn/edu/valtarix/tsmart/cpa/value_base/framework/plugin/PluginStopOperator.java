/*
 * Contract that decides whether a new sub-state needs no further exploration, given the reached
 * ones.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

public interface PluginStopOperator<S extends SubState> {
    boolean stop(ValueBasePlugin<S> plugin, S state, Iterable<S> reached);
}
