/*
 * Reduces a site to its weakness, message and edge, so equal signatures mark the same finding;
 * equals and hashCode use the same three fields, which keeps hash-based grouping consistent.
 */
package cn.edu.valtarix.tsmart.report.trace.signature;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.report.trace.site.TargetSite;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

import java.util.Objects;

/**
 * A site is the same finding as another when weakness, message and edge are the same.
 */
public class DefaultSignature implements Signature {

	private final Weakness weakness;
	private final String message;
	private final CFAEdge edge;

	public DefaultSignature(TargetSite site) {
		this.weakness = site.getWeakness();
		this.message = site.getMessage();
		this.edge = site.getEdge();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DefaultSignature)) return false;
		DefaultSignature that = (DefaultSignature) o;
		// Weakness is compared by identity, message and edge by equals, so a null message or edge
		// matches only another null.
		return weakness == that.weakness && Objects.equals(message, that.message)
			&& Objects.equals(edge, that.edge);
	}

	@Override
	public int hashCode() {
		return Objects.hash(weakness, message, edge);
	}
}
