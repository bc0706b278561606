/*
 * Checked exception for a transition, a StateMachineDescriptorException subclass, so callers
 * catching that declared type also receive it; constructors only forward arguments.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc;

public class TransitionNotDefinedException extends StateMachineDescriptorException {
	private static final long serialVersionUID = 8864557668344148316L;

	public TransitionNotDefinedException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransitionNotDefinedException(String message) {
		super(message);
	}

	public TransitionNotDefinedException(Throwable cause) {
		super(cause);
	}
}
