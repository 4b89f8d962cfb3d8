/*
 * Marks a single source position with an optional hint as one witness step; equality and hashing
 * cover both the position and the hint.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1.section;

import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Position;

import java.util.Objects;

import org.simpleframework.xml.Element;

public class Location extends AbstractSection {

    @Element
    private Position position;


    public Location() {
    }

    public Location(Position position, String hint) {
        this.position = position;
        this.hint = hint;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    @Override
    public String getHint() {
        return hint;
    }

    @Override
    public Object getOrientation() {
        return position;
    }

    @Override
    public String toString() {
        // Assumes position is non-null; with hint h it prints LOCATION::[position: …, hint: h],
        // and a null hint prints as null.
        StringBuilder sb = new StringBuilder();
        sb.append("LOCATION::[");
        sb.append("position: " + position.toString());
        sb.append(", hint: ");
        sb.append(hint);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public Location clone() {
        // The position is cloned too, so changing the copy leaves the original alone; position
        // must be non-null.
        return new Location(this.position.clone(), this.hint);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Exact class comparison keeps equals symmetric: an instance of any other class, including
        // Transfer, never equals a Location.
        if (getClass() != o.getClass()) {
            return false;
        }

        Location that = (Location) o;
        return Objects.equals(position, that.position) &&
                Objects.equals(hint, that.hint);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; with both fields null it yields 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((position == null) ? 0 : position.hashCode());
        result = prime * result + ((hint == null) ? 0 : hint.hashCode());
        return result;
    }

}
