/*
 * Runs a state machine over the flattened state list of its own subtree. Registered emitters get
 * sequential tags, and each transition is stored under "tag|message" as a source pattern, a target
 * pattern and an optional follow-up event. onEvent takes the first transition whose source matches
 * the current state, applies the target through setState, then publishes the follow-up.
 * addStateEvent checks pattern lengths against the state size at that moment, so children must be
 * in place first.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateContainer extends SimpleUIElementContainer implements UIElement.UIEventListener {
	
	public static class InvalidStateException extends Exception {
		
		private static final long serialVersionUID = 5559701449285564191L;
		
		public InvalidStateException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Editable form of one transition; the string constructor can leave a pattern null, which
	 * addStateEvent rejects.
	 */
	public static class UIStateEvent {
		
		public UIElement generator;
		public String message;
		public long srcState[];
		public long targetState[];
		
		public String newEvent;
		
		public UIStateEvent(UIElement _generator, String _message, String _originState, String _resultState, String _newEvent) throws InvalidStateException {
			this.generator = _generator;
			this.message = _message;
			this.srcState = parseState(_originState);
			this.targetState = parseState(_resultState);
			this.newEvent = _newEvent;
		}
		
		/**
		 * Splits on '|', so "3|-1|0" gives [3, -1, 0]. An empty string gives null, and a
		 * non-number throws InvalidStateException.
		 */
		public static long[] parseState(String str) throws InvalidStateException {
			if (str.isEmpty())
				return null;
			
			String[] parts = str.split("\\|");
			long[] result = new long[parts.length];
			
			try {
				for (int i=0; i<parts.length; i++) 
					result[i] = Long.parseLong(parts[i]);
				return result;
			} catch (NumberFormatException e) {
				throw new InvalidStateException(e.getMessage());
			}
		}
		
		public UIStateEvent(UIElement _generator, String _message,
				long[] _originState, long[] _resultState, String _newEvent) {
			this.generator = _generator;
			this.message = _message;
			this.srcState = _originState;
			this.targetState = _resultState;
			this.newEvent = _newEvent;
		}

	}
		
	/**
	 * Rebuilds per-emitter transition lists from stateMap by inverting tagMap. A key is split at
	 * its first '|' only, so a message may contain '|'. A key whose tag has no element, or that
	 * fails to parse, is skipped silently.
	 */
	public Map<UIElement, List<UIStateEvent>> getEventEmitters() {
		Map<UIElement, List<UIStateEvent>> result = new HashMap<UIElement, List<UIStateEvent>>();
		
		Map<Integer, UIElement> inv_tagMap = new HashMap<Integer, UIElement>();
		for (UIElement e: tagMap.keySet()) {
			Integer i = tagMap.get(e);
			if (i != null)
				inv_tagMap.put(i, e);
		}
		
		for (String s: this.stateMap.keySet()) {
			String[] message = null;
			try {
				UIElement e = inv_tagMap.get(Integer.parseInt(s.split("\\|", 2)[0]));
				if (e==null) throw new NullPointerException();
				message = s.split("\\|", 2);
				
				for (Pair<long[],Pair<long[],String>> transition: this.stateMap.get(s)) {
					List<UIStateEvent> events = result.get(e);
					if (events == null) events = new ArrayList<UIStateEvent> ();
					events.add(new UIStateEvent(e, message[1], transition.first, transition.second.first, transition.second.second));
					result.put(e, events);
				}
			} catch (Exception e) {}
		}
		
		return result;
	}
	
	public void addStateEvent(UIStateEvent e) throws InvalidStateException {
		if (e.generator == null) throw new InvalidStateException("generator must be valid!");
		if (e.srcState == null) throw new InvalidStateException("srcState must be not null!");
		if (e.targetState == null) throw new InvalidStateException("targetState must be not null!");
		int validLength = getState(null).size();
		// Each pattern needs one entry per state value of the subtree as it is now.
		if (e.srcState.length != validLength) throw new InvalidStateException("originState length wrong! (expected:"+validLength+" found:"+e.srcState.length+")");
		if (e.targetState.length != validLength) throw new InvalidStateException("resultState length wrong! (expected:"+validLength+" found:"+e.targetState.length+")");
		
		Pair<long[], Pair<long[], String>> newTransition = new Pair<long[], Pair<long[], String>>(e.srcState, new Pair<long[], String>(e.targetState, e.newEvent));
		
		// A known generator keeps its tag. Transitions are appended, so earlier ones win in
		// onEvent, and duplicates are kept.
		int tag = this.addEventEmitter(e.generator);
		List<Pair<long[], Pair<long[], String>>> msgEvents = stateMap.get(tag+"|"+e.message);
		if (msgEvents == null) {
			msgEvents = new ArrayList<Pair<long[], Pair<long[], String>>>();
			stateMap.put(tag+"|"+e.message, msgEvents);
		}
		msgEvents.add(newTransition);
	}
	
	/**
	 * Maps "tag|message" to transitions in insertion order. Each holds the source pattern, then
	 * the target pattern and a follow-up message that may be null.
	 */
	protected Map<String, List<Pair<long[], Pair<long[], String>>>> stateMap = new HashMap<String,List<Pair<long[], Pair<long[], String>>>>();
	/**
	 * Tags equal the map size at registration, so they run 0, 1, 2 and so on.
	 */
	protected Map<UIElement, Integer> tagMap = new HashMap<UIElement, Integer>();
	
	public StateContainer(UIElement parent_, List<UIElement> content_, float[] geometry_) {
		super(parent_, content_, geometry_);
		
	}
	
	/**
	 * A non-null initState must match the state length and replaces the whole state at once; null
	 * leaves children as built.
	 */
	public StateContainer(UIElement parent_, List<UIElement> content_, long[] initState, float[] geometry_) throws InvalidStateException {
		super(parent_, content_, geometry_);
		
		if (initState != null) {
			List<Long> state = getState(null);
			if (initState.length != state.size()) throw new InvalidStateException("length of init state invalid: expected:" + state.size()+"| initState.length:"+initState.length);
			
			for (int i=0; i<state.size(); i++) {
				state.set(i, initState[i]);
			}
			setState(state);
		}
	}
	
	//=======================================================================================
	
	public int addEventEmitter(UIElement emitter) {
		Integer tag = tagMap.get(emitter);
		if (tag == null) {
			// The listener is added only on first registration.
			tag = tagMap.size();
			tagMap.put(emitter, tag);
			emitter.addUIEventListener(this, tag);
		}
		
		return tag;
	}
	
	@Override
	public boolean onEvent(int tag, String message) {
		// Events with TEST_TAG are accepted without consulting any transition.
		if (tag == TEST_TAG) return true;
			
		List<Pair<long[], Pair<long[], String>>> msgEvents = stateMap.get(tag+"|"+message);
		
		if (msgEvents == null) return false;
		
		//check Patterns
		int i = 0;
		long pattern[] = null;
		List<Long> currentState = getState(null);
		
		//For each event with the emitted 'tag|msg' find a matching state-pattern
		while (i < msgEvents.size()) {
			pattern = msgEvents.get(i).first;
			
			int j;
			// E.g. state [3, -2] matches [1, 0] and [3, -1] but not [2, 0]. Any value other than
			// 0, 1 or -1 must match exactly.
			for (j=0; j<currentState.size(); j++) {
				if (pattern[j] == 0) { //wildcard matches all states on this sub state vector 
					continue;
				}
				
				long v = currentState.get(j);
				if ((pattern[j] == 1) && (v > 0)) {//wildcard matches a positive state on this sub state vector
					continue;
				}
				else if ((pattern[j] == -1) && (v < 0)) {//wildcard matches a negative state on this sub state vector
					continue;
				}
				else if (pattern[j] == v) {
					continue;
				}
				break;
			}
			if (j== currentState.size()) //every sub element of the state vector matches the pattern -> break
				break;
			else //no match was found yet. continue.
				i++;
		}
		
		if (i < msgEvents.size()) {//match was found
			pattern = msgEvents.get(i).second.first;
			Log.i("StateContainer::onEvent", "matching pattern was found: "+pattern.toString());
			for (int j=0; j<currentState.size(); j++) {
				// In the target, 0 writes 0, 1 and -1 force the sign and keep the magnitude, and
				// other values are written as is. E.g. [3, -2] with target [-1, 5] becomes [-3,
				// 5].
				if (pattern[j] == 0) {
					currentState.set(j, 0l);
				}
				else {
					long v = currentState.get(j);
					if (pattern[j] == 1) {
						currentState.set(j, Math.abs(v));
					}
					else if (pattern[j] == -1) {
						currentState.set(j, -Math.abs(v));
					}
					else {
						currentState.set(j, pattern[j]);
					}
				}
			}
			Log.i("StateContainer::onEvent", "updating state to"+currentState.toString());
			setState(currentState);
			
			// The follow-up is published only after the new state is applied; null means none.
			String newEventMsg = msgEvents.get(i).second.second;
			if (newEventMsg != null)
				publishNewEvent(newEventMsg);
			
			return true;
		}
		else
			return false;
	}

}
