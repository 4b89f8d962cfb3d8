/*
 * Holds one weakness kind read from or written to XML as a weakness element, with a required name
 * attribute and an optional description. Equality and hashing use both fields, while the string
 * form shows only the name.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1;

import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A kind of weakness a report may hold, named as the results' weakness attribute names it.
 */
@Root(name = "weakness")
public class WeaknessInfo implements Cloneable {

    /**
     * A required attribute, so reading an element without a name fails.
     */
    @Attribute
    private String name;

    /**
     * The description may be absent from the XML, which leaves it null.
     */
    @Attribute(required = false)
    private String desc;

    public WeaknessInfo() {
    }

    public WeaknessInfo(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public WeaknessInfo clone() {
        // The two strings are immutable, so sharing them still gives an independent copy.
        return new WeaknessInfo(name, desc);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WeaknessInfo that = (WeaknessInfo) o;
        // Objects.equals counts two null descriptions as equal.
        return Objects.equals(name, that.name) && Objects.equals(desc, that.desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, desc);
    }

    @Override
    public String toString() {
        // Two kinds with the same name but different descriptions print alike even though they are
        // not equal.
        return name;
    }
}
