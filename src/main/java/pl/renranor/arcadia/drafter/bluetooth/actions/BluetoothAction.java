package pl.renranor.arcadia.drafter.bluetooth.actions;

import pl.renranor.arcadia.drafter.bluetooth.BluetoothTools;

/**
 * Represents action that can be sent to callback function of the bluetooth device.
 * This action can be for example saving a measurement slot on a drawing
 */
public abstract class BluetoothAction {
    //callback function
    BluetoothTools.OnBluetoothInteractionListener listener;

    /**
     * Initializes object with bluetooth callback function
     * @param listener bluetooth callback
     */
    BluetoothAction(BluetoothTools.OnBluetoothInteractionListener listener) {
        // Package-private so subclasses can call it in perform(). It is not checked for null here.
        this.listener = listener;
    }

    /**
     * Performs some action on callback function
     */
    public abstract void perform();
}
