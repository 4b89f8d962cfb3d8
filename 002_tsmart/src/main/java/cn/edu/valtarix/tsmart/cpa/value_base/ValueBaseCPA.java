/*
 * Each abstract state combines one memory model with one sub-state per registered plugin. The
 * constructor loads the configured plugins into the registry, and registry order fixes the index
 * of each plugin's sub-state. The domain, the stop operator and the transfer all walk that index
 * in step. The transfer forms the cartesian product of the plugins' successor lists, so the number
 * of successors is the product of their sizes. States are never joined, and coverage is checked
 * against one reached state at a time.
 */
package cn.edu.valtarix.tsmart.cpa.value_base;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.defaults.AutomaticCPAFactory;
import cn.edu.valtarix.tsmart.core.defaults.MergeSepOperator;
import cn.edu.valtarix.tsmart.core.defaults.SingleEdgeTransferRelation;
import cn.edu.valtarix.tsmart.core.defaults.SingletonPrecision;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.defaults.StaticPrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.CPAFactory;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.PrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.interfaces.StopOperator;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginRegistry;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.SubState;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.ValueBasePlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Runs value analyses (plugins, option cpa.value_base.plugins) over one memory model. On each edge
 * the memory model moves first; then every plugin computes its successor sub-states from the new
 * memory and the memory change. A plugin without successors makes the edge infeasible.
 */
@Options(prefix = "cpa.value_base")
@SuppressWarnings({"unchecked", "rawtypes"})
public class ValueBaseCPA implements ConfigurableProgramAnalysis {

    // This prefix is tried first, so a short name like the default resolves under the concrete
    // plugin package.
    private static final String PLUGIN_PACKAGE = "cn.edu.valtarix.tsmart.cpa.value_base.concrete.";

    // By default exactly one plugin is loaded, and its name is resolved under PLUGIN_PACKAGE.
    @Option(secure = true, name = "plugins",
            description = "the plugins, comma separated, full names or relative to " + PLUGIN_PACKAGE)
    private String pluginNames = "aprange.ApRangePlugin";

    // Plugins are kept in registration order, and that order is the sub-state index for every
    // state this CPA builds.
    private final PluginRegistry registry = new PluginRegistry();

    public static CPAFactory factory() {
        return AutomaticCPAFactory.forType(ValueBaseCPA.class);
    }

    public ValueBaseCPA(Configuration config) throws InvalidConfigurationException {
        // Injection must come first, because the loop below reads pluginNames.
        config.inject(this);
        // Entries are trimmed and blank ones dropped, so "a, ,b" registers two plugins.
        for (String name : Splitter.on(',').trimResults().omitEmptyStrings().split(pluginNames)) {
            try {
                Class<?> c;
                try {
                    // Each entry is tried relative to the package first, then as a full class
                    // name; "x.Y" is looked up as PLUGIN_PACKAGE + "x.Y", then as "x.Y".
                    c = Class.forName(PLUGIN_PACKAGE + name);
                } catch (ClassNotFoundException e) {
                    c = Class.forName(name);
                }
                // Each plugin needs a public constructor taking a PluginRegistry, and it receives
                // the same registry it is registered into.
                registry.register((ValueBasePlugin) c.getConstructor(PluginRegistry.class).newInstance(registry));
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A missing class, a missing constructor and a class that is not a plugin all
                // surface as one configuration error naming the entry.
                throw new InvalidConfigurationException("Option cpa.value_base.plugins names " + name
                        + ", which is no value-base plugin", e);
            }
        }
    }

    public PluginRegistry getRegistry() {
        return registry;
    }

    private final AbstractDomain domain = new AbstractDomain() {
        @Override
        public AbstractState join(AbstractState state1, AbstractState state2) {
            // Merge-sep never asks for a join, so value-base states always stay separate.
            throw new UnsupportedOperationException("Value-base states are not joined");
        }

        @Override
        public boolean isLessOrEqual(AbstractState newState, AbstractState reachedState) {
            ValueBaseState s1 = (ValueBaseState) newState;
            ValueBaseState s2 = (ValueBaseState) reachedState;
            // Memory is compared first, and the plugins are consulted only when it is covered.
            if (!s1.getMemory().isLessOrEqual(s2.getMemory())) {
                return false;
            }
            // Sub-state i belongs to plugin i, since both states were built from this same
            // registry.
            for (int i = 0; i < registry.size(); i++) {
                if (!registry.getPlugin(i).isLessOrEqual(s1.getSubstate(i), s2.getSubstate(i))) {
                    return false;
                }
            }
            return true;
        }
    };

    private final TransferRelation transferRelation = new SingleEdgeTransferRelation() {
        @Override
        public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
                AbstractState state, List<AbstractState> otherStates, Precision precision, CFAEdge edge)
                throws CPAException, InterruptedException {
            ValueBaseState current = (ValueBaseState) state;
            // One change record is filled by the memory transfer and then read by every plugin on
            // this edge.
            MemoryChange change = new MemoryChange();
            MemoryModel memory = current.getMemory().transfer(edge, change, current);
            // The product starts as one empty tuple, so the first plugin's successors become
            // one-element tuples.
            List<List<SubState>> products = ImmutableList.of(ImmutableList.of());
            for (ValueBasePlugin plugin : registry.plugins()) {
                // Every plugin gets the pre-edge state current, never a partly built successor.
                List<SubState> succs = plugin.getTransferRelation()
                        .getSuccessorsForEdge(memory, current, otherStates, edge, change);
                List<List<SubState>> next = Lists.newArrayList();
                for (List<SubState> prefix : products) {
                    // A plugin with no successors empties next, and every later product stays
                    // empty; for example, 2 and 3 successors give 6 tuples, while 2 and 0 give
                    // none.
                    for (SubState s : succs) {
                        next.add(ImmutableList.<SubState>builder().addAll(prefix).add(s).build());
                    }
                }
                products = next;
            }
            List<AbstractState> result = Lists.newArrayList();
            for (List<SubState> substates : products) {
                // All successors share the one new memory model and differ only in their
                // sub-states.
                result.add(new ValueBaseState(registry, memory, substates));
            }
            return result;
        }

        @Override
        public Collection<? extends AbstractState> strengthen(
                AbstractState state, List<AbstractState> otherStates, CFAEdge edge, Precision precision) {
            // Returns null rather than a collection; no strengthening is done here.
            return null;
        }
    };

    /**
     * Covered when one reached state covers the memory and, by each plugin's stop operator, every
     * sub-state.
     */
    private final StopOperator stopOperator = (state, reached, precision) -> {
        // A state counts as covered only when a single reached state covers its memory and all its
        // sub-states together; coverage spread across several reached states does not count.
        ValueBaseState s = (ValueBaseState) state;
        for (AbstractState r : reached) {
            ValueBaseState other = (ValueBaseState) r;
            boolean covered = s.getMemory().isLessOrEqual(other.getMemory());
            // The loop ends at the first plugin that does not cover.
            for (int i = 0; covered && i < registry.size(); i++) {
                ValueBasePlugin plugin = registry.getPlugin(i);
                // Each plugin's stop operator sees a one-element list holding only the matching
                // sub-state of this reached state.
                covered = plugin.getStopOperator().stop(plugin, s.getSubstate(i),
                        Collections.singletonList(other.getSubstate(i)));
            }
            if (covered) {
                return true;
            }
        }
        return false;
    };

    @Override
    public AbstractDomain getAbstractDomain() {
        return domain;
    }

    @Override
    public TransferRelation getTransferRelation() {
        return transferRelation;
    }

    @Override
    public MergeOperator getMergeOperator() {
        return MergeSepOperator.getInstance();
    }

    @Override
    public StopOperator getStopOperator() {
        return stopOperator;
    }

    @Override
    public PrecisionAdjustment getPrecisionAdjustment() {
        return StaticPrecisionAdjustment.getInstance();
    }

    @Override
    public AbstractState getInitialState(CFANode node, boolean withGlobals, StateSpacePartition partition) {
        // Plugins build their initial sub-states, in registry order, from a fresh empty memory and
        // a fresh change record.
        MemoryModel memory = MemoryModel.empty();
        MemoryChange change = new MemoryChange();
        List<SubState> substates = Lists.newArrayList();
        for (ValueBasePlugin plugin : registry.plugins()) {
            // The cast requires the analysis to start at a FunctionEntryNode; any other node
            // throws ClassCastException.
            substates.add(plugin.getInitialState((FunctionEntryNode) node, memory, change, withGlobals));
        }
        // The state holds the same memory object the plugins were given.
        return new ValueBaseState(registry, memory, substates);
    }

    @Override
    public Precision getInitialPrecision(CFANode node, StateSpacePartition partition) {
        return SingletonPrecision.getInstance();
    }
}
