/*
 * Base for drawing elements anchored at one grid point, reporting the one-point parent type.
 * Equality compares ids only, so two elements on the same spot stay distinct unless
 * arePositionEqual is used. A static helper collects the distinct positions of a list of such
 * elements.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

public abstract class DrawElement1Point extends DrawElement {
    private final Constants.DrawElementParentType parentClass = Constants.DrawElementParentType.OnePointDrawElement;

    private Point2I nodePos;


    public DrawElement1Point(Point2I nodePos, String idPrefix) {
        super(idPrefix);
        this.nodePos = new Point2I(nodePos);
    }


    @Override
    public boolean equals(Object object) {
        if(object == null || getClass() != object.getClass()) {
            return false;
        }

        DrawElement1Point elem = (DrawElement1Point)object;

        return this.id.equals(elem.id);
    }

    public boolean arePositionEqual(DrawElement1Point other) {
        return this.nodePos.equals(other.nodePos);
    }

    public Constants.DrawElementParentType getParentType() {
        return parentClass;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s", nodePos.toString());
    }


    public Point2I getNodePos() {
        return nodePos;
    }

    public void setNodePos(Point2I nodePos) {
        // Unlike the constructor, stores the given instance without copying, so later changes to
        // that point move this element.
        this.nodePos = nodePos;
    }


    public static List<Point2I> getFullNodesListNoDuplicates(List<? extends DrawElement1Point> elements) {
        Set<Point2I> uniqueNodes = new HashSet<>();

        for (DrawElement1Point e : elements) {
            uniqueNodes.add(e.getNodePos());
        }

        // Order of the result is undefined because it comes from a HashSet; duplicates are judged
        // by Point2I equals and hashCode.
        return new ArrayList<>(uniqueNodes);
    }
}
