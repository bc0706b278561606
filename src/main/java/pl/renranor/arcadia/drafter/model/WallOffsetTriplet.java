/*
 * Stores how far a wall child sits from each wall node and which child node the first offset
 * belongs to. Wall keeps one per child, in a list parallel to its children, and refuses negative
 * offsets on add and update. The serialized names set the JSON keys Gson reads and writes.
 */
package pl.renranor.arcadia.drafter.model;

import com.google.gson.annotations.SerializedName;

import pl.renranor.arcadia.drafter.utility.Triplet;

/**
 * An offset triplet of
 * (offsetFromFirstWallNodeToCloserChildNode, offsetFromSecondWallNodeToCloserChildNode,
 * doesFirstChildNodeHaveFirstOffset).
 */
public class WallOffsetTriplet
{
    @SerializedName("offsetFromFirstWallNodeToCloserChildNode")
    public float offsetFromFirstNode;

    @SerializedName("offsetFromSecondWallNodeToCloserChildNode")
    public float offsetFromSecondNode;

    /**
     * Tells if the first child node has the first offset. If not - the second child node
     * has the first offset.
     */
    @SerializedName("doesFirstChildNodeHaveFirstOffset")
    public boolean isFirstNodeOffset;

    public WallOffsetTriplet(
            float offsetFromFirstNode, float offsetFromSecondNode, boolean isFirstNodeOffset
    )
    {
        this.offsetFromFirstNode = offsetFromFirstNode;
        this.offsetFromSecondNode = offsetFromSecondNode;
        this.isFirstNodeOffset = isFirstNodeOffset;
    }

    /**
     * Each element is unboxed, so a null element throws a NullPointerException here.
     */
    public WallOffsetTriplet(Triplet<Float, Float, Boolean> triplet)
    {
        this.offsetFromFirstNode = triplet.elem1;
        this.offsetFromSecondNode = triplet.elem2;
        this.isFirstNodeOffset = triplet.elem3;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null || getClass() != obj.getClass())
            return false;

        WallOffsetTriplet objP = (WallOffsetTriplet) obj;

        // Floats are compared with ==, so a NaN offset never equals itself, while 0.0 and -0.0
        // count as equal.
        return
                offsetFromFirstNode == objP.offsetFromFirstNode &&
                offsetFromSecondNode == objP.offsetFromSecondNode &&
                isFirstNodeOffset == objP.isFirstNodeOffset;
    }

    @Override
    public String toString()
    {
        return String.format(
                "(%s, %s, %s)",
                offsetFromFirstNode, offsetFromSecondNode, isFirstNodeOffset
        );
    }
}
