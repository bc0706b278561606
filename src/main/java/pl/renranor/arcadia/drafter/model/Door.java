/*
 * Models a door as an overlay segment between two grid nodes, tied to a parent element by index,
 * with an opening type that starts as InwardLeft.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

// Door model class
public class Door extends DrawOverlayElement {
    private Constants.DoorOpeningType openingType = Constants.DoorOpeningType.InwardLeft;

    /**
     * Uses a grid multiplier of 1, so the displayed length equals the grid distance between the
     * two nodes.
     */
    public Door(Point2I node1, Point2I node2, int parentIndex) {
        super(node1, node2, 1, Constants.doorId, parentIndex);
    }

    public Door(Point2I node1, Point2I node2, int implicitGridMultiplier, int parentIndex) {
        super(node1, node2, implicitGridMultiplier, Constants.doorId, parentIndex);
    }


    @Override
    public String toString() {
        return String.format(Locale.US, "<%s | open = %s, door>", super.toString(), openingType);
    }


    public Constants.DoorOpeningType getOpeningType() {
        return openingType;
    }

    public void setOpeningType(Constants.DoorOpeningType openingType) {
        this.openingType = openingType;
    }
}
