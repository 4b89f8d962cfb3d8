/*
 * Gathers inputs through the setters and then, in createInstance, fills each parameter of the
 * type's single public constructor by its declared class. A parameter of class
 * ConfigurableProgramAnalysis takes the child, any List parameter takes the children, and every
 * other parameter is looked up in values by exact class. A given child or child list must be
 * consumed by the constructor, and anything the constructor needs must have been given. Exceptions
 * thrown inside the constructor are rethrown as their own type where possible.
 */
package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.CPAFactory;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * Creates a CPA through its only public constructor, passing each parameter by its type: the
 * configuration, logger, shutdown notifier, the child CPA or the list of children, and any object
 * given through set(object, type) (for example the Cfa).
 */
public class AutomaticCPAFactory implements CPAFactory {

    private final Class<? extends ConfigurableProgramAnalysis> type;
    /**
     * Keyed by exact Class, so a parameter declared as a supertype or subtype of the set class is
     * not found. Setting the same class twice keeps the last object.
     */
    private final Map<Class<?>, Object> values = Maps.newHashMap();
    private ConfigurableProgramAnalysis child = null;
    /**
     * null means not given. Once given, the list is an immutable copy, so later changes to the
     * caller's list are not seen.
     */
    private List<ConfigurableProgramAnalysis> children = null;

    private AutomaticCPAFactory(Class<? extends ConfigurableProgramAnalysis> type) {
        this.type = type;
    }

    public static AutomaticCPAFactory forType(Class<? extends ConfigurableProgramAnalysis> type) {
        return new AutomaticCPAFactory(type);
    }

    @Override
    public CPAFactory setConfiguration(Configuration configuration) {
        return set(configuration, Configuration.class);
    }

    @Override
    public CPAFactory setLogger(LogManager logger) {
        return set(logger, LogManager.class);
    }

    @Override
    public CPAFactory setShutdownNotifier(ShutdownNotifier shutdownNotifier) {
        return set(shutdownNotifier, ShutdownNotifier.class);
    }

    @Override
    public CPAFactory setChild(ConfigurableProgramAnalysis pChild) {
        // Null is rejected here, so a null field always means no child was set.
        child = Preconditions.checkNotNull(pChild);
        return this;
    }

    @Override
    public CPAFactory setChildren(List<ConfigurableProgramAnalysis> pChildren) {
        children = ImmutableList.copyOf(pChildren);
        return this;
    }

    @Override
    public <T> CPAFactory set(T object, Class<T> cls) {
        // A null object is stored too, and containsKey then holds, so the constructor receives
        // null for that parameter.
        values.put(cls, object);
        return this;
    }

    @Override
    public ConfigurableProgramAnalysis createInstance()
            throws InvalidConfigurationException, CPAException {
        Constructor<?>[] constructors = type.getConstructors();
        // Only public constructors count. Zero or several of them make the type unusable here.
        if (constructors.length != 1) {
            throw new InvalidConfigurationException(
                    type.getSimpleName() + " must have exactly one public constructor");
        }
        Constructor<?> constructor = constructors[0];
        Class<?>[] paramTypes = constructor.getParameterTypes();
        Object[] args = new Object[paramTypes.length];
        boolean childUsed = false;
        boolean childrenUsed = false;
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> paramType = paramTypes[i];
            // Compared by identity, so a parameter typed as a subclass of
            // ConfigurableProgramAnalysis is looked up in values instead.
            if (paramType == ConfigurableProgramAnalysis.class) {
                if (child == null) {
                    throw new InvalidConfigurationException(
                            type.getSimpleName() + " needs a wrapped CPA (option " + type.getSimpleName() + ".cpa)");
                }
                args[i] = child;
                childUsed = true;
            } else if (paramType == List.class) {
                if (children == null) {
                    throw new InvalidConfigurationException(
                            type.getSimpleName() + " needs wrapped CPAs (option " + type.getSimpleName() + ".cpas)");
                }
                args[i] = children;
                childrenUsed = true;
            } else if (values.containsKey(paramType)) {
                args[i] = values.get(paramType);
            } else {
                throw new InvalidConfigurationException(
                        type.getSimpleName() + " needs a " + paramType.getSimpleName() + " that was not given");
            }
        }
        // Example: a child is set but the constructor takes only a Configuration, so childUsed
        // stays false and this fails instead of dropping the child.
        if ((child != null && !childUsed) || (children != null && !childrenUsed)) {
            throw new InvalidConfigurationException(type.getSimpleName() + " does not wrap other CPAs");
        }
        try {
            return (ConfigurableProgramAnalysis) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the constructor's own exception. A
            // checked cause of any other type is wrapped in a CPAException.
            Throwable cause = e.getCause();
            if (cause instanceof InvalidConfigurationException) {
                throw (InvalidConfigurationException) cause;
            } else if (cause instanceof CPAException) {
                throw (CPAException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new CPAException("Cannot create " + type.getSimpleName(), cause);
        } catch (InstantiationException | IllegalAccessException e) {
            // Raised, for example, when the type is abstract or its constructor cannot be
            // accessed.
            throw new InvalidConfigurationException("Cannot create " + type.getSimpleName() + ": " + e);
        }
    }
}
