package cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation;

import org.simpleframework.xml.Element;

/**
 * File and function shared by every kind of location. The file is a required XML element; the
 * function may be empty (unknown), which reads back as "".
 */
public abstract class AbstractOrientation {
	@Element
	protected String file;
	@Element(required = false)
	protected String function = "";
	
	public AbstractOrientation() {}
	
	public String getFile() {
		return file;
	}
	
	public String getFunction() {
		return function;
	}
		
	@Override
	public abstract String toString();
}
