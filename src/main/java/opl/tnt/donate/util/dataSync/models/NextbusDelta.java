/*
 * Holds one change record for a Nextbus item, identified by its tag. Equality and hashing use only
 * the tag. The raw op string is turned into an Operation value.
 */
package opl.tnt.donate.util.dataSync.models;

import java.io.Serializable;

public class NextbusDelta implements Serializable {
    public String tag;
    public int date;
    public int deltaStops;
    public int deltaDirections;
    public String op;

    public String getTag() {
        return tag;
    }

    public int getDate() {
        return date;
    }

    /**
     * Negative counts count as no deltas, the same as zero.
     */
    public boolean hasDeltas() {
        return deltaStops > 0 || deltaDirections > 0;
    }

    public Operation getOperation() {
        if (op == null) {
            return Operation.UNDEFINED;
        } else {
            try {
                // valueOf matches the exact constant name and is case-sensitive, so "add" or an
                // unknown string gives UNDEFINED.
                return Operation.valueOf(op);
            } catch (IllegalArgumentException ex) {
                return Operation.UNDEFINED;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // If the other object is not a delta, or either tag is null, this falls back to identity
        // comparison.
        if (obj == null || !(obj instanceof NextbusDelta)) {
            return super.equals(obj);
        }

        NextbusDelta otherDelta = (NextbusDelta) obj;
        if (otherDelta.getTag() == null || this.getTag() == null) {
            return super.equals(obj);
        } else {
            return otherDelta.getTag().equals(this.getTag());
        }

    }

    @Override
    public int hashCode() {
        // Uses the tag like equals does, so equal deltas always hash the same.
        return this.tag == null ? 0 : this.tag.hashCode();
    }

    public enum Operation {
        DELETE,
        UPDATE,
        ADD,
        NONE,
        UNDEFINED
    }
}
