/*
 * Holds one reported fault: a severity, a confidence, a label string and a witness list of
 * sections that trace the fault. The XML library writes id, severity, confidence and label as
 * attributes, and writes each witness entry inline as a "location" or "transfer" element. The full
 * constructor leaves id at -1, and the Report constructor later sets it to the result's position
 * in its list. Equality and hashing ignore id, so two results that differ only in numbering
 * compare equal.
 */
package cn.edu.valtarix.tsmart.tool.bd.report;

import cn.edu.valtarix.tsmart.tool.bd.report.section.AbstractSection;
import cn.edu.valtarix.tsmart.tool.bd.report.section.Location;
import cn.edu.valtarix.tsmart.tool.bd.report.section.TransferRelation;

import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class FaultResult {
	@Attribute
	private int id;
	@Attribute
	private Severity severity;
	@Attribute
	private Confidence confidence;
	@Attribute
	private String weakness;
	/**
	 * The element's class picks the tag when writing (Location gives "location", TransferRelation
	 * gives "transfer"), and the tag picks the class when reading; inline means there is no
	 * wrapping list element.
	 */
	@ElementListUnion({
		@ElementList(entry = "location", inline = true, type = Location.class),
		@ElementList(entry = "transfer", inline = true, type = TransferRelation.class)
	})
	private List<AbstractSection> witness;
	
	public enum Severity {STYLE, WARNING, ERROR};
	public enum Confidence {MAY, MUST};
	
	/**
	 * Leaves every field at its default, so id is 0 and witness is null until the XML reader fills
	 * the annotated fields.
	 */
	public FaultResult() {}
	
	public FaultResult(Severity pSeverity, Confidence pConfidence, String pWeakness, 
			List<AbstractSection> pList) {
		// -1 marks a result that has not been numbered yet; Report replaces it with the list
		// index.
		this.id = -1;
		this.severity = pSeverity;
		this.confidence = pConfidence;
		this.weakness = pWeakness;
		this.witness = pList;
	}
	
	public int getId() {
		return id;
	}
	
	public Severity getSeverity() {
		return severity;
	}
	
	public Confidence getConfidence() {
		return confidence;
	}
	
	public String getWeakness() {
		return weakness;
	}
	
	public List<AbstractSection> getWitness() {
		return witness;
	}
	
	public void setId(int pId) {
		this.id = pId;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Severity and confidence must be non-null here; a null label prints as "null", giving
		// e.g. "[ERROR][MUST][null][list: a, b]".
		sb.append("[" + severity.toString() + "]");
		sb.append("[" + confidence.toString() + "]");
		sb.append("[" + weakness + "]");
		
		if(witness != null) {
			sb.append("[list: ");
			for(int i = 0; i < witness.size(); i++) {	
				sb.append(witness.get(i).toString());
				// The separator goes only between elements, so two sections print "a, b" and an
				// empty witness list prints "[list: ]".
				if(i != witness.size() - 1) sb.append(", ");
			}
			sb.append("]");
		}
		
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		FaultResult that = (FaultResult) obj;
		// Witness lists compare element by element in order, using each section's equals; id is
		// deliberately not part of the comparison.
		if (Objects.equals(this.severity, that.severity) 
				&& Objects.equals(this.confidence, that.getConfidence())
				&& Objects.equals(this.weakness, that.weakness) 
				&& Objects.equals(this.witness, that.witness)) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes exactly the four fields that equals compares, so equal results get equal hashes
		// whatever their ids.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((severity == null) ? 0 : severity.hashCode());
		result = prime * result
				+ ((confidence == null) ? 0 : confidence.hashCode());
		result = prime * result
				+ ((weakness == null) ? 0 : weakness.hashCode());
		result = prime * result
				+ ((witness == null) ? 0 : witness.hashCode());
		
		return result;
	}
}
