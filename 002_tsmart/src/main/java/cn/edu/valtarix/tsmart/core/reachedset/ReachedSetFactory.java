/*
 * Each create call returns a new, empty LocationMappedReachedSet; the configuration passed to the
 * constructor is not read.
 */
package cn.edu.valtarix.tsmart.core.reachedset;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;

/**
 * Creates empty reached sets.
 */
public class ReachedSetFactory {

    public ReachedSetFactory(Configuration config) {
    }

    public ReachedSet create() {
        return new LocationMappedReachedSet();
    }
}
