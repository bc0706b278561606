package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.impl;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.Descriptor;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.StateMachine;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc.EventNotDefinedException;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc.StateMachineDescriptorException;

/**
 * Class representing statemachine of device
 *
 */
public class StateMachineImpl implements StateMachine {

    private Descriptor descriptor;
    private String currentState;

    /**
     * Constructor of state machine object
     *
     * @param descriptor object: device model
     */
    public StateMachineImpl(Descriptor descriptor) {
        this.descriptor = descriptor;
        // The descriptor must not be null; the machine starts in the descriptor's start state.
        this.currentState = descriptor.getStartState();
    }

    @Override
    public void setCurrentState(String currentStateName) {
        // Accepts any name as given, with no check against the descriptor.
        this.currentState = currentStateName;
    }

    @Override
    public String getCurrentState() {
        return currentState;
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Method to process event to specified transition
     *
     * @param eventName name of event to process
     * @throws StateMachineDescriptorException when error occurs
     */
    @Override
    public void processEvent(String eventName) throws StateMachineDescriptorException {
        // Unknown events are rejected before any lookup, so the current state stays as it was.
        if (!descriptor.isEvent(eventName)) {
            throw new EventNotDefinedException("Event " + eventName + " not defined");
        }
        String currentState = getCurrentState();
        String targetState = descriptor.getTargetState(currentState, eventName);
        // Assigned only after the lookup returns, so a lookup that throws leaves the current state
        // unchanged.
        setCurrentState(targetState);
    }
}
