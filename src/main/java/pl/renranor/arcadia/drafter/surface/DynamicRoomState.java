/*
 * Groups the state that changes while a room is being drawn: the camera, the drawing mode, the
 * modification state and a stack of user actions.
 */
package pl.renranor.arcadia.drafter.surface;

import java.util.Stack;

import pl.renranor.arcadia.drafter.interaction.UserAction;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawingModeState;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.ModificationState;
import pl.renranor.arcadia.drafter.surface.Grid.CameraState;

/**
 * Stores room state parameters (these variable during room development).
 */
public class DynamicRoomState
{
    /**
     * The constructor leaves this null, and unlike the other fields it is not final, so it must be
     * assigned before use.
     */
    public CameraState cameraState;
    public final DrawingModeState drawingModeState;
    public final ModificationState modState;
    public final Stack<UserAction> actions;

    public DynamicRoomState()
    {
        drawingModeState = new DrawingModeState();
        modState = new ModificationState();
        actions = new Stack<>();
    }
}
