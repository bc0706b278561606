package pl.renranor.arcadia.drafter.bluetooth.actions;

import pl.renranor.arcadia.drafter.bluetooth.BluetoothTools;

/**
 * Represents direction action. When performed
 * change the direction on a drawing.
 */
public class DirectionAction extends BluetoothAction {
    /**
     * Creates an instance of DirectionAction
     * @param listener bluetooth callback
     * @param angle angle that represents the direction in which we want to rotate the drawing
     */
    public DirectionAction(BluetoothTools.OnBluetoothInteractionListener listener, float angle) {
        super(listener);
        // The angle is passed on unchanged. There is no range check or unit conversion here.
        this.angle = angle;
    }

    private float angle;

    /**
     * Performs some action on callback function
     */
    @Override
    public void perform() {
        // Each call delivers the same stored angle again.
        listener.onDirectionAngleReceived(angle);
    }

    public float getAngle() { return angle; }
}
