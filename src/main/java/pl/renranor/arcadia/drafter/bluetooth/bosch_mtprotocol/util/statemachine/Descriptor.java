package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc.StateMachineDescriptorException;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc.StateNotDefinedException;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.exc.TransitionNotDefinedException;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.impl.State;

/**
 * The model of a state machine: its states, events, transitions and start state.
 */
public class Descriptor {
	private final Map<String, State> states = new HashMap<>();
	private final Set<String> events = new HashSet<>();
	private String startState;

	public void defineState(String stateName) {
		if (!states.containsKey(stateName)) {
			states.put(stateName, new State(stateName));
		}
	}

	public void defineEvent(String eventName) {
		events.add(eventName);
	}

	/**
	 * Defines both states and the event when missing. As in State, the first target defined for
	 * an event wins.
	 */
	public void defineTransition(String src, String dst, String event) {
		defineState(src);
		defineState(dst);
		defineEvent(event);
		states.get(src).defineTransition(src, dst, event);
	}

	public void setStartState(String startState) {
		this.startState = startState;
	}

	public String getStartState() {
		return startState;
	}

	public boolean isEvent(String eventName) {
		return events.contains(eventName);
	}

	public String getTargetState(String state, String event) throws StateMachineDescriptorException {
		State src = states.get(state);
		if (src == null) {
			throw new StateNotDefinedException("State " + state + " not defined");
		}
		String dst = src.getTransitions().get(event);
		if (dst == null) {
			throw new TransitionNotDefinedException("No transition from " + state + " on " + event);
		}
		return dst;
	}
}
