/*
 * A supplementation that records an expression's source text and, optionally, its type. Content is
 * a required XML element and type is optional. The one-argument constructor binds its parameter to
 * the "content" element, so the XML reader can build an instance from that value alone.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.supplementation;

import org.simpleframework.xml.Element;

public class Expression implements ISupplementation {
	@Element
	private String content;
	@Element(required = false)
	private String type;
	
	public Expression() {}
	
	public Expression(@Element(name = "content")String pContent) {
		this.content = pContent;
		this.type = null;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String pType) {
		this.type = pType;
	}
	
	@Override
	public String getDescription() {
		// An unset type shows as "null", e.g. "expression: a+b of null", whereas toString leaves
		// it out.
		return "expression: " + content + " of " + type;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[expression:");
		sb.append(" content: " + content + ";");
		if(type != null) sb.append(" type: " + type + ";");
		sb.append("]");
		return sb.toString();
	}
}
