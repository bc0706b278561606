/*
 * Root checked exception of the state machine package; its three constructors pass message and
 * cause straight to Exception and add no state.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc;

public class StateMachineException extends Exception {
	private static final long serialVersionUID = -6786172350229698999L;

	public StateMachineException(String message) {
		super(message);
	}

	public StateMachineException(String message, Throwable cause) {
		super(message, cause);
	}

	public StateMachineException(Throwable cause) {
		super(cause);
	}

}
