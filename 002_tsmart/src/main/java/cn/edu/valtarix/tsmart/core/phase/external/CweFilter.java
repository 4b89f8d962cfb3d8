/*
 * Decides whether a weakness is reported, from a comma-separated spec. In it "*" accepts
 * everything, "-N" blocks CWE N and a bare "N" always admits CWE N. build parses the spec and
 * rejects one id that is both admitted and blocked; accept checks each weakness's CWE id.
 */
package cn.edu.valtarix.tsmart.core.phase.external;

import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

public class CweFilter {
    private boolean acceptAll;
    private List<Integer> white;
    private List<Integer> black;

    public CweFilter(boolean acceptAll, List<Integer> white, List<Integer> black) {
        this.acceptAll = acceptAll;
        // Copies the lists so later changes to the caller's lists do not affect the filter.
        this.white = Lists.newArrayList(white);
        this.black = Lists.newArrayList(black);
    }

    public static CweFilter build(String spec) throws InvalidConfigurationException {
        boolean acceptAll = false;
        List<Integer> white = Lists.newArrayList();
        List<Integer> black = Lists.newArrayList();
        // An empty item, as from an empty spec, makes parseInt throw NumberFormatException.
        for (String id : Splitter.on(",").trimResults().split(spec)) {
            if (id.equals("*")) {
                acceptAll = true;
            } else if (id.startsWith("-")) {
                black.add(Integer.parseInt(id.substring(1)));
            } else {
                white.add(Integer.parseInt(id));
            }
        }
        if (!Sets.intersection(Sets.newTreeSet(white), Sets.newTreeSet(black)).isEmpty()) {
            throw new InvalidConfigurationException("Conflict white / black list in: " + spec);
        }
        return new CweFilter(acceptAll, white, black);
    }

    public boolean accept(Weakness weakness) {
        Optional<Integer> oid = weakness.getCweId();
        if (oid.isPresent()) {
            Integer id = oid.get();
            // The black list only matters with "*": under "*, -563" CWE 476 passes and 563 fails,
            // while "476" passes only 476.
            return white.contains(id) || (acceptAll && !black.contains(id));
        } else {
            // Weaknesses without a CWE id pass only when "*" was given.
            return acceptAll;
        }
    }
}
