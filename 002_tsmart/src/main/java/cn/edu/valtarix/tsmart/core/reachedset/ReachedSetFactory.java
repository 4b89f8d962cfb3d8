package cn.edu.valtarix.tsmart.core.reachedset;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;

/**
 * Creates empty reached sets whose waitlist follows the configured traversal order.
 */
@Options(prefix = "analysis.traversal")
public class ReachedSetFactory {

    public enum TraversalOrder {
        DFS,
        BFS
    }

    @Option(secure = true, name = "order", description = "which waiting state is expanded first")
    private TraversalOrder order = TraversalOrder.DFS;

    public ReachedSetFactory(Configuration config) throws InvalidConfigurationException {
        config.inject(this);
    }

    public ReachedSet create() {
        return new LocationMappedReachedSet(order == TraversalOrder.DFS);
    }
}
