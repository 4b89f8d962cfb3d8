/*
 * Each setter returns a CPAFactory so calls can be chained before createInstance builds the
 * analysis from the inputs given.
 */
package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

import java.util.List;

/**
 * Collects what a CPA needs and creates it.
 */
public interface CPAFactory {

    CPAFactory setConfiguration(Configuration configuration);

    CPAFactory setLogger(LogManager logger);

    CPAFactory setShutdownNotifier(ShutdownNotifier shutdownNotifier);

    CPAFactory setChild(ConfigurableProgramAnalysis child);

    CPAFactory setChildren(List<ConfigurableProgramAnalysis> children);

    <T> CPAFactory set(T object, Class<T> cls);

    /**
     * Configuration problems are reported as InvalidConfigurationException and analysis failures
     * as CPAException.
     */
    ConfigurableProgramAnalysis createInstance() throws InvalidConfigurationException, CPAException;
}
