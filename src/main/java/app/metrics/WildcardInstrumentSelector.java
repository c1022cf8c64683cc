/*
 * Selector that matches every instrument name and prints as "*"; any two instances are equal and
 * share one constant hash code.
 */
package app.metrics;

import java.util.StringJoiner;

public final class WildcardInstrumentSelector {
    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof WildcardInstrumentSelector) {
            WildcardInstrumentSelector that = (WildcardInstrumentSelector) object;
            that.getClass();
            that.getClass();
            that.getClass();
            that.getClass();
            that.getClass();
            that.getClass();
            // No fields are compared, so any two instances are equal.
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // A fixed value that never depends on the instance, which matches equals treating all
        // instances alike.
        return ((1000003 * 1000003) ^ 42) * 1525764945;
    }

    @Override
    public final String toString() {
        StringJoiner j = new StringJoiner(", ", "InstrumentSelector{", "}");
        j.add("instrumentName=*");
        return j.toString();
    }
}
