/*
 * Stop check that compares the new state against each reached state separately. It uses the
 * plugin's isLessOrEqual for each comparison.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

public class PluginStopSepOperator<S extends SubState> implements PluginStopOperator<S> {
    @Override
    public boolean stop(ValueBasePlugin<S> plugin, S state, Iterable<S> reached) {
        // Returns true at the first reached state that covers the new one; an empty reached
        // collection yields false.
        for(S x : reached){
            if(plugin.isLessOrEqual(state, x)){
                return true;
            }
        }
        return false;
    }
}
