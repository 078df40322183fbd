package uk.ac.alnerio.daro.plugin.tracker;

import javax.microedition.khronos.opengles.GL10;

import uk.ac.alnerio.daro.core.data.DAROContentManager;

public interface Tracker {

    /**
     * Init status code for a device that cannot run the tracker.
     */
    static final int INIT_DEVICE_NOT_SUPPORTED = -2;


    /**
     * Values accepted by setFocusMode().
     */
    static final int FOCUS_MODE_NORMAL = 0;
    static final int FOCUS_MODE_CONTINUOUS_AUTO = 1;

    void onSurfaceCreated();
    void onSurfaceChanged(GL10 gl, int width,int height);

    /**
     * Returns true only if initialization succeeded.
     */
    boolean init();

	void deinit();


	void onResume();

	void onPause();

	boolean load(DAROContentManager cm);

	void unload();


	// ----------------------- Tracker -----------------------

	boolean requiresAlpha();


	// query methods
	boolean isInitialized();

    /**
     * Returns the Modelview matrix for the supplied focus number, so that the corresponding 3D model can be rendered accordingly.
     */
	float[] getEnvView(int environmentId);

    /**
     * indicates whether the view is tracked or not.
     */
    public boolean isEnvTracked(int environmentId);
    float[] getProjectionMatrix();


	/**
	 * Handle of the native tracker instance behind this object.
	 */
	long getNativeTracker();

    /**
     * modes: FOCUS_MODE_NORMAL, FOCUS_MODE_CONTINUOUS_AUTO
     */
    boolean setFocusMode(int mode);
	
}
