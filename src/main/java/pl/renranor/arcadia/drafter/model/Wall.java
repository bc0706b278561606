package pl.renranor.arcadia.drafter.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

import timber.log.Timber;

/**
 * Represents a wall. Walls keep a list of child elements together with their offsets
 * from the wall nodes.
 */
public class Wall extends DrawElement2Point
{
    /**
     * children and childOffsets are parallel lists: entry i of one belongs to entry i of the
     * other, so every add, remove and clear must touch both at the same index.
     */
    private final List<WallChildPair> children;
    private final List<WallOffsetTriplet> childOffsets;
    private String material;
    private int thicknessMM;
    private int heightMM;

    public Wall(Point2I firstNode, Point2I secondNode)
    {
        this(firstNode, secondNode, 1);
    }

    public Wall(Point2I firstNode, Point2I secondNode, int surfaceLayer)
    {
        super(firstNode, secondNode, surfaceLayer, Constants.wallId);
        children = new ArrayList<>();
        childOffsets = new ArrayList<>();
        material = "";
        // -1 means thickness and height have not been set yet.
        thicknessMM = -1;
        heightMM = -1;
    }

    @Override
    public String toString()
    {
        return String.format(
                Locale.US,
                "<%s | wall, #ch = %d, mat = %s, th = %d>",
                super.toString(),
                children.size(),
                material,
                thicknessMM
        );
    }

    // setters and getters

    public List<WallChildPair> getChildren()
    {
        // This returns the live list, so changing it directly can break the pairing with
        // childOffsets that addChild and removeChild check.
        return children;
    }

    public List<WallOffsetTriplet> getChildOffsets()
    {
        return childOffsets;
    }

    /**
     * Adds a child and its offsets. The child is rejected if the offsets are missing
     * or negative.
     *
     * @param iChild index of the new child
     * @param elementType type of the child
     * @param offsetTriplet new offsets
     */
    public void addChild(
            int iChild, Constants.DrawElementType elementType, WallOffsetTriplet offsetTriplet
    )
    {
        // If the lists have already drifted apart, the child is refused so the mismatch cannot
        // grow.
        if(children.size() != childOffsets.size())
        {
            Timber.e("Bad children list sizes");
            return;
        }

        // A zero offset is accepted; only null or negative offsets are rejected.
        if(offsetTriplet == null || offsetTriplet.offsetFromFirstNode < 0
                || offsetTriplet.offsetFromSecondNode < 0)
        {
            Timber.e("Bad offsets");
            return;
        }

        Timber.i("Added child [%d, %s], offsets = %s", iChild, elementType, offsetTriplet);

        // Duplicates are not rejected, so the same index and type can be added more than once.
        children.add(new WallChildPair(iChild, elementType));
        childOffsets.add(offsetTriplet);
    }

    /**
     * Removes a child from list.
     *
     * @param iChild index of the child
     * @param elementType child's type
     * @return true iff the child was found and removed
     */
    public boolean removeChild(int iChild, Constants.DrawElementType elementType)
    {
        if(children.size() != childOffsets.size())
        {
            Timber.e("Bad children list sizes");
            return false;
        }

        // Only the first matching entry is removed; any duplicates stay.
        for(int i = 0; i < children.size(); i++)
        {
            WallChildPair ch = children.get(i);
            if(ch.iChild == iChild && ch.elementType == elementType)
            {
                // Removing by int position takes out the same slot in both lists.
                children.remove(i);
                childOffsets.remove(i);

                return true;
            }
        }

        return false;
    }

    /** Removes all children. */
    public void clearAllChildren()
    {
        children.clear();
        childOffsets.clear();
    }

    /**
     * Updates offsets of a specified child.
     *
     * @param iChild index of the child
     * @param elementType child's type
     * @param offsetTriplet new offsets
     * @return true iff the child was found and its offsets were updated
     */
    public boolean updateOffsets(
            int iChild, Constants.DrawElementType elementType, WallOffsetTriplet offsetTriplet
    )
    {
        // The triplet must be non-null, since its fields are read before anything else.
        if(offsetTriplet.offsetFromFirstNode < 0 || offsetTriplet.offsetFromSecondNode < 0)
        {
            Timber.e("Negative offsets are not allowed");
            return false;
        }

        for(int i = 0; i < children.size(); i++)
        {
            WallChildPair ch = children.get(i);
            // Only the first matching entry gets the new offsets.
            if(ch.iChild == iChild && ch.elementType == elementType)
            {
                childOffsets.set(i, offsetTriplet);
                return true;
            }
        }

        return false;
    }

    public String getMaterial()
    {
        return material;
    }

    public void setMaterial(String material)
    {
        this.material = material;
    }

    public int getThicknessMM()
    {
        return thicknessMM;
    }

    public void setThicknessMM(int thicknessMM)
    {
        this.thicknessMM = thicknessMM;
    }

    public int getHeightMM()
    {
        return heightMM;
    }

    public void setHeightMM(int heightMM)
    {
        this.heightMM = heightMM;
    }

    @Override
    public void shiftPosition(
            Point2I shift, boolean isThisFirstDraggedNode, boolean isThisSecondDraggedNode
    )
    {
        Timber.i(
                "Wall shift: %s, 1st = %b, 2nd = %b, #children = %d",
                shift, isThisFirstDraggedNode, isThisSecondDraggedNode, children.size()
        );

        // The override only logs; the stored child offsets are not changed here.
        super.shiftPosition(shift, isThisFirstDraggedNode, isThisSecondDraggedNode);
    }
}
