package cn.edu.valtarix.tsmart.core.interfaces;

import java.util.Collection;

/**
 * A component that has statistics adds them to the given collection.
 */
public interface StatisticsProvider {

    void collectStatistics(Collection<Statistics> statsCollection);
}
