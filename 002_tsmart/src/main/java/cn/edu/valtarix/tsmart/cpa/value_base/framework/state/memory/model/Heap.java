/*
 * Holds a memory model's heap objects as a set, which MemoryModel.getHeap builds by picking the
 * HeapObject members out of its objects.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model;

import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.HeapObject;

import com.google.common.collect.ImmutableSet;

/**
 * The heap blocks alive in a memory model.
 */
public class Heap {
    private final ImmutableSet<HeapObject> objects;

    Heap(ImmutableSet<HeapObject> objects) {
        this.objects = objects;
    }

    public ImmutableSet<HeapObject> allHeapObjects() {
        return objects;
    }
}
