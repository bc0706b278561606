package pl.renranor.arcadia.drafter.bluetooth.actions;

import pl.renranor.arcadia.drafter.bluetooth.BluetoothTools;

/**
 * Represents measurement action. When performed saves a point on a drawing
 */
public class MeasurementAction extends BluetoothAction {
    /**
     * Creates an instance of MeasurementAction
     * @param listener bluetooth callback
     * @param lengthMM length in millimeters that represents the length of the slot that we want to save on a drawing
     */
    public MeasurementAction(BluetoothTools.OnBluetoothInteractionListener listener, float lengthMM) {
        super(listener);
        // The length stays in millimetres and is passed on unchanged, with no rounding or
        // validation.
        this.lengthMM = lengthMM;
    }

    private float lengthMM;

    /**
     * Performs some action on callback function
     */
    @Override
    public void perform() {
        // Each call delivers the same stored length again, so calling perform() twice saves two
        // points.
        listener.onMeasurementReceived(lengthMM);
    }

    public float getLengthMM() { return lengthMM; }
}
