package cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation;

import org.simpleframework.xml.Element;

/**
 * File and function shared by every kind of location; both are required XML elements.
 */
public abstract class AbstractOrientation {
	@Element
	protected String file;
	@Element
	protected String function;
	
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
