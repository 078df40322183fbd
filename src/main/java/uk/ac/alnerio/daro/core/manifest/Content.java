/*
 * Base for leaf UI elements that carry a texture and are gathered by a parent's getContent.
 * Visibility changes, geometry updates and events received from listeners are turned into events
 * published to this element's own listeners, with test-tagged events kept on the test channel.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import uk.ac.alnerio.daro.plugin.renderer.Texture;

public abstract class Content extends UIElement implements UIElement.UIEventListener 
{
    /**
     * Visibility last published, so updateVisible fires only on a change; starts false.
     */
    public boolean lastVisibility;   // for detecting changes in visibility

    
    public static String VISIBILITY_CHANGED = "visibleChanged";
    public static String IS_PRESSED = "Content::isPressed";
    public static String IS_RELEASED = "Content::isReleased";
    public static String IS_MOVED = "Content::isMoved";
    public static String IS_TAPPED = "Content::isTapped";
    public static String IS_DOUBLE_TAPPED = "Content::isDoubleTapped";
    public static String DATA_CHANGED = "Content::DataChanged";

    
    
    
    protected Content(UIElement parent, float[] matrix)
    {
        super(parent, matrix);
    }

    public abstract Texture getTexture();
    
        
    @Override
    public void updateVisible()
    {
    	if (lastVisibility != isVisible())
        {
            // Flipping gives isVisible() here, since the two differed.
            lastVisibility = !lastVisibility;           
            publishNewEvent(VISIBILITY_CHANGED);
        }
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
    	Log.v("Content", "finalize()");
    	super.finalize();
    }
    
    
    @Override
    public void updateGeometry()
    {
        publishNewEvent(IS_MOVED);
    }
    
    /**
     * Appends this element, creating the list when null, and returns it so calls can chain.
     */
    @Override
    public List<Content> getContent(List<Content> content)
    {
        if (content == null)
            content = new ArrayList<Content>();
        content.add(this);
        return content;
    }
    

    @Override
    public boolean onEvent(int list_idx, String event)
    {
        // Logs each event, then republishes it on the channel matching its tag.
        Log.d("Content", this + " - onEvent: " + event);

        if (list_idx != TEST_TAG)
            return publishNewEvent(event);
        else
            return publishNewTestEvent(event);
    }
    
}
