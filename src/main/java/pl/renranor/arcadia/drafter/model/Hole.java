/*
 * Models a hole in the surface as a two-point overlay element tagged with Constants.holeId, adding
 * a height above the surface in millimetres.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

/**
 * Class representing a hole in the surface
 */
public class Hole extends DrawOverlayElement {

    /**
     * Height from the surface in millimetres
     */
    private int heightFromSurfaceMM = -1;

    /**
     * Defaults the thickness to 1 when the caller gives none.
     */
    public Hole(Point2I start, Point2I stop, int id) {
        super(start, stop, 1, Constants.holeId, id);
    }

    public Hole(Point2I start, Point2I stop, int thick, int id) {
        super(start, stop, thick, Constants.holeId, id);
    }

    @Override
    public String toString() {

        return String.format(Locale.US, "<%s | sH = %d, hole>",
            super.toString(), this.heightFromSurfaceMM);
    }

    /**
     * Returns -1 while unset; ElementProperties skips that value when reading and writes -1 back
     * when property3 is -1.
     */
    public int getHeightFromSurfaceMM() {
        return heightFromSurfaceMM;
    }

    public void setHeightFromSurfaceMM(int heightFromSurfaceMM) {
        this.heightFromSurfaceMM = heightFromSurfaceMM;
    }
}
