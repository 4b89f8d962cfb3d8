/*
 * Base of the witness sections that FaultResult lists. It holds an orientation, written as a
 * "position" or "area" element chosen by its class, and an optional list of supplementations
 * nested under a "supplementation" element, each tagged "identifier" or "expression". Subclasses
 * supply toString. Equality needs the same runtime class plus equal orientation and
 * supplementation.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.section;

import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.AbstractOrientation;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Area;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Position;
import cn.edu.valtarix.tsmart.tool.bd.report.supplementation.Expression;
import cn.edu.valtarix.tsmart.tool.bd.report.supplementation.ISupplementation;
import cn.edu.valtarix.tsmart.tool.bd.report.supplementation.Identifier;

import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Path;

public abstract class AbstractSection {
	@ElementUnion({
		@Element(name = "position", type = Position.class),
		@Element(name = "area", type = Area.class)
	})
	protected AbstractOrientation orientation;
	/**
	 * Not required when reading, and the field has no initializer, so code using
	 * getSupplementation must allow null.
	 */
	@ElementListUnion({
		@ElementList(entry = "identifier", inline = true, type = Identifier.class, required = false),
		@ElementList(entry = "expression", inline = true, type = Expression.class, required = false)
	})
	@Path("supplementation")
	protected List<ISupplementation> supplementation;
	
	public AbstractSection() {}
	
	public AbstractOrientation getOrientation() {
		return orientation;
	}
	
	public List<ISupplementation> getSupplementation() {
		return supplementation;
	}
	
	@Override
	public abstract String toString();

	/**
	 * Sections of the same class are equal when orientation and supplementation are.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The getClass check means two sections of different subclasses are never equal, even with
		// identical orientation and supplementation.
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		AbstractSection that = (AbstractSection) obj;
		return Objects.equals(this.orientation, that.orientation)
				&& Objects.equals(this.supplementation, that.supplementation);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields and uses the same two fields as equals.
		return Objects.hash(orientation, supplementation);
	}
}
