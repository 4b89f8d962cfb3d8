/*
 * Keeps the registered plugins in registration order and looks each up either by its concrete
 * class or by its position. Registering a plugin stores it in three places: the class-to-plugin
 * map, the class-to-index map and the ordered list. All three therefore stay in step, and each
 * index is equal to the list position. For example, registering A and then B gives A index 0 and B
 * index 1, so getPlugin(1) returns B. A second plugin of an already registered class is rejected.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class PluginRegistry {
    private final Map<Class,Integer> index = Maps.newHashMap();
    private final List<ValueBasePlugin> plugins = Lists.newArrayList();
    private final Map<Class, ValueBasePlugin> classMap = Maps.newHashMap();

    public void register(ValueBasePlugin plugin){
        // The key is the runtime class, so two different instances of one plugin class are treated
        // as duplicates.
        if(classMap.containsKey(plugin.getClass())){
            throw new IllegalArgumentException("duplicated plugin: " + plugin);
        }
        classMap.put(plugin.getClass(), plugin);
        // index.size() is read before the put, so it is the next free position and matches where
        // plugins.add places the plugin.
        index.put(plugin.getClass(), index.size());
        plugins.add(plugin);
    }

    public boolean hasPlugin(Class c){
        return getIndex(c).isPresent();
    }

    public Optional<Integer> getIndex(Class c){
        return Optional.fromNullable(index.get(c));
    }

    public Optional<ValueBasePlugin> getPluginByClass(Class c){
        return Optional.fromNullable(classMap.get(c));
    }

    public ValueBasePlugin getPlugin(int i){
        return plugins.get(i);
    }

    /**
     * Returns the internal list itself, so the iteration follows registration order.
     */
    public Iterable<ValueBasePlugin> plugins(){
        return plugins;
    }

    public int size(){
        return index.size();
    }
}
