/*
 * Contract for an event-driven state machine: feed event names through processEvent, read or
 * overwrite the current state, and reach the backing Descriptor.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc.StateMachineDescriptorException;

public interface StateMachine {
	void processEvent(String eventType) throws StateMachineDescriptorException;

	String getCurrentState();

	void setCurrentState(String stateName);

	Descriptor getDescriptor();
}
