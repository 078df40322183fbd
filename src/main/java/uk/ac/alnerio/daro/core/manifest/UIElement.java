package uk.ac.alnerio.daro.core.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract element representing pieces of marker application, i.e. video or model.
 */
public abstract class UIElement
{
	private List<Pair<UIEventListener, Integer>> listeners = new ArrayList<>();

	public final static int PRESSED = 0;
	public final static int RELEASED = 1;

	public final static int DESTROYED = 2;
	public final static int MOVED = 3;
	public final static int STATE_CHANGED = 4;

	public final static int TEST_TAG = -1;

	/** Boolean value describing whether the element itself is set visible. */
	public boolean visible;

	/** 4x4 Matrix as a 16-element array, column major order */
	public float[] geometry;

	/** Reference to parent element to use in geometric calculations. */
	protected UIElement parent;


	public UIElement(UIElement parent, float[] geometry)
	{
		// A missing or wrongly sized matrix is replaced by the identity matrix.
		if (geometry == null || geometry.length != 16)
		{
			this.geometry = new float[]{
					1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0, 1, 0,
					0, 0, 0, 1
			};
		}
		else
		{
			// The caller's array is kept as is, so later writes to it move this element.
			this.geometry = geometry;
		}

		this.parent = parent;

		visible = true;
	}

	/** Register a listener for events of this UIElement, identified by the given tag. */
	public void addUIEventListener(UIEventListener l, int tag)
	{
		listeners.add(new Pair<UIEventListener, Integer>(l, tag));
	}

	/** Remove every registration of the given listener from this UIElement. */
	public void removeUIListener(UIEventListener l)
	{
		for (int i = 0; i < listeners.size(); ++i)
		{
			if (listeners.get(i).first == l)
			{
				// Steps i back so the entry that shifts into slot i is checked too.
				listeners.remove(i--);
			}
		}
	}

	protected boolean publishNewEvent(String message)
	{
		// Allow several listeners to take an event before final return
		boolean eventProcessed = false;
		for (int i = 0; i < listeners.size(); ++i)
		{
			Pair<UIEventListener, Integer> l = listeners.get(i);
			// The non-short-circuit |= makes sure every listener still receives the event after
			// one has handled it.
			eventProcessed |= l.first.onEvent(l.second, message);
		}

		if (eventProcessed)
		{
			return true;
		}

		return false;
	}

	protected boolean publishNewTestEvent(String message)
	{
		// Allow several listeners to take an event before final return
		boolean eventProcessed = false;
		for (int i = 0; i < listeners.size(); ++i)
		{
			Pair<UIEventListener, Integer> l = listeners.get(i);
			// Every listener gets TEST_TAG here instead of the tag it registered with.
			eventProcessed |= l.first.onEvent(TEST_TAG, message);
		}

		if (eventProcessed)
		{
			return true;
		}

		return false;
	}

	/** Create whatever GUI representation it is assigned to be. Append to list of Element Object models this content item builds. */
	public abstract List<Content> getContent(List<Content> content);

	/** Called when the visibility of this element may have changed. */
	public abstract void updateVisible();

	/** Indicate that the geometry of this element has changed */
	public abstract void updateGeometry();

	/** Set whether this object is visible at any given time.
	 * @param state value to set visibility */
	public void setVisible(boolean state)
	{
		visible = state;
		updateVisible();
	}

	/** Check whether this element and all of its parents are visible. */
	public boolean isVisible()
	{
		if (parent == null)
		{
			return visible;
		}
		
		if (visible && parent.isVisible())
		{
			return true;
		}
		
		return false;
	}

	/** Restore the state of the element, this default implementation only consumes the visibility entry
	 * from the front of the list.
	 * @param state State list to read from */
	public void setState(List<Long> state)
	{
		// Reads and removes one entry from the front, so a subclass's own entries must follow in
		// the same order that getState writes them.
		long thisState = state.remove(0);
		
		// visible state of 0 visibility invalid, simply update visibility of this element
		if (thisState == 0)
		{
			updateVisible();
		}
		else
		{
			setVisible(thisState > 0);
		}
	}

	/** Get the state of the element, this default implementation only appends visibility (1 visible, -1 hidden).
	 * @param s Old state to update, or null to start a new list */
	public List<Long> getState(List<Long> s)
	{
		if (s == null)
		{
			s = new ArrayList<Long>();
		}
		
		// This must stay the first entry that a subclass appends, to keep it paired with setState.
		s.add((long) (visible ? 1 : -1));
		return s;
	}

	/**
	 * Set a new geometry to this element.
	 * @param newGeometry New geometry matrix to replace current.
	 */
	public void setGeometry(float[] newGeometry)
	{
		// Unlike the constructor, this does no length check, so the array must hold 16 entries.
		geometry = newGeometry;
		updateGeometry();
	}

	/**
	 * Set an object to act as the parent for the geometric calculations of this object.
	 * @param parent new object
	 */
	public void setParent(UIElement parent)
	{
		this.parent = parent;
	}

	public float[] getAbsGeometry()
	{
		if (parent == null)
		{
			// Returns the stored array itself, so callers must not write to it.
			return geometry;
		}
		
		float[] resultGeometry = new float[] {
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0 
        };
		
		// Matrix times matrix, GL matrices are stored in column major order
		float[] parentAbsGeometry = parent.getAbsGeometry();
		for (int i = 0; i < 4; i++)   
	    {
	        for (int j = 0; j < 4; j++)   
	        {
	            for (int k = 0; k < 4; k++)   
	            {
	            	// Computes result = parent x this. In column-major order, entry (row i, column
	            	// j) lives at i + 4*j. An identity parent gives back this element's own
	            	// geometry.
	            	resultGeometry[i + 4 * j] += parentAbsGeometry[i + 4 * k] * geometry[k + 4 * j];
	            }
	        }   
	    }

        // Scale the first three entries of the third column slightly down
        for (int i = 0; i < 3; ++i)
        {
            // This multiplies each entry by 0.99999, so for example 2.0 becomes 1.99998.
            resultGeometry[8 + i] = (float) (0.99999 * resultGeometry[8 + i]);
        }

		return resultGeometry;
	}

	public interface UIEventListener
	{
		// tag identifies the state the event is in order to be able to implement same function in different locations
		public boolean onEvent(int tag, String message);
	}

	// inner class to define a Pair
	public class Pair<A,B>
	{
		public A first;
		public B second;

		public Pair(A first, B second)
		{
			this.first = first;
			this.second = second;
		}

		@Override
		public int hashCode()
		{
			int hashFirst = first != null ? first.hashCode() : 0;
			int hashSecond = second != null ? second.hashCode() : 0;

			// For example, hashes 3 and 5 give (3 + 5) * 5 + 3 = 43.
			return (hashFirst + hashSecond) * hashSecond + hashFirst;
		}

		@Override
		public boolean equals(Object other)
		{
			if (other instanceof Pair)
			{
				Pair<?,?> otherPair = (Pair<?, ?>) other;
				// Each field matches if it is the same reference, or if both are non-null and
				// equals() holds.
				return ((  this.first == otherPair.first ||
						( this.first != null && otherPair.first != null &&
								this.first.equals(otherPair.first))) &&
						(	this.second == otherPair.second ||
								( this.second != null && otherPair.second != null &&
										this.second.equals(otherPair.second))) );
			}

			return false;
		}

		@Override
		public String toString()
		{
			return "(" + first + ", " + second + ")";
		}
	}
}
