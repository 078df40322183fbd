/*
 * Wraps a native tracker whose handle is made in the constructor and destroyed in finalize; init
 * passes it clip planes and load passes it the content manager. It also resolves manifest targets
 * from TrackerInfo into textures and models, keeping the last ones in buffers until releaseBuffers
 * drops them. Lookups through the content manager work only between load() and unload(). Pose and
 * view methods are native, while the lifecycle and surface callbacks do nothing and setFocusMode
 * just returns true.
 */
package uk.ac.alnerio.daro.plugin.tracker;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.net.URI;

import javax.microedition.khronos.opengles.GL10;

import uk.ac.alnerio.daro.core.data.DAROContentManager;
import uk.ac.alnerio.daro.core.manifest.Model;
import uk.ac.alnerio.daro.core.manifest.TrackerInfo;
import uk.ac.alnerio.daro.plugin.renderer.Texture;

public class FakeTracker implements Tracker {

	private static final int UNKNOWN_TARGET = -1;
	private static final int IMAGE_TARGET = 0;
	private static final int TARGET_3D = 2;
   
	/**
	 * Returns the address of a new native tracker, kept in trackerPtr for getNativeTracker.
	 */
	private static native long createNativeTracker();
	private native void destroy();
	
	private native int loadNative(DAROContentManager manager);
	private native void unloadNative();
	private native int initNative(float nearClip, float farClip, float horizontal_offset, boolean scaleImage);
	private native void deinitNative();
	private native void collectTextureGarbage();	

	// Higher level methods	
	public native void setEnvView(int focus, float[] posizione, float[] rotazione);
	public native void setEnvView(int focus, float[] posizione, float[] rotazione, float scale);
	@Override
	public native float[] getEnvView(int index);
	@Override
	public native boolean isEnvTracked(int index);
	public native float[] rotateEnvView(int index, float x, float y, float z, double angle);
	public native void moveEnvView(int index, float x, float y);
	public native float zoomEnvView(int index, double ratio);
	public native void resetEnvView(int index);

	@Override
	public native float[] getProjectionMatrix();

	public native void updateTarget(int i, int j);
	public native int getActiveEnv();
	public native void setActiveEnv(int env);
	public native void setEnvContent(int env, int type, float[] imageBox);
	
	/**
	 * Zero after finalize has destroyed the native tracker.
	 */
	public long trackerPtr = 0;	
	private TrackerInfo trackerInfo = null;
	private boolean isTInitialized = false;
	private DAROContentManager cm = null;

    private Handler mainHandler = null;
	
	public FakeTracker(TrackerInfo ti, Activity parent) {
	
		// A null TrackerInfo is refused at once, since every target lookup reads it.
		if (ti==null) {throw new RuntimeException("No trackerInfo passed");}
		trackerInfo = ti;
		
		trackerPtr = createNativeTracker();
		
		cm = null;
        isTInitialized = false;
        mainHandler = new Handler(parent.getMainLooper());
	}

	@Override
	protected void finalize() throws Throwable {
		Log.v("FakeTracker", "finalize()");
		destroy();
		// Cleared so getNativeTracker no longer hands out the destroyed address.
		trackerPtr = 0;
		super.finalize();
	}
	
	@Override
	public boolean init() {
		// Arguments bind in declared order: nearClip=1, farClip=10000, horizontal_offset=50.
		// scaleImage is true only on API level 11 and above. Only a positive result counts as
		// initialized.
		isTInitialized = (initNative(1.0F, 10000.0F, 50.0F, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) > 0);
		return isTInitialized;
	}
	
	@Override
	public void deinit() {
		// Cleared before the native teardown, so isInitialized already reports false while it
		// runs.
		isTInitialized = false;
		deinitNative();
	}
	
	@Override
	public void onResume() {}

	@Override
	public void onPause() {}
	
	
	private Texture textureBuffer = null;
	private Model modelBuffer = null;
	public void releaseBuffers() {
		textureBuffer = null;
		modelBuffer = null;
	}
	
	/**
	 * Maps the manifest type string: "image" gives 0, "model" gives 2, and null or any other
	 * string gives -1.
	 */
	public int getTargetType(String name) {
		String t = trackerInfo.getTargetType(name);
		if (t == null) {return UNKNOWN_TARGET;}
		if (t.equals("image")) {return IMAGE_TARGET;}
		else if (t.equals("model")) {return TARGET_3D;}
		else {return UNKNOWN_TARGET;}
	}
	
	public Texture getTargetTexture(String name) {
        Log.d("DAROContentManager","getTargetTexture(" + name + ")");
		String[] target = new String[]{trackerInfo.getTargetFile(name),trackerInfo.getTargetType(name)};
		// Null when the target has no file or no type in the manifest.
		if (target[0]==null || target[1]==null) {return null;}
		if (!target[1].equals("image")) {Log.w("DAROContentManager","trackertarget not of required type 'image':" + target[1]); return null;}

		File textureFile = new File(target[0]);

            // Overwrites textureBuffer, so only the latest texture stays referenced here.
            textureBuffer = Texture.loadTextureFromAsset(textureFile.getAbsolutePath(),"");
		return textureBuffer;
	}	
	
	public Texture getTargetTextureFromFile(String imgPath) {

		File textureFile = null;

		// Uri.encode percent-encodes the whole path first, so characters URI.create would reject,
		// such as spaces, are accepted.
		URI imgUri = URI.create(Uri.encode(imgPath));
		
		// cm is set by load() and cleared by unload(), so this must be called between the two.
		textureFile = cm.getCacheManager().getFile(imgUri, -1);
		// no file from the provider, no texture
		if (textureFile == null) {return null;}
		
		textureBuffer = Texture.loadTextureFromAsset(textureFile.getAbsolutePath(),"");
		
		return textureBuffer;
	}

	public Model getTargetModel(String name) {
		String[] target = new String[]{trackerInfo.getTargetFile(name),trackerInfo.getTargetType(name)};
		if (target[0]==null || target[1]==null) {return null;}
		// Only "model" targets are built here; image targets go through getTargetTexture.
		if (!target[1].equals("model")) { return null;}

		File modelFile = null;
		URI modelUri = URI.create(target[0]);
		modelFile = cm.getCacheManager().getFile(modelUri, -1);

        // folder of the model file, used to resolve relative resources
        String baseFolder = "";
        if (modelUri.getPath()!=null && modelUri.getPath().length()>0) {
            // For the path "models/car/car.obj" the last slash is at index 10, giving
            // "models/car"; a path with no slash keeps "".
            int i = modelUri.getPath().lastIndexOf("/");
            if (i!=-1) {baseFolder = modelUri.getPath().substring(0, i);}
        }

		// The sixteen values form the 4x4 identity matrix, so the model is placed without any
		// transform.
		modelBuffer = new Model(null,modelFile.getAbsolutePath(),baseFolder,new float[]{1,0,0,0,  0,1,0,0,  0,0,1,0,  0,0,0,1},true);
		return modelBuffer;
	}
	
	@Override
	public boolean requiresAlpha() {
		return false;
	}

	@Override
	public boolean isInitialized() {
		return (isTInitialized );
	}

	@Override
	public long getNativeTracker() {
		return trackerPtr;
	}

	@Override
	public boolean load(DAROContentManager cm) {
		this.cm = cm;
		// Only a negative native result counts as failure; cm stays set even then.
		if (loadNative(cm)<0) {
			return false;
		}
		
		return true;
	}

	@Override
	public void unload() {
		unloadNative();
		
		// Native unload runs first, then native texture garbage is collected, and only then is cm
		// dropped.
		collectTextureGarbage();
		cm = null;		
	}

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width,int height) {

    }

    @Override
    public boolean setFocusMode(int mode) {
        return true;
    }
}
