/*
 * Models a window as a two-node overlay element tagged with the window id and a distance from the
 * surface. It adds a height above the surface that starts at -1 until set.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

/**
 * Represents a window.
 */
public class Window extends DrawOverlayElement
{
    private int heightFromSurfaceMM;

    public Window(Point2I firstNode, Point2I secondNode, int distFromSurfaceMM)
    {
        // Level 1 here matches the default surface layer used by Wall's two-point constructor.
        super(firstNode, secondNode, 1, Constants.windowId, distFromSurfaceMM);
        // Starts at -1, as Wall's thickness and height do; toString prints it under sH.
        heightFromSurfaceMM = -1;
    }

    public Window(Point2I firstNode, Point2I secondNode, int level, int distFromSurfaceMM)
    {
        super(firstNode, secondNode, level, Constants.windowId, distFromSurfaceMM);
        heightFromSurfaceMM = -1;
    }

    @Override
    public String toString()
    {
        return String.format(
                Locale.US, "<%s | sH = %d, window>", super.toString(), heightFromSurfaceMM
        );
    }

    // setters and getters

    public int getHeightFromSurfaceMM()
    {
        return heightFromSurfaceMM;
    }

    public void setHeightFromSurfaceMM(int heightFromSurfaceMM)
    {
        this.heightFromSurfaceMM = heightFromSurfaceMM;
    }
}
