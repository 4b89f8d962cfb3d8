/*
 * Finds the memory range of a register, looked up by name, among the objects a MemoryChange
 * records as created. The history is scanned in order, and only CREATE operations on
 * RegisterObject instances are considered. The first one whose name equals the argument wins, and
 * its range is built with MemoryRange.of. For example, if the history holds CREATE of register "a"
 * and then CREATE of "b", asking for "b" skips "a" and returns the range of "b". If nothing
 * matches, the result is null.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.util;

import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.loc.MemoryRange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.RegisterObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryOperation;

import java.util.List;

public class PluginUtil {
    public static MemoryRange retrieveFromMemoryChange(String name,
                                                       MemoryChange change) {
        List<MemoryOperation> history = change.getHistory();
        MemoryRange range = null;
        for (MemoryOperation ope : history) {
            // Reads, updates and removals are skipped; only creation records can yield a range.
            if(ope.getType()!= MemoryOperation.OperationType.CREATE){
                continue;
            }
            // Non-register objects, such as heap or global objects, are skipped even if they carry
            // the same name.
            if(!(ope.getObject() instanceof RegisterObject)){
                continue;
            }
            RegisterObject obj = (RegisterObject) ope.getObject();
            // String equality, so the name must match exactly; break keeps the first match if a
            // name was created twice.
            if(obj.getName().equals(name)){
                range = MemoryRange.of(obj);
                break;
            }
        }
        return range;
    }
}
