/*
 * A supplementation naming an identifier, with an optional type and value. Name is a required XML
 * element and the constructor binds it by that name. Type and value start null and are set
 * afterwards. getDescription always prints all three fields, while toString skips the unset ones.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.supplementation;

import org.simpleframework.xml.Element;

public class Identifier implements ISupplementation {
	@Element
	private String name;
	@Element(required = false)
	private String type;
	@Element(required = false)
	private String value;
	
	public Identifier() {}
	
	public Identifier(@Element(name = "name") String pName) {
		this.name = pName;
		this.type = null;
		this.value = null;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setType(String pType) {
		this.type = pType;
	}
	
	public void setValue(String pValue) {
		this.value = pValue;
	}
	
	@Override
	public String getDescription() {
		// Unset parts print as "null": name "x", type "int" and no value give "identifier: x of
		// int with value of null".
		return "identifier: " + name + " of " + type + " with value of " + value;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[identifier:");
		sb.append(" name: " + name + ";");
		// Only the fields that are set are printed, e.g. "[identifier: name: x; type: int;]".
		if(type != null) sb.append(" type: " + type + ";");
		if(value != null) sb.append(" value: " + value.toString() + ";");
		sb.append("]");
		return sb.toString();
	}
}
