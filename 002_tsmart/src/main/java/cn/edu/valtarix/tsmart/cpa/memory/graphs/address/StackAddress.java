/*
 * Base for stack memory, tagged STACK; its package-private constructor lets BaseAddress hold the
 * shared instance.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

public class StackAddress extends KnownBaseAddress {
    StackAddress(){
        super(MemorySource.STACK);
    }
}
