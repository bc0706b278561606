/*
 * Base for drawing elements spanning two grid nodes, keeping a grid-space length and a displayed
 * length in millimetres. Only refreshLength assigns the grid length, from the node distance; the
 * displayed length is that divided by implicitGridMultiplier, except after setLength, which keeps
 * the typed value because node 2 snaps to integer grid points. Node setters and shifts refresh
 * both values, while flipNodes leaves them alone since swapping ends keeps the distance. Equality
 * is by id; arePositionsEqual accepts endpoints in either order.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.interfaces.HasLength;
import pl.renranor.arcadia.drafter.surface.GeometryTools;
import pl.renranor.arcadia.drafter.surface.Point2F;
import pl.renranor.arcadia.drafter.surface.Point2I;
import pl.renranor.arcadia.drafter.utility.MathUtil;

import timber.log.Timber;

public abstract class DrawElement2Point extends DrawElement implements HasLength {
    private final Constants.DrawElementParentType parentClass = Constants.DrawElementParentType.MultiPointDrawElement;

    /**
     * Grid units per displayed millimetre; with 10, nodes 50 grid units apart show 5 mm.
     */
    private final int implicitGridMultiplier;

    private float length = Constants.noLength;
    private float displayedLengthMM = Constants.noLength;

    private Point2I node1Pos;
    private Point2I node2Pos;


    public DrawElement2Point(Point2I node1Pos, Point2I node2Pos, int implicitGridMultiplier, String idPrefix) {
        super(idPrefix);

        this.node1Pos = new Point2I(node1Pos);
        this.node2Pos = new Point2I(node2Pos);
        this.implicitGridMultiplier = implicitGridMultiplier;

        // Set element length on creation
        refreshLength(true);
    }


    public Constants.DrawElementParentType getParentType() {
        return parentClass;
    }

    @Override
    public boolean equals(Object object) {
        if(object == null || getClass() != object.getClass()) {
            return false;
        }

        DrawElement2Point elem = (DrawElement2Point) object;

        return this.id.equals(elem.id);
    }

    public boolean arePositionsEqual(DrawElement2Point other) {
        return (this.node1Pos.equals(other.node1Pos) && this.node2Pos.equals(other.node2Pos)) ||
                (this.node1Pos.equals(other.node2Pos) && this.node2Pos.equals(other.node1Pos));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s %s, L = %.2f", node1Pos.toString(), node2Pos.toString(),
                MathUtil.roundFloat(length));
    }


    public Point2I getNode1Pos() {
        return node1Pos;
    }

    public void setNode1Pos(Point2I node1Pos) {
        this.node1Pos = new Point2I(node1Pos);

        refreshLength(true);
    }

    public Point2I getNode2Pos() {
        return node2Pos;
    }

    public void setNode2Pos(Point2I node2Pos) {
        this.node2Pos = new Point2I(node2Pos);

        refreshLength(true);
    }

    // Swap node order, which reverses the node angle
    public void flipNodes() {
        Point2I temp = new Point2I(node1Pos);
        node1Pos = node2Pos;
        node2Pos = temp;
    }

    // Return list of all nodes belonging to given 2-point elements
    public static List<Point2I> getFullNodesListNoDuplicates(List<? extends DrawElement2Point> elements) {
        Set<Point2I> uniqueNodes = new HashSet<>();

        for (DrawElement2Point e : elements) {
            uniqueNodes.add(e.getNode1Pos());
            uniqueNodes.add(e.getNode2Pos());
        }

        return new ArrayList<>(uniqueNodes);
    }



    @Override
    public float getLength() {
        return length;
    }

    @Override
    public void setLength(float newLengthMM) {
        // Non-positive lengths are logged and leave the element unchanged.
        if(newLengthMM <= 0.0f) {
            Timber.e("Bad new element length = %f", newLengthMM);

            return;
        }

        // Keeps the exact typed value; refreshLength(false) below then updates only the grid
        // length, which may differ slightly after rounding.
        displayedLengthMM = newLengthMM;

        // Change grid position using displayed value
        this.node2Pos = getShiftedEndpoint(displayedLengthMM * implicitGridMultiplier);
        refreshLength(false);
    }

    public float getDisplayedLengthMM() {
        return displayedLengthMM;
    }

    private void refreshLength(boolean modifyDisplayedLength) {
        length = node1Pos.calcEuclideanDistance(node2Pos);

        if(modifyDisplayedLength) {
            // Example: nodes offset by (3, 4) give length 5, and with multiplier 5 the displayed
            // length is 1 mm.
            displayedLengthMM = length / implicitGridMultiplier;
        }

        Timber.d("Refreshed length = %f, displayed = %f mm", length, displayedLengthMM);
    }

    // Shift selected nodes by given vector; displayed length is kept only when both nodes move
    public void shiftPosition(Point2I vec, boolean node1, boolean node2) {
        if(node1) {
            Timber.i("Shifting 1st node by: %s (elem = %s)", vec, this);
            this.node1Pos.addToPoint(vec);
        }
        if(node2) {
            Timber.i("Shifting 2nd node by: %s (elem = %s)", vec, this);
            this.node2Pos.addToPoint(vec);
        }

        // Moving both nodes by one vector keeps their distance, so the displayed value survives;
        // moving a single node recomputes it from the new distance.
        if(node1 && node2) {
            refreshLength(false);
        } else {
            refreshLength(true);
        }

        Timber.i("Shift finished, elem = %s", this);
    }

    /**
     * Places the chosen node at offset and the other at offset plus the current grid length, both
     * through GeometryTools with the same vectors, then refreshes only the grid length.
     */
    public void shiftOnOffset(float offset, boolean inside, boolean firstNode, Point2I vec, Point2I angleProxyVec) {
        if(firstNode) {
            node1Pos = GeometryTools.calcPointOnOffset(offset, inside, vec, angleProxyVec);
            node2Pos = GeometryTools.calcPointOnOffset(offset + length, inside, vec, angleProxyVec);
        } else {
            node2Pos = GeometryTools.calcPointOnOffset(offset, inside, vec, angleProxyVec);
            node1Pos = GeometryTools.calcPointOnOffset(offset + length, inside, vec, angleProxyVec);
        }

        refreshLength(false);
    }

    public Point2I calcCenter() {
        Point2F center = new Point2F(node1Pos);
        center.addToPoint(node2Pos);
        center.dividePoint(2.0f);

        return new Point2I(center);
    }

    public float calcNodeAngle() {
        float dX = node1Pos.x - node2Pos.x;
        float dY = node1Pos.y - node2Pos.y;

        // atan2 returns values in (-180, 180] degrees, so angle lies in [90, 450) here and in [0,
        // 360) after the modulo. Example: node 1 at (0,0), node 2 at (10,0) gives dX = -10, atan2
        // = 180, angle 90.
        float angle = 270 - (float) Math.toDegrees(Math.atan2(dY, dX));
        if(angle < 0) {
            Timber.e("Angle cannot be negative");
        }
        angle %= 360.0f;

        return angle;
    }

    // Calculate new node 2 position, for given element length (L), it depends on grid multiplier
    public Point2I getNewLengthEndpoint(float newLength) {
        // Returns null for non-positive lengths, so callers must check the result.
        if(newLength <= 0.0f) {
            Timber.e("Bad new element length = %f", newLength);

            return null;
        }

        // Converts millimetres to grid units; with multiplier 10, a 30 mm request puts node 2 at
        // 300 grid units from node 1 along the current direction.
        return getShiftedEndpoint(newLength * implicitGridMultiplier);
    }

    private Point2I getShiftedEndpoint(float newLengthGrid) {
        float dX = node2Pos.x - node1Pos.x;
        float dY = node2Pos.y - node1Pos.y;

        float currentLength = length;

        // Scales the unit direction to the new length and rounds each axis; nodes (0,0) and
        // (30,40), length 50, newLengthGrid 100 give shift (60, 80). If both nodes coincide, 0/0
        // gives NaN and Math.round returns 0, so node 2 lands on node 1.
        int shiftX = Math.round(dX / currentLength * newLengthGrid);
        int shiftY = Math.round(dY / currentLength * newLengthGrid);

        Timber.i("Shifted 2nd endpoint by: (%d, %d) (L = %f)", shiftX, shiftY, newLengthGrid);

        // New 2nd node position, measured from the 1st node
        return new Point2I(node1Pos.x + shiftX, node1Pos.y + shiftY);
    }

}
