/*
 * Middle level of the checked hierarchy, under StateMachineException; processEvent declares this
 * type, so catching it also covers the event, state and transition subclasses.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc;

public class StateMachineDescriptorException extends StateMachineException {
	private static final long serialVersionUID = -2140852451750105065L;

	public StateMachineDescriptorException(String message, Throwable cause) {
		super(message, cause);
	}

	public StateMachineDescriptorException(String message) {
		super(message);
	}

	public StateMachineDescriptorException(Throwable cause) {
		super(cause);
	}
}
