/*
 * A GLSurfaceView renderer that connects the content manager and the tracker to native rendering
 * code. When the surface is created it starts native rendering, registers a native texture id for
 * each env/content pair with the content manager's surface textures, links the activity and loads
 * all contents. onSurfaceChanged stores the screen size and passes it to the native side. Each
 * frame pushes changed texture matrices, reapplies the size when isDirty is set, renders, and
 * checks tracking. onEvent turns UI element tags into env/content pairs and forwards visibility,
 * geometry and data changes to the native side or the activity.
 */
package uk.ac.alnerio.daro.plugin.renderer;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import uk.ac.alnerio.daro.core.data.DAROContentManager;
import uk.ac.alnerio.daro.core.manifest.Content;
import uk.ac.alnerio.daro.core.manifest.UIElement;
import uk.ac.alnerio.daro.plugin.gui.PluginActivity;
import uk.ac.alnerio.daro.plugin.tracker.Tracker;

public class PluginRenderer implements GLSurfaceView.Renderer, UIElement.UIEventListener
{
	/**
	 * While false, onDrawFrame returns at once, so nothing is rendered and no surface texture
	 * updates are consumed.
	 */
	public boolean mIsActive = false;
	private float[][][] mTexCoordTransformationMatrix = null;
	/**
	 * Set by both requestLoad variants and cleared after each full content load in the surface
	 * callbacks.
	 */
	private boolean mLoadRequested = false;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	/**
	 * When true, the next frame calls updateRendering with the stored screen size before it
	 * renders.
	 */
	public boolean isDirty = true;
	private Tracker tracker=null;
	public PluginActivity mActivity ;
	private DAROContentManager cm = null;
	
	//Java --------------------
	public PluginRenderer(DAROContentManager cm, Tracker tracker)
	{
	    //get the content manager
	    this.cm=cm;
		this.tracker=tracker;
		mLoadRequested = false;
	}
	/**
	 * Unlinks the activity from the content manager and drops the references; onEvent checks for
	 * the missing manager and returns early after this.
	 */
	public void onDestroy()
	{
	    cm.setLinkActivity(null);
	    cm=null;
	    mActivity = null;
	    tracker=null;
	    
	}
	@Override
    protected void finalize() throws Throwable {
	    Log.v("PluginRenderer", "finalize()");
        super.finalize();
    }
	public void requestLoad(int content)
	{
		mLoadRequested = true;
	}
	public void requestLoad()
	{
		mLoadRequested = true;
	}
	/**
	 * HONEYCOMB is API level 11.
	 */
	public static boolean hasOESSupport()
	{
		// OES is supported from API Level 11 onwards
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			return true;
		} else
		{
			return false;
		}
	}
	//Native -----------------
	public native void initRendering(boolean oesSupported);
	public native void updateRendering(int lens_width, int lens_height);
	public native int getTextureID(int env,int content);
	public native void setHighlighting(String regexp, float[] color, int[] index);
	public native void clearHighlighting();
	public native void setSurfaceDimensions(int env, int content, float width, float height, float[] texCoordMatrix);
	private native void setContentVisibility(int env, int content, boolean visible);
	private native void setContentGeometry(int env, int content, float[] matrix);
	public native boolean isTracking(int env, int content);
    public native void createGLTextureNative(Texture texture); 
    public native void collectTextureGarbage();
    public void createGLTexture(Texture texture)
    {
        createGLTextureNative(texture);
    }
    
    public native void renderFrame();
	
	@Override
	//Renderthread ------------------
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Call native function to initialize rendering:
		Log.d("PosterRenderer", "GLRenderer::onSurfaceCreated");
		// Native rendering is initialized before texture ids are requested below, since
		// getTextureID is a native call as well.
		initRendering(PluginRenderer.hasOESSupport());
		if(tracker!=null)
		    tracker.onSurfaceCreated();
		//after creation of the surface, we need to load all previous textures
		for(int env=0; env < cm.getEnvCount(); env++)
        {
		    for(int i=0; i< cm.getContentCount(env); i++)
		    {
		        //set up the texture id so that it can be registered with the surface texture
		        cm.setupSurfaceTexture(env, i, getTextureID(env, i));
		    }
        }
        // mActivity must be assigned before the surface is created, because it is handed to the
        // content manager here, before contents load.
        cm.setLinkActivity(mActivity);
        cm.loadAllContents();
		mLoadRequested = false;
        isDirty = true;
        
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d("PosterRenderer", "GLRenderer::onSurfaceChanged");
		if(tracker!=null)
		    tracker.onSurfaceChanged(gl,width,height);
		
	    mScreenWidth = width;
	    mScreenHeight = height;
	    updateRendering(width, height);
	    // Cleared because updateRendering has just run with the new size, so the next frame does
	    // not repeat it.
	    isDirty = false;
	    cm.loadAllContents();
	    mLoadRequested = false;
	}

	//Renderthread2 --------------
	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (!mIsActive)
		{
			return;
		}
		for(int env=0; env < cm.getEnvCount(); env++)
        {
            for(int i=0; i< cm.getContentCount(env); i++)
            {
                //check if there was an update to the texture
                int size[]=new int[2];
                float[] texCoordMatrix = new float[16];
                if(cm.updateSurfaceTexture(env, i, texCoordMatrix, size))
                {
                    //update texture coordinate matrix
                    setSurfaceDimensions(env, i, size[0], size[1], texCoordMatrix);
                }
            }
        }
		if (isDirty)
		{
			updateRendering(mScreenWidth, mScreenHeight);
			isDirty = false;
		}
		renderFrame();
	    //check if server is still tracking any content and notify activity
        cm.checkTrackedStatus();
    }
	
	@Override
    public boolean onEvent(int tag, String message)
    {
        if(cm==null)
        {
            Log.w("PluginRenderer", "We seem to be a little bit late here. The content manager is (already) gone. Nothing to do");
            return true;
        }
        //convert tag to env,content
        int[] iE=cm.convertContentTag(tag);
        Log.d("PosterRenderer", "onEvent of "+tag+" ("+iE[0]+":"+iE[1]+") message: "+message);
        // Visibility and move events return true, and so does the case where the manager is gone;
        // data changes and unrecognized messages fall through to return false.
        if(message.equals(Content.VISIBILITY_CHANGED))
        {
            Log.i("PosterRenderer", "visibility of "+tag+" changed to "+cm.isVisible(iE[0], iE[1]));
            setContentVisibility(iE[0], iE[1], cm.isVisible(iE[0], iE[1]));
            return true;
        }
        else if(message.equals(Content.DATA_CHANGED))
        {
            //update gui
            Log.i("PosterRenderer","update content");
            mActivity.updateContent(cm,iE[0],iE[1]);
        }
        else if (message.equals(Content.IS_MOVED))
        {
            float[] geometry=cm.getContentGeometry(iE[0], iE[1]);
            String geometryStr="";
            // Builds a log string from the 16 values of the content's 4x4 geometry matrix.
            for(int i=0;i<16;i++)
            {
                geometryStr+=geometry[i]+"|";
            }
            Log.i("PosterRenderer", "geometry of ("+iE[0]+":"+iE[1]+") changed to "+geometryStr);
            setContentGeometry(iE[0], iE[1], cm.getContentGeometry(iE[0], iE[1]));
            // When the activity has a fakeTracker, it gets the same geometry as the native side.
            if(mActivity.fakeTracker!=null)
                mActivity.fakeTracker.setEnvContent(iE[0], iE[1], cm.getContentGeometry(iE[0], iE[1]));
            return true;
        }
        return false;
    }
}
