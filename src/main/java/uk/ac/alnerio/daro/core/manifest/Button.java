/*
 * Builds and drives a button made of up to four stacked images inside the UI element tree. The
 * static factories choose an image set and a base transform for each type constant, loading images
 * either from asset files or from app resources. They can pre-multiply a caller matrix and then
 * pass the images to the constructor, which wraps each one in an ImageContent in slots 0 to 3.
 * Press and release events that bubble up from those images drive press() and release(), which
 * switch the state, show only that state's slot and publish a Button event. activate() and
 * disable() change the state from code, and getState and setState pack the state into one long.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import uk.ac.alnerio.daro.core.R;
import uk.ac.alnerio.daro.plugin.renderer.MBitmap;

public class Button extends UIElement implements UIElement.UIEventListener
{
    /**
     * Type constants select the image set and base transform in createFromAPK and createFromRes;
     * identifySetFromRes maps a button's resource images back to one of them.
     */
    public static final int MOVIE_CONTROL = 0;
    public static final int GO_LEFT = 1;
    public static final int GO_RIGHT = 2;
    public static final int GO_UP = 3;
    public static final int GO_DOWN = 4;
    public static final int INCREASE = 5;
    public static final int DECREASE = 6;
    public static final int BLANK = 7;
    
    /**
     * Event names this button publishes from press() and release(); they differ from the Content
     * events it receives from its images.
     */
    public static final String BUTTON_WAS_PRESSED = "Button::isPressed";
    public static final String BUTTON_WAS_CLICKED = "Button::isClicked";
    public static final String BUTTON_WAS_ACTIVATED = "Button::isActivated";
    
    /**
     * State values double as indexes into content: slot 0 normal, 1 pressed, 2 active, 3 disabled,
     * so content.get(state) is the image for the current state.
     */
    public static final int BUTTON_NORMAL = 0;
    public static final int BUTTON_PRESSED = 1;
    public static final int BUTTON_ACTIVE = 2;
    public static final int BUTTON_DISABLED = 3;

    
    
    
    /**
     * Shortcut with no text overlay on any image and a textSize of 0.
     */
    public static Button createFromAPK(UIElement parent, AssetManager assets, int type, float matrix[])
    {
        return createFromAPK(parent, assets, type, matrix, null, null, null, null, 0);
    }
    
    /**
     * Loads the type's image set from assets; each text argument goes with its slot's file to
     * MBitmap.createMBitmapFromAsset and is ignored when that slot has no file. Returns null for
     * an unknown type or when any load or the construction throws.
     */
    public static Button createFromAPK(UIElement parent, AssetManager assets, int type, float matrix[], 
    		String textNormal, String textPressed, String textActive, String textDisabled, int textSize)
    {
        String fileNormal=null;
        String filePressed=null;
        String fileActive=null;
        String fileDisabled=null;
        MBitmap tex0 = null;
        MBitmap tex1 = null;
        MBitmap tex2 = null;
        MBitmap tex3 = null;
        float geomMat[] = null;
        
        // With no AssetManager, a known type still yields a button with four empty MBitmaps and an
        // identity transform, so every slot is filled; an unknown type gives null.
        if (assets == null)
        {
        	switch (type)
        	{
	            case MOVIE_CONTROL:
	            case GO_LEFT:
	            case GO_RIGHT:
	            case GO_UP:
	            case GO_DOWN:
	            case INCREASE:
	            case DECREASE:
	            case BLANK:
	            		geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
		                return new Button(parent, new MBitmap(), new MBitmap(), new MBitmap(), new MBitmap(), geomMat);
		      }
        	return null;
        }
        try
        {
        
            switch (type)
            {
                // The movie control has no pressed image, so press() leaves it unchanged and
                // release() toggles it between normal and active; its base transform scales z by
                // 0.05.
                case MOVIE_CONTROL:
                {
                    fileNormal = "button_player_play.png";
                    filePressed = null;
                    fileActive = "button_player_stop.png";
                    fileDisabled = "button_player_error.png";
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 0.05f, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                // Arrow, plus and minus sets have no active image, so release() only returns them
                // to normal after a press and never toggles them.
                case GO_LEFT:
                {
                    fileNormal = "button_left.png";
                    filePressed = "button_left_pressed.png";
                    fileActive = null;
                    fileDisabled = "button_left_disabled.png";
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case GO_RIGHT:
                {
                    fileNormal = "button_right.png";
                    filePressed = "button_right_pressed.png";
                    fileActive = null;
                    fileDisabled = "button_right_disabled.png";
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case GO_UP:
                {
                    fileNormal = "button_up.png";
                    filePressed = "button_up_pressed.png";
                    fileActive = null;
                    fileDisabled = "button_up_disabled.png";
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case GO_DOWN:
                {
                    fileNormal = "button_down.png";
                    filePressed = "button_down_pressed.png";
                    fileActive = null;
                    fileDisabled = "button_down_disabled.png";
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case INCREASE:
                {
                    fileNormal = "button_plus.png";
                    filePressed = "button_plus_pressed.png";
                    fileActive = null;
                    fileDisabled = "button_plus_disabled.png";
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case DECREASE:
                {
                    fileNormal = "button_minus.png";
                    filePressed = "button_minus_pressed.png";
                    fileActive = null;
                    fileDisabled = "button_minus_disabled.png";
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                // The blank set is the only one with all four images; one press and release makes
                // it active, and the next makes it normal again with a click event.
                case BLANK:
                {
                	fileNormal = "button.png";
                	filePressed = "button_pressed.png";
                	fileActive = "button_active.png";
                	fileDisabled = "button_disabled.png";
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                default:
                    return null;            
                
            }

            // The normal image is always loaded; the others only where the type names a file,
            // leaving the rest null so the constructor leaves that slot empty.
            tex0 = MBitmap.createMBitmapFromAsset(fileNormal, assets, textNormal, textSize);

            if (filePressed != null)
                tex1 = MBitmap.createMBitmapFromAsset(filePressed, assets, textPressed, textSize);

            if (fileActive != null)
                tex2 = MBitmap.createMBitmapFromAsset(fileActive, assets, textActive, textSize);
            
            if (fileDisabled != null)
                tex3 = MBitmap.createMBitmapFromAsset(fileDisabled, assets, textDisabled, textSize);
            
            // Combines the caller matrix with the base transform as 4x4 column-major matrices,
            // geom = matrix × geomMat, with element (row y, column x) at y + 4x and geom starting
            // at zero. With the identity base the result equals matrix; with the movie base,
            // entries 8 to 11 (the third column) of matrix are scaled by 0.05.
            if (matrix != null)
            {
                float geom[] = new float[16];
                for (int y=0; y<4; y++)
                    for (int x=0; x<4; x++)
                        for (int v=0; v<4; v++)
                            geom[y +4*x] += matrix[y + 4*v] * geomMat[v + 4*x];
                geomMat = geom;
            }

            return new Button(parent, tex0, tex1, tex2, tex3, geomMat);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * Same defaults as the short asset factory: no text, size 0.
     */
    public static Button createFromRes(UIElement parent, Resources res, int type, float matrix[])
    {
        return createFromRes(parent, res, type, matrix, null, null, null, null, 0);
    }
    
    
    /**
     * Reports which type's resource images a button holds by comparing each slot's resId with that
     * type's set, requiring null where the set has no image; returns -1 when no set matches, such
     * as for a mix of sets. Slots must hold ImageContent or null, or the casts throw.
     */
    public static int identifySetFromRes(Button button)
    {
    	ImageContent tex0 = (ImageContent)button.content.get(0);
    	ImageContent tex1 = (ImageContent)button.content.get(1);
    	ImageContent tex2 = (ImageContent)button.content.get(2);
    	ImageContent tex3 = (ImageContent)button.content.get(3);
    	
    	if (tex0 != null && tex0.bitMap != null && tex0.bitMap.resId == R.drawable.button_player_play)
    		if (tex1 == null && tex2 != null && tex2.bitMap != null && tex2.bitMap.resId == R.drawable.button_player_stop)
	    		if (tex3 != null && tex3.bitMap != null && tex3.bitMap.resId == R.drawable.button_player_error)
	    			return Button.MOVIE_CONTROL;

    	if (tex0 != null && tex0.bitMap != null && tex0.bitMap.resId == R.drawable.button_left)
    		if (tex1 != null && tex1.bitMap != null && tex1.bitMap.resId == R.drawable.button_left_pressed)
    			if (tex2 == null)
    				if (tex3 != null && tex3.bitMap != null && tex3.bitMap.resId == R.drawable.button_left_disabled)
    					return Button.GO_LEFT;
			
    	if (tex0 != null && tex0.bitMap != null && tex0.bitMap.resId == R.drawable.button_right)
    		if (tex1 != null && tex1.bitMap != null && tex1.bitMap.resId == R.drawable.button_right_pressed)
    			if (tex2 == null)
    				if (tex3 != null && tex3.bitMap != null && tex3.bitMap.resId == R.drawable.button_right_disabled)
    					return Button.GO_RIGHT;
			
    	if (tex0 != null && tex0.bitMap != null && tex0.bitMap.resId == R.drawable.button_up)
    		if (tex1 != null && tex1.bitMap != null && tex1.bitMap.resId == R.drawable.button_up_pressed)
    			if (tex2 == null)
    				if (tex3 != null && tex3.bitMap != null && tex3.bitMap.resId == R.drawable.button_up_disabled)
    					return Button.GO_UP;
			
    	if (tex0 != null && tex0.bitMap != null && tex0.bitMap.resId == R.drawable.button_down)
    		if (tex1 != null && tex1.bitMap != null && tex1.bitMap.resId == R.drawable.button_down_pressed)
    			if (tex2 == null)
    				if (tex3 != null && tex3.bitMap != null && tex3.bitMap.resId == R.drawable.button_down_disabled)
    					return Button.GO_DOWN;
    	
    	if (tex0 != null && tex0.bitMap != null && tex0.bitMap.resId == R.drawable.button_plus)
    		if (tex1 != null && tex1.bitMap != null && tex1.bitMap.resId == R.drawable.button_plus_pressed)
    			if (tex2 == null)
    				if (tex3 != null && tex3.bitMap != null && tex3.bitMap.resId == R.drawable.button_plus_disabled)
    					return Button.INCREASE;
    	
    	if (tex0 != null && tex0.bitMap != null && tex0.bitMap.resId == R.drawable.button_minus)
    		if (tex1 != null && tex1.bitMap != null && tex1.bitMap.resId == R.drawable.button_minus_pressed)
    			if (tex2 == null)
    				if (tex3 != null && tex3.bitMap != null && tex3.bitMap.resId == R.drawable.button_minus_disabled)
    					return Button.DECREASE;
    	
    	if (tex0 != null && tex0.bitMap != null && tex0.bitMap.resId == R.drawable.button)
    		if (tex1 != null && tex1.bitMap != null && tex1.bitMap.resId == R.drawable.button_pressed)
    			if (tex2 != null && tex2.bitMap != null && tex2.bitMap.resId == R.drawable.button_active)
    				if (tex3 != null && tex3.bitMap != null && tex3.bitMap.resId == R.drawable.button_disabled)
    					return Button.BLANK;

		return -1;
    }
    
    /**
     * Resource-id counterpart of the asset factory, with the same slots and transforms per type
     * and images from MBitmap.createMBitmapFromRes; it has no branch for a null source and returns
     * null for an unknown type or when loading or construction throws.
     */
    public static Button createFromRes(UIElement parent, Resources res, int type, float matrix[], 
    		String textNormal, String textPressed, String textActive, String textDisabled, int textSize)
    {
        Integer fileNormal=null;
        Integer filePressed=null;
        Integer fileActive=null;
        Integer fileDisabled=null;
        MBitmap tex0 = null;
        MBitmap tex1 = null;
        MBitmap tex2 = null;
        MBitmap tex3 = null;
        float geomMat[] = null;
        
        try
        {
        
            switch (type)
            {
                case MOVIE_CONTROL:
                {
                    fileNormal = R.drawable.button_player_play;
                    filePressed = null;
                    fileActive = R.drawable.button_player_stop;
                    fileDisabled = R.drawable.button_player_error;
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 0.05f, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case GO_LEFT:
                {
                    fileNormal = R.drawable.button_left;
                    filePressed = R.drawable.button_left_pressed;
                    fileActive = null;
                    fileDisabled = R.drawable.button_left_disabled;
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case GO_RIGHT:
                {
                    fileNormal = R.drawable.button_right;
                    filePressed = R.drawable.button_right_pressed;
                    fileActive = null;
                    fileDisabled = R.drawable.button_right_disabled;
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case GO_UP:
                {
                    fileNormal = R.drawable.button_up;
                    filePressed = R.drawable.button_up_pressed;
                    fileActive = null;
                    fileDisabled = R.drawable.button_up_disabled;
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case GO_DOWN:
                {
                    fileNormal = R.drawable.button_down;
                    filePressed = R.drawable.button_down_pressed;
                    fileActive = null;
                    fileDisabled = R.drawable.button_down_disabled;
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case INCREASE:
                {
                    fileNormal = R.drawable.button_plus;
                    filePressed = R.drawable.button_plus_pressed;
                    fileActive = null;
                    fileDisabled = R.drawable.button_plus_disabled;
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case DECREASE:
                {
                    fileNormal = R.drawable.button_minus;
                    filePressed = R.drawable.button_minus_pressed;
                    fileActive = null;
                    fileDisabled = R.drawable.button_minus_disabled;
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                case BLANK:
                {
                	fileNormal = R.drawable.button;
                	filePressed = R.drawable.button_pressed;
                	fileActive = R.drawable.button_active;
                	fileDisabled = R.drawable.button_disabled;
                    geomMat = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.0f, 1};
                }
                break;
                
                default:
                    return null;            
                
            }
            
            // Null image ids are skipped, so identifySetFromRes later finds null in those slots.
            tex0 = MBitmap.createMBitmapFromRes(fileNormal, res, textNormal, textSize);

            if (filePressed != null)
                tex1 = MBitmap.createMBitmapFromRes(filePressed, res, textPressed, textSize);

            if (fileActive != null)
                tex2 = MBitmap.createMBitmapFromRes(fileActive, res, textActive, textSize);
            
            if (fileDisabled != null)
                tex3 = MBitmap.createMBitmapFromRes(fileDisabled, res, textDisabled, textSize);
            
            // Same column-major product as in createFromAPK.
            if (matrix != null)
            {
                float geom[] = new float[16];
                for (int y=0; y<4; y++)
                    for (int x=0; x<4; x++)
                        for (int v=0; v<4; v++)
                            geom[y +4*x] += matrix[y + 4*v] * geomMat[v + 4*x];
                geomMat = geom;
            }

            return new Button(parent, tex0, tex1, tex2, tex3, geomMat);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    
    
    
    
    /**
     * Holds four entries once constructed, null where a slot has no image; indexes follow the
     * BUTTON_* values.
     */
    public ArrayList<Content> content = null; 
    /**
     * state is one of the BUTTON_* values; lastState is the state before the latest change, used
     * by release() to pick the toggle direction and by disable(false) to restore.
     */
    private int state;
    private int lastState;
    

    /**
     * Texture arguments map to slots 0 normal, 1 pressed, 2 active and 3 disabled; tex1 to tex3
     * may be null and then leave their slot empty. The list is pre-filled with four nulls so set()
     * can address any index.
     */
    public Button(UIElement parent, MBitmap tex0, MBitmap tex1, MBitmap tex2, MBitmap tex3, float[] matrix)
    {
        super(parent, matrix);

        content = new ArrayList<Content>();
        content.add(null);
        content.add(null);
        content.add(null);
        content.add(null);
        
        
        // The last column holds z offsets, 0.1, 1 and 0.5, that stack the slot images along z;
        // normal and disabled share the same one.
        float geometryPressed[] = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0.0f, 0.0f, 0.1f, 1};		// slightly above normal
        float geometryReleased[] = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0, 0, 1, 1};				// completely obscures normal
        float geometryActive[] = new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0, 0, 0.5f, 1};			// just between

        if (tex1 != null)
        {
            content.set(1, new ImageContent(this, tex1, geometryPressed));
            // The index given with each listener comes back as list_idx in onEvent, where it is
            // only compared with TEST_TAG.
            content.get(1).addUIEventListener(this, 0);
        } 
        else
            content.set(1, null);
        
        if (tex2 != null)
        {
            content.set(2, new ImageContent(this, tex2, geometryActive));
            content.get(2).addUIEventListener(this, 2);
        } 
        else
            content.set(2, null);
        
        if (tex3 != null)
        {
            content.set(3, new ImageContent(this, tex3, geometryReleased));
            content.get(3).addUIEventListener(this, 3);
        } 
        else
            content.set(3, null);
        
        // Slot 0 is filled last and unconditionally, so the normal slot is never empty.
        content.set(0, new ImageContent(this, tex0, geometryReleased));
        content.get(0).addUIEventListener(this, 0);


        // set current state (and all 'passive elements') accordingly
        
        state = BUTTON_NORMAL;
        lastState = BUTTON_NORMAL;
        
        // Shows slot 0, the normal state, and hides the other filled slots; slot 0 is never null,
        // so the unguarded first branch is reached only for a filled slot.
        for (int i = 0; i < content.size(); i++)
        	if (i == state)
        		content.get(i).setVisible(true);
        	else if  (content.get(i) != null)
        		content.get(i).setVisible(false);
    }
    
    /**
     * Passes the list through each filled slot's getContent, which may create it when null,
     * collecting the leaf contents; hidden images are included as well.
     */
    @Override
    public List<Content> getContent(List<Content> content)
    {
        for (int i=0; i < 4; i++)
            if (this.content.get(i) != null)
                content = this.content.get(i).getContent(content);
        return content;
    }
    
    /**
     * Shows only the slot matching state; if that slot is empty, as when disabled with no disabled
     * image, every filled slot ends up hidden.
     */
    public void updateButtonState()
    {
        for (int i=0; i<content.size(); i++)
            if (i == state && content.get(i) != null)
                content.get(i).setVisible(true);
            else if  (content.get(i) != null)
                content.get(i).setVisible(false);
    }
    
    
    /**
     * Ignored while disabled or already pressed, and on buttons without a pressed image; otherwise
     * records the previous state, shows the pressed image and publishes BUTTON_WAS_PRESSED.
     */
    public void press()
    {
    	if (state == BUTTON_DISABLED || state == BUTTON_PRESSED)
    		return;
    	
    	if (content.get(BUTTON_PRESSED) != null)
    	{
	    	lastState = state;
	    	state = BUTTON_PRESSED;
	    	updateButtonState();
	    	publishNewEvent(BUTTON_WAS_PRESSED);
    	}
    }
    
    /**
     * With an active image the button toggles: normal, or pressed from normal, becomes active with
     * BUTTON_WAS_ACTIVATED; active, or pressed from active, becomes normal with
     * BUTTON_WAS_CLICKED. E.g. BLANK: press (normal to pressed, last normal), release gives
     * active; press (last active), release gives normal. Without an active image only active or
     * pressed returns to normal. A disabled button is never changed here.
     */
    public void release()
    {
    	if (content.get(BUTTON_ACTIVE) != null)
    	{	
    		if ((state == BUTTON_PRESSED && lastState == BUTTON_NORMAL) || state == BUTTON_NORMAL)
   			{
	    		lastState = state;
		    	state = BUTTON_ACTIVE;
		    	updateButtonState();
		    	publishNewEvent(BUTTON_WAS_ACTIVATED);
   			} 
   			else if (state == BUTTON_ACTIVE || state == BUTTON_PRESSED)
   	    	{
		    	lastState = state;
		    	state = BUTTON_NORMAL;
		    	updateButtonState();
		    	publishNewEvent(BUTTON_WAS_CLICKED);
   	    	}
   			
    	}
    	else if (state == BUTTON_ACTIVE || state == BUTTON_PRESSED)
    	{
	    	lastState = state;
	    	state = BUTTON_NORMAL;
	    	updateButtonState();
	    	publishNewEvent(BUTTON_WAS_CLICKED);
    	}
    }
    
    /**
     * Sets the active state from code without publishing an event; true acts only when an active
     * image exists and the button is not already active, while false goes to normal from any
     * state, disabled included, storing the old state in lastState.
     */
    public void activate(boolean flag) 
    {
    	if (flag)
    	{	 
    		if (content.get(BUTTON_ACTIVE) != null && state != BUTTON_ACTIVE)
    		{
		    	lastState = state;
		    	state = BUTTON_ACTIVE;
		    	updateButtonState();
    		}
    	}
    	else
    	{
	    	lastState = state;
	    	state = BUTTON_NORMAL;
	    	updateButtonState();
    	}
    }
    
    /**
     * The test reads as (state == BUTTON_DISABLED) == flag, so a call that would not change
     * disabled-ness returns at once.
     */
    public void disable(boolean flag)
    {
    	if (state == BUTTON_DISABLED == flag)
    		return;
    	
    	// The current image is hidden only when a disabled image will replace it or the button is
    	// pressed; otherwise, without a disabled image, the current image stays shown.
    	boolean wasPressed = state == BUTTON_PRESSED ;
    	if (content.get(BUTTON_DISABLED) != null || wasPressed)
    		content.get(state).setVisible(false);
    	
    	
    	if (flag)
    	{
    		// Disabling while pressed keeps in lastState the state from before the press, so
    		// enabling returns there rather than to pressed.
    		if (!wasPressed)
    			lastState = state;
    		state = BUTTON_DISABLED;
    	}
    	else
    	{
    		state = lastState;
    	}
    	
    	// Visibility is refreshed under the same condition as the hiding above.
    	if (content.get(BUTTON_DISABLED) != null)
    		updateButtonState();
    	else if (wasPressed)
    		updateButtonState();
    }
    
    /**
     * Removes and reads the head of the list, so successive calls consume values in the order
     * getState appended them. 0 refreshes visibility, 1 and -1 show or hide the element, and any
     * other value is a packed state from getState, whose sign gives visibility.
     */
    @Override
    public void setState(List<Long> newState)
    {
    	long thisNewState = newState.remove(0);
    	if (thisNewState == 0)
    		updateVisible();
    	else if (thisNewState == 1)
			setVisible(true);
    	else if (thisNewState == -1)
    		setVisible(false);
    	else
    	{
    		// Example: lastState 1 and state 2 pack to 2^32 + 4 = 4294967300; the high word gives
    		// 1, 4294967300 - 2^32 = 4, minus 2 is 2. For -4294967300, abs gives the same high
    		// word, and -4294967300 - 2^32 = -8589934596, whose abs cast to int keeps the low 32
    		// bits, 4, so state is again 2.
    		lastState = (int)(Math.abs(thisNewState)>>>32);
    		this.state = (int)Math.abs(thisNewState - (((long)lastState)<<32));
    		this.state -= 2;
    		setVisible(thisNewState > 0);
    	}
    }
    
    @Override
    public List<Long> getState(List<Long> states)
    {
    	if (states == null)
    		states = new ArrayList<Long>();
    	
    	// Packs lastState into the high 32 bits and state + 2 into the low bits; the + 2 keeps the
    	// smallest value, both normal, at 2, clear of the 0, 1 and -1 commands that setState
    	// reserves. An invisible button stores the negated value.
    	long thisState = (((long)lastState)<<32) + this.state + 2;
    	
    	if (!isVisible())
    		thisState *= -1;

    	states.add(thisState);
    	
    	return states;
    }
    
    
    /**
     * Re-applies the current state's slot visibility.
     */
    @Override
    public void updateVisible()
    {
        updateButtonState();
    }

    
    /**
     * Press and release events from the slot images are consumed here, returning true, and call
     * press() or release() unless tagged TEST_TAG, in which case the state is left alone. Other
     * events are forwarded, with test-tagged ones going through publishNewTestEvent.
     */
    @Override
    public boolean onEvent(int list_idx, String event)
    {
        if (event.equals(Content.IS_PRESSED))
        {
            if (list_idx != TEST_TAG)
                press();
            return true;
        }
        else if (event.equals(Content.IS_RELEASED))
        {
            if (list_idx != TEST_TAG)
                release();
            return true;
        }
        else if (list_idx != TEST_TAG)
            return publishNewEvent(event);
        else
            return publishNewTestEvent(event);
    }

    
    /**
     * Passes a geometry update on to each filled slot.
     */
    @Override
    public void updateGeometry()
    {
        for (int i=0; i<content.size(); i++)
            if (content.get(i) != null)
                content.get(i).updateGeometry();
    }
    
}
