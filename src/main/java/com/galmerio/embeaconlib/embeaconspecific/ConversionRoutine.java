/*
 * Abstract base for conversion routines, holding a name, index, icon name and units flag; its
 * default generate returns null and value prints the low 12 bits of a number in decimal.
 */
package com.galmerio.embeaconlib.embeaconspecific;

// Base Conversion Routine

public abstract class ConversionRoutine {
    public static class returnvalue {
    }
    String name;
    int idx;
    String icon_name;
    boolean alternateunits;

    public boolean setUnits(boolean alternate) {
        alternateunits=alternate;
        return alternateunits;
    }
    public boolean getUnits() { return alternateunits; }

    public byte[] generate(Object... arguments) {
        return null;
    }
    public String value(Number data) {
        int datar=data.intValue();
        // Masks to 12 bits, e.g. 4660 (0x1234) becomes 564.
        datar = datar & 0xFFF;
        return String.format("%d",(datar));
    }

    public abstract int Units();

    public int icon() {
        // Yields 0 when no icon name is set.
        return icon_name!=null ? Utils.getIconResource(icon_name):0;
    }
    public int index() {
        return idx;
    }
    public String getName() {
        return name;
    }
}
