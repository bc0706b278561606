/*
 * Checked exception that StateMachineImpl.processEvent throws when the descriptor does not know
 * the event name; its constructors only forward message and cause.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc;

public class EventNotDefinedException extends StateMachineDescriptorException {
	private static final long serialVersionUID = -2540686146474967443L;

	public EventNotDefinedException(String message, Throwable cause) {
		super(message, cause);
	}

	public EventNotDefinedException(String message) {
		super(message);
	}

	public EventNotDefinedException(Throwable cause) {
		super(cause);
	}
}
