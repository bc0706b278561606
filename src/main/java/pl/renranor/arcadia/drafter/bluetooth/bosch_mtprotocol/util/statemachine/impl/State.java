/*
 * Serializable state-machine node: a name, returned by toString, and a map from event name to
 * target state name that defineTransition fills and getTransitions hands out directly.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.statemachine.impl;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Class State of device statemachine
 *
 */
public class State implements Serializable {
	private static final long serialVersionUID = 5710568557182282484L;
	
	private String name;
	private HashMap<String,String> transitions; //key = event, value = target state

	public State(String name) {
		this.name = name;
		this.transitions = new HashMap<>();
	}
	
	/**
	 * The first target defined for an event wins and later calls with that event are ignored; src
	 * is not used.
	 */
	public void defineTransition(String src, String dst, String event){
		if (!transitions.containsKey(event)) {
			transitions.put(event, dst);
		}
	}

	/**
	 * 
	 * @return HashMap of state transitions
	 */
	public HashMap<String, String> getTransitions() {
		return transitions;
	}

	@Override
	public String toString() {
		return name;
	}


}
