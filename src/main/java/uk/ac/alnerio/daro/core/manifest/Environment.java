/*
 * Ties a name and a list of targets to UI elements held in a parentless container, which supplies
 * their content and flattened state list. Tracking starts off, with mLostTrackingSince at -1.
 */
package uk.ac.alnerio.daro.core.manifest;

import java.util.List;

public class Environment {
	
	public String name = null;	
	public List<Target> targets = null;
	public SimpleUIElementContainer elements = null;
	
	public long mLostTrackingSince;
	public boolean isTracking;
	
	public Environment(String name_, List<Target> targets_, List<UIElement> content_) {
		name = name_;
		targets = targets_;
		elements = new SimpleUIElementContainer(null, content_, null);
		
		mLostTrackingSince = -1;
		isTracking = false;
	}
	
	public List<Content> getContent(List<Content> c) {
		return elements.getContent(c);
	}
	public List<Long> getState() {
		return elements.getState(null);
	}
	public void setState(List<Long> s) {
		elements.setState(s);
	}
}
