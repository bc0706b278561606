/*
 * Identifies one wall child by its index and element type; Wall matches children on exactly these
 * two fields when removing a child or updating its offsets.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;

/**
 * Holds the child index and the element type.
 */
public class WallChildPair
{
    public int iChild;
    public Constants.DrawElementType elementType;

    public WallChildPair(int iChild, Constants.DrawElementType elementType)
    {
        this.iChild = iChild;
        this.elementType = elementType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null || getClass() != obj.getClass())
            return false;

        WallChildPair objP = (WallChildPair) obj;

        // Equal only when both the index and the enum constant match; a subclass instance never
        // equals a WallChildPair.
        return iChild == objP.iChild && elementType == objP.elementType;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.US, "(%d, %s)", iChild, elementType);
    }
}
