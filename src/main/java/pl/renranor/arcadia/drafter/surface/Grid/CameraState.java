package pl.renranor.arcadia.drafter.surface.Grid;

import java.util.Set;
import java.util.TreeSet;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.NoTypeElement;
import pl.renranor.arcadia.drafter.model.Room;
import pl.renranor.arcadia.drafter.model.Wall;
import pl.renranor.arcadia.drafter.surface.Point2F;
import pl.renranor.arcadia.drafter.surface.Point2I;

import timber.log.Timber;

/**
 * Holds the state of the camera in a single place.
 * <p>
 * It has camera position, gravity (mean of the room's node positions),
 * scale factor (local size of the meter) and current grid factor (step of the grid).
 */
public class CameraState {
    public Point2F cameraPos = new Point2F(Point2F.Zero);
    Point2F gravity = new Point2F(Point2F.Zero);
    final float defL;
    public float curL;
    int iGridFactor = Constants.defiGridFactor;
    int gridFactorMultiplier = Constants.defiGridMultiplier;
    /**
     * Starts from the gridFactors entry at iGridFactor, scaled by gridFactorMultiplier. Change the
     * index, multiplier and this value together.
     */
    public int gridFactor = Constants.gridFactors[iGridFactor] *
            gridFactorMultiplier;
    final float zoomOutLThreshold;
    final float zoomInLThreshold;

    public CameraState(float defL) {
        this.defL = defL;
        curL = defL;
        // Zoom thresholds are fixed from the default meter size. For example, defL = 100 gives 25
        // for zooming out and 110 for zooming in.
        zoomOutLThreshold = defL / 4.0f;
        zoomInLThreshold = defL * Constants.gridStepInThreshold;
    }

    public int updateGravity(Room room) {
        // A TreeSet counts a node shared by two elements once, and it needs Point2I to be
        // comparable.
        final Set<Point2I> s = new TreeSet<>();
        for (Wall w : room.getWalls()) {
            s.add(w.getNode1Pos());
            s.add(w.getNode2Pos());
        }
        for (final NoTypeElement x : room.getNoTypeElements()) {
            s.add(x.getNode1Pos());
            s.add(x.getNode2Pos());
        }
        gravity = new Point2F(Point2F.Zero);
        for (final Point2I p : s) {
            Timber.d("Gravity adding point: %s", p);
            gravity.addToPoint(p);
        }
        // A room with no nodes keeps gravity at zero instead of dividing by zero.
        if (!s.isEmpty()) {
            gravity.dividePoint(s.size());
        }
        Timber.i("New gravity = %s (#points = %d)", gravity, s.size());
        // Returns the number of distinct node positions used.
        return s.size();
    }

}
