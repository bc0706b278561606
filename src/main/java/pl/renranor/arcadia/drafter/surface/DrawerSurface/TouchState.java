package pl.renranor.arcadia.drafter.surface.DrawerSurface;

import pl.renranor.arcadia.drafter.surface.Point2F;
import pl.renranor.arcadia.drafter.surface.Point2I;

/**
 * Pointer state kept between touch events.
 */
public class TouchState {
    DrawerSurfaceView.InputModeType inputMode = DrawerSurfaceView.InputModeType.Panning;

    /** Represents the position of the pointer on screen after last onTouch* event. */
    Point2F curPos;

    /** Represents the focus point that was used to make last zoom. */
    Point2I scaleAbsFocus;
    Point2F scaleScrFocus;

    boolean gestureConsumed;

    /**
     * The constructor delegates to clear, so the initial state and the reset state are the same:
     * nulls, unconsumed, Panning.
     */
    TouchState() { clear(); }

    void clear() {
        curPos = null;
        scaleAbsFocus = null;
        scaleScrFocus = null;
        gestureConsumed = false;

        inputMode = DrawerSurfaceView.InputModeType.Panning;
    }
}
