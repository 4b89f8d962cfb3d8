/*
 * Common base for witness sections: holds the optional hint element and requires each subclass to
 * expose its orientation object and a deep clone.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1.section;

import org.simpleframework.xml.Element;

public abstract class AbstractSection implements Cloneable {

    @Element(required = false)
    protected String hint;

    @Override
    public abstract String toString();

    public abstract Object getOrientation();

    public abstract String getHint();

    @Override
    public abstract AbstractSection clone();


}
