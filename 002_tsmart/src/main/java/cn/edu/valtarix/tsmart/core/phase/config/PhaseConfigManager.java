/*
 * Turns a phase file into linked CPAPhase objects in two calls. initialize parses and validates
 * the file into ids, classes and afters. createPhases, which reads only that data, builds one
 * instance per identifier by reflection and wires the dependency links in both directions. Every
 * problem found in the file is reported as an InvalidConfigurationException whose message names
 * the file.
 */
package cn.edu.valtarix.tsmart.core.phase.config;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

/**
 * Reads a phase file: "phases" lists the phase identifiers, and the section of each identifier
 * gives its "class" (simple name in core.phase or a sub-package, or a full name) and optionally
 * "after" (identifiers of the phases that must run before it).
 */
public class PhaseConfigManager {

    private static final String PHASE_PACKAGE = "cn.edu.valtarix.tsmart.core.phase";
    /**
     * The sub-packages of core.phase that hold phases.
     */
    private static final ImmutableList<String> PHASE_SUB_PACKAGES = ImmutableList.of("", ".errSpec", ".imchecker");
    /**
     * Trims each item and drops empty ones, so "a, ,b," gives [a, b] and an empty string gives an
     * empty list.
     */
    private static final Splitter LIST_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

    private final String configFile;
    private final Configuration config;
    private final LogManager logger;
    private final ShutdownManager shutdownManager;
    private final ShutdownNotifier shutdownNotifier;

    /**
     * Identifiers in file order; classes and afters get one entry for each, keyed by the same
     * identifier.
     */
    private final List<String> ids = Lists.newArrayList();
    private final Map<String, Class<? extends CPAPhase>> classes = Maps.newHashMap();
    private final Map<String, List<String>> afters = Maps.newHashMap();

    public PhaseConfigManager(String pConfigFile, Configuration pConfig, LogManager pLogger,
                              ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier) {
        configFile = pConfigFile;
        config = pConfig;
        logger = pLogger;
        shutdownManager = pShutdownManager;
        shutdownNotifier = pShutdownNotifier;
    }

    /**
     * Reads and checks the phase file: identifiers unique, every class a known phase, every
     * "after" an identifier of this file.
     */
    public void initialize() throws InvalidConfigurationException, IOException {
        // The phase file is loaded by itself, not layered on config; config is only handed on to
        // the phases.
        Configuration phaseConfig = Configuration.builder().loadFromFile(configFile).build();
        // A missing phases key becomes empty, the loop runs zero times, and the empty check below
        // reports it.
        String phases = Strings.nullToEmpty(phaseConfig.getProperty("phases"));
        for (String id : LIST_SPLITTER.split(phases)) {
            // Duplicates are rejected before the class is looked up, so a repeated identifier is
            // reported even if its class is wrong.
            if (ids.contains(id)) {
                throw error("phase '%s' is listed twice", id);
            }
            String klass = phaseConfig.getProperty(id + ".class");
            if (klass == null) {
                throw error("phase '%s' has no class", id);
            }
            ids.add(id);
            classes.put(id, findPhaseClass(klass.trim()));
            afters.put(id, LIST_SPLITTER.splitToList(Strings.nullToEmpty(phaseConfig.getProperty(id + ".after"))));
        }
        if (ids.isEmpty()) {
            throw error("no phases listed");
        }
        // Checked only after all identifiers are read, so a phase may come after one listed later:
        // phases = b, a with b.after = a passes.
        for (String id : ids) {
            for (String after : afters.get(id)) {
                if (!classes.containsKey(after)) {
                    throw error("phase '%s' comes after unknown phase '%s'", id, after);
                }
            }
        }
    }

    /**
     * Constructs the phases in the listed order and links each with its predecessors and
     * successors.
     */
    public List<CPAPhase> createPhases() throws InvalidConfigurationException {
        Map<String, CPAPhase> created = Maps.newHashMap();
        List<CPAPhase> phases = Lists.newArrayList();
        // Every phase is constructed before any link is made, since a link may point to a phase
        // that comes later in the list.
        for (String id : ids) {
            CPAPhase phase = construct(id, classes.get(id));
            created.put(id, phase);
            phases.add(phase);
        }
        for (String id : ids) {
            for (String after : afters.get(id)) {
                // Linked on both sides: checkReady reads the predecessors, and the successors list
                // is kept in step with them.
                created.get(id).addPredecessor(created.get(after));
                created.get(after).addSuccessor(created.get(id));
            }
        }
        return phases;
    }

    private CPAPhase construct(String id, Class<? extends CPAPhase> klass) throws InvalidConfigurationException {
        try {
            // getConstructor only finds public constructors with exactly these five parameter
            // types.
            Constructor<? extends CPAPhase> constructor = klass.getConstructor(String.class, Configuration.class,
                    LogManager.class, ShutdownManager.class, ShutdownNotifier.class);
            return constructor.newInstance(id, config, logger, shutdownManager, shutdownNotifier);
        } catch (InvocationTargetException e) {
            // A configuration error raised by the phase itself is passed on unwrapped; any other
            // cause is wrapped together with the phase identifier.
            if (e.getCause() instanceof InvalidConfigurationException) {
                throw (InvalidConfigurationException) e.getCause();
            }
            throw new IllegalStateException("cannot create phase '" + id + "'", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw error("class %s of phase '%s' has no public constructor (String, Configuration, "
                    + "LogManager, ShutdownManager, ShutdownNotifier)", klass.getName(), id);
        }
    }

    private Class<? extends CPAPhase> findPhaseClass(String name) throws InvalidConfigurationException {
        List<String> candidates = Lists.newArrayList();
        // A name with a dot is taken as a full class name and tried alone. Example:
        // SummaryComputationPhase is first tried as
        // cn.edu.valtarix.tsmart.core.phase.SummaryComputationPhase, then in the .errSpec and
        // .imchecker sub-packages.
        if (name.contains(".")) {
            candidates.add(name);
        } else {
            for (String sub : PHASE_SUB_PACKAGES) {
                candidates.add(PHASE_PACKAGE + sub + "." + name);
            }
        }
        for (String candidate : candidates) {
            Class<?> klass;
            try {
                klass = Class.forName(candidate);
            } catch (ClassNotFoundException e) {
                continue;
            }
            // The first class found decides: if it is not a concrete CPAPhase, the lookup fails
            // instead of trying later candidates.
            if (!CPAPhase.class.isAssignableFrom(klass) || Modifier.isAbstract(klass.getModifiers())) {
                throw error("class %s is not a phase", candidate);
            }
            return klass.asSubclass(CPAPhase.class);
        }
        throw error("unknown phase class '%s'", name);
    }

    private InvalidConfigurationException error(String format, Object... args) {
        // Returns the exception rather than throwing it, so callers write throw error(...) and
        // every branch visibly ends.
        return new InvalidConfigurationException(
                "Invalid phase file " + configFile + ": " + String.format(format, args));
    }
}
