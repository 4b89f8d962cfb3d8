/*
 * Names a heap allocation by the CFA edge that performs it and a sequence number that separates
 * several allocations at that edge. Sites sort by edge id, and by sequence when both hold the same
 * edge object. toString renders the site as E<id>(<sequence>).
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;

public class AllocationSite implements Comparable<AllocationSite> {
    private final CFAEdge site;
    private final long sequence;

    private AllocationSite(CFAEdge site, long sequence) {
        // The assert runs only with assertions enabled; otherwise a null edge is stored and fails
        // later in compareTo or toString.
        assert (site != null);
        this.site = site;
        this.sequence = sequence;
    }

    public static AllocationSite of(CFAEdge edge, long sequence) {
        return new AllocationSite(edge, sequence);
    }

    @Override
    public int compareTo(AllocationSite that) {
        // The edges are compared by reference: E3(1) against E3(2) on one edge object gives a
        // negative result; across different edge objects only the ids count and the sequence is
        // ignored.
        if (this.site == that.site) {
            return Long.compare(this.sequence, that.sequence);
        } else {
            return Long.compare(this.site.getId(), that.site.getId());
        }
    }

    @Override
    public String toString() {
        return "E" + site.getId() + "(" + sequence + ")";
    }
}
