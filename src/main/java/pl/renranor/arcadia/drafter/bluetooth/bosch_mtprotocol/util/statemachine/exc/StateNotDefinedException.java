/*
 * Checked exception for a state name, a StateMachineDescriptorException subclass, so callers
 * catching that declared type also receive it; constructors only forward arguments.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc;

public class StateNotDefinedException extends StateMachineDescriptorException {
	private static final long serialVersionUID = -2033948758239281415L;

	public StateNotDefinedException(String message, Throwable cause) {
		super(message, cause);
	}

	public StateNotDefinedException(String message) {
		super(message);
	}

	public StateNotDefinedException(Throwable cause) {
		super(cause);
	}

}
