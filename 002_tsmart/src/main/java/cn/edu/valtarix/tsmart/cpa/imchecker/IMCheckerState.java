package cn.edu.valtarix.tsmart.cpa.imchecker;

import cn.edu.valtarix.sse.common.collect.PersistentLinkedList;
import cn.edu.valtarix.sse.common.collect.PersistentList;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecConsIntValue;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * One path of the IMChecker analysis. It is immutable: every update gives a new state. It holds
 * the path actions (newest first until reversePath), how often each CFA node was reached, the
 * access path each register stands for, the content stored at each address, the integer range
 * known for an access path (now and at each call), and whether the path ended in a return.
 */
public class IMCheckerState implements AbstractState {
    private final PersistentList<ISpecPathAction> path;
    private final ImmutableMap<Integer, Integer> nodeSteps;
    private final ImmutableMap<String, AccessPath> definitions;
    private final ImmutableMap<AccessPath, AccessPath> memory;
    private final ImmutableMap<AccessPath, ISpecConsIntValue> apValues;
    private final ImmutableMap<Long, ImmutableMap<AccessPath, ISpecConsIntValue>> callTimeValues;
    private final boolean isReturn;

    private IMCheckerState(PersistentList<ISpecPathAction> path, ImmutableMap<Integer, Integer> nodeSteps,
                           ImmutableMap<String, AccessPath> definitions, ImmutableMap<AccessPath, AccessPath> memory,
                           ImmutableMap<AccessPath, ISpecConsIntValue> apValues,
                           ImmutableMap<Long, ImmutableMap<AccessPath, ISpecConsIntValue>> callTimeValues,
                           boolean isReturn) {
        this.path = path;
        this.nodeSteps = nodeSteps;
        this.definitions = definitions;
        this.memory = memory;
        this.apValues = apValues;
        this.callTimeValues = callTimeValues;
        this.isReturn = isReturn;
    }

    public static IMCheckerState initial(int entryNodeId) {
        return new IMCheckerState(PersistentLinkedList.of(), ImmutableMap.of(entryNodeId, 1), ImmutableMap.of(),
                ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of(), false);
    }

    private static <K, V> ImmutableMap<K, V> with(ImmutableMap<K, V> map, K key, V value) {
        Map<K, V> copy = Maps.newHashMap(map);
        copy.put(key, value);
        return ImmutableMap.copyOf(copy);
    }

    public PersistentList<ISpecPathAction> getPath() {
        return path;
    }

    /**
     * The number of times the path reached the node, 0 if never.
     */
    public int getNodeStep(int nodeId) {
        Integer step = nodeSteps.get(nodeId);
        return step == null ? 0 : step;
    }

    public IMCheckerState visitNode(int nodeId) {
        return new IMCheckerState(path, with(nodeSteps, nodeId, getNodeStep(nodeId) + 1), definitions, memory,
                apValues, callTimeValues, isReturn);
    }

    public IMCheckerState addAction(ISpecPathAction action) {
        return new IMCheckerState(path.with(action), nodeSteps, definitions, memory, apValues, callTimeValues, isReturn);
    }

    public boolean hasDefined(String name) {
        return definitions.containsKey(name);
    }

    public AccessPath getDefinition(String name) {
        return definitions.get(name);
    }

    public IMCheckerState define(String name, AccessPath ap) {
        return new IMCheckerState(path, nodeSteps, with(definitions, name, ap), memory, apValues, callTimeValues, isReturn);
    }

    /**
     * The content last stored at the address, or null.
     */
    public AccessPath load(AccessPath address) {
        return memory.get(address);
    }

    public IMCheckerState store(AccessPath address, AccessPath content) {
        return new IMCheckerState(path, nodeSteps, definitions, with(memory, address, content), apValues, callTimeValues, isReturn);
    }

    public ISpecConsIntValue getApValue(AccessPath ap) {
        return apValues.get(ap);
    }

    public IMCheckerState updateApValue(AccessPath ap, ISpecConsIntValue value) {
        if (ap == null) {
            return this;
        }
        return new IMCheckerState(path, nodeSteps, definitions, memory, with(apValues, ap, value), callTimeValues, isReturn);
    }

    /**
     * Keeps the integer ranges known now for the action at the index, e.g. a call, so that they
     * can be read after later comparisons changed them.
     */
    public IMCheckerState recordValuesAt(long index) {
        return new IMCheckerState(path, nodeSteps, definitions, memory, apValues,
                with(callTimeValues, index, apValues), isReturn);
    }

    /**
     * The range the access path had at the action with the index, if it was recorded and known.
     */
    public ISpecConsIntValue getApValueAt(long index, AccessPath ap) {
        ImmutableMap<AccessPath, ISpecConsIntValue> values = callTimeValues.get(index);
        return values == null ? null : values.get(ap);
    }

    public boolean isReturn() {
        return isReturn;
    }

    public IMCheckerState returned() {
        return new IMCheckerState(path, nodeSteps, definitions, memory, apValues, callTimeValues, true);
    }

    /**
     * The same state with the path in program order, oldest action first.
     */
    public IMCheckerState reversePath() {
        return new IMCheckerState(path.reversed(), nodeSteps, definitions, memory, apValues, callTimeValues, isReturn);
    }

    @Override
    public String toString() {
        return "IMCheckerState{path=" + path.size() + " actions" + (isReturn ? ", returned" : "") + "}";
    }
}
