/*
 * Keeps a copy of the child list, makes each child's parent this container, and forwards content,
 * state, visibility and geometry calls to the children in list order. State is one flat list: this
 * container's entry first, then each child's entries in turn.
 */
package uk.ac.alnerio.daro.core.manifest;

import java.util.ArrayList;
import java.util.List;

public class SimpleUIElementContainer extends UIElement {
	
	public SimpleUIElementContainer(UIElement parent_, List<UIElement> content_, float[] geometry_) {
		super(parent_, geometry_);
		
		content = (content_!=null) ? new ArrayList<UIElement>(content_) : new ArrayList<UIElement>();
		for (int i=0; i<content.size(); i++) content.get(i).setParent(this);
	}

	public List<UIElement> content;
	
	@Override
	public List<Content> getContent(List<Content> c) {
		if (c == null) c = new ArrayList<Content>();
		
		for (int i=0; i<content.size(); i++) {
			c = content.get(i).getContent(c);
		}
		return c;
	}


	@Override
	public void setState(List<Long> newState) {
		// Removes its own entry from the front of the caller's list, so each child then reads its
		// entries in the order getState wrote them. A value of 0 leaves visibility unchanged.
		long thisNewState = newState.remove(0);
		
		if 		(thisNewState > 0) setVisible(true);
		else if	(thisNewState < 0) setVisible(false); 
		
		for (int i=0; i<content.size(); i++) {
			content.get(i).setState(newState);
		}
	}
	
	@Override
	public List<Long> getState(List<Long> s) {
		s = super.getState(s);
		for (int i=0; i<content.size(); i++) {
			s = content.get(i).getState(s);
		}
		return s;
	}
	
	@Override
	public void updateVisible() {
		for (int j=0; j<content.size(); j++) content.get(j).updateVisible();
	}
	
	@Override
	public void updateGeometry() {
		for (int j=0; j<content.size(); j++) content.get(j).updateGeometry();
	}
}
