/*
 * Immutable record of two flags, docked and car. equals and hashCode use only these two fields.
 */
package com.talvario.drivewell.service.tuple;

public class DockedStateTuple extends Tuple {
    private final boolean isDocked;
    private final boolean isCar;

    public DockedStateTuple(boolean isDocked, boolean isCar) {
        this.isDocked = isDocked;
        this.isCar = isCar;
    }

    @Override
    public String toString() {
        return "DockedStateTuple{" +
                "isDocked=" + isDocked +
                ", isCar=" + isCar + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DockedStateTuple that = (DockedStateTuple) o;

        if (isDocked != that.isDocked) return false;
        return isCar == that.isCar;
    }

    @Override
    public int hashCode() {
        // Worked values: (true, true) gives 31*1+1 = 32, (true, false) gives 31, (false, true)
        // gives 1 and (false, false) gives 0, so the four states hash apart.
        int result = (isDocked ? 1 : 0);
        result = 31 * result + (isCar ? 1 : 0);
        return result;
    }
}
