/*
 * Base for global memory, tagged GLOBAL; its package-private constructor lets BaseAddress hold the
 * shared instance.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

public class GlobalAddress extends KnownBaseAddress {
    GlobalAddress(){
        super(MemorySource.GLOBAL);
    }
}
