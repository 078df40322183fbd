/*
 * Shows one child at a time, with left and right buttons reporting clicks here under tags 0 and 1.
 * setActiveContent keeps the index in range, hides every other child and disables a button at
 * either end. The active index is kept in this container's own state entry, so getState and
 * setState carry it.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class GalleryView extends SimpleUIElementContainer implements UIElement.UIEventListener {
	
	Button leftButton;
	Button rightButton;
	
	int activeContent = 0;
	
	public GalleryView(UIElement parent_, Resources res, List<UIElement> content_, float[] geometry_) {
		super(parent_, content_, geometry_);
		
		//left button
		leftButton = Button.createFromRes(this,res,Button.GO_LEFT,null);
		// Index 5 is scaled by 1.8 and by 0.2 over the old index 0, then index 0 becomes 0.2; e.g.
		// 0.5 and 0.5 become 0.2 and 0.36. Indices 12 and 13 then center the button on 0 and 0.5,
		// giving -0.1 and 0.32.
		leftButton.geometry[5] *= 1.8;
		leftButton.geometry[5] *= 0.2/leftButton.geometry[0];
		leftButton.geometry[0] = 0.2f;
		leftButton.geometry[12] = -leftButton.geometry[0] / 2.0f;
		leftButton.geometry[13] = 0.5f -leftButton.geometry[5] / 2.0f;
		leftButton.geometry[14] = 0.0f;
		leftButton.geometry[10] = 1.0f;
		leftButton.setParent(this);
		
		leftButton.addUIEventListener(this, 0);
		
		//right button
		rightButton = Button.createFromRes(this,res,Button.GO_RIGHT,null);
		rightButton.geometry[5] *= 1.8;
		rightButton.geometry[5] *= 0.2/rightButton.geometry[0];
		rightButton.geometry[0] = 0.2f;
		rightButton.geometry[12] = 1.0f - rightButton.geometry[0] / 2.0f;
		rightButton.geometry[13] = 0.5f - rightButton.geometry[5] / 2.0f;
		rightButton.geometry[14] = 0.0f;
		rightButton.geometry[10] = 1.0f;
		rightButton.setParent(this);
		
		rightButton.addUIEventListener(this, 1);
		
		activeContent = 0;		
		for (int i=0; i<content.size(); i++) {
			if (i == activeContent) content.get(i).setVisible(isVisible());
			else content.get(i).setVisible(false);
		}
		
		leftButton.disable(activeContent==0);
		leftButton.setVisible(isVisible());
		
		rightButton.disable(activeContent==content.size()-1);
		rightButton.setVisible(isVisible());
	}
	
	@Override
	public void setState(List<Long> newState) {
		// Read before super.setState removes this entry from the list.
		long thisNewState = newState.get(0);
		super.setState(newState);
		
		if (thisNewState == 0) setVisible(isVisible());
		else if (thisNewState > 0) setVisible(true);
		else setVisible(false);
		
		// A magnitude above 1 selects a child, so 3 selects index 1. 0 and ±1 change only
		// visibility.
		if (Math.abs(thisNewState) > 1) setActiveContent((int)Math.abs(thisNewState)-2);
	}
	@Override
	public List<Long> getState(List<Long> s) {
		if (s == null) s = new ArrayList<Long>();
		int offset = s.size();
		// The sign holds visibility and the magnitude minus 2 the active child; e.g. hidden on
		// child 1 gives -3. This overwrites the entry that super appends at offset.
		long thisState = isVisible() ? activeContent+2 : -(activeContent+2);
		s = super.getState(s);
		
		s.set(offset, thisState);
		return s;
	}
	
	@Override
	public List<Content> getContent(List<Content> c) {
		c = super.getContent(c);	
		c = leftButton.getContent(c);
		c = rightButton.getContent(c);
		return c;	
	}
	
	public void setActiveContent(int i) {
		// Any index is ignored when the list is empty, so clicks past either end do nothing.
		if (i < 0 || i >= content.size()) return;
		
		activeContent = i;
		for (int j=0; j<content.size(); j++) {
			if (j == activeContent) content.get(j).setVisible(isVisible());
			else content.get(j).setVisible(false);
		}
		
		leftButton.setVisible(isVisible());
		rightButton.setVisible(isVisible());
		
		leftButton.disable(activeContent==0);
		rightButton.disable(activeContent==(content.size()-1));
	}
	
	@Override
	public void updateVisible() {
		// Reapplies visibility to the active child only, instead of recursing into every child.
		setActiveContent(activeContent);
	}
	
	@Override
	public boolean onEvent(int tag, String message) {
		if (message.equals(Button.BUTTON_WAS_CLICKED)) {
			switch(tag) {
			case 0:
				setActiveContent(activeContent-1);
				return true;
			case 1:
				setActiveContent(activeContent+1);
				return true;
			}
		}		
		return false;
	}
}
