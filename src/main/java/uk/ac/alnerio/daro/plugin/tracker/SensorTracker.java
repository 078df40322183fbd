/*
 * Base for trackers driven by device sensors, owning a native tracker handle made in the
 * constructor and destroyed in finalize. Initialization is tracked by the SensorManager reference
 * rather than a flag, and loading only checks that the manifest names GPS or compass target data.
 * Subclasses supply requiresAlpha, setFocusMode and the surface callbacks.
 */
package uk.ac.alnerio.daro.plugin.tracker;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.util.Log;

import uk.ac.alnerio.daro.core.data.DAROContentManager;
import uk.ac.alnerio.daro.core.manifest.TrackerInfo;

public abstract class SensorTracker implements Tracker {
   
	private static native long createNativeTracker();
	private native void destroy();
		
	protected native int loadNative(DAROContentManager manager, String[] trackerTarget);
	protected native void unloadNative();
	private native int initNative(float nearClip, float farClip);
	private native void deinitNative();

	@Override
	public native float[] getEnvView(int index);
	@Override
	public native float[] getProjectionMatrix();
	@Override
	public native boolean isEnvTracked(int index);
	
	/**
	 * Zero after finalize has destroyed the native tracker.
	 */
	public long trackerPtr = 0;	
	private TrackerInfo trackerInfo = null;

    private SensorManager sensorManager = null;
    private LocationManager locationManager = null;
    protected float[] location;
    protected float[] cam_orientation;
    GeomagneticField geoField = null;

	private Activity mActivity;
	
	public SensorTracker(TrackerInfo ti, Activity parent) {
	
		trackerInfo = ti;
		trackerPtr = createNativeTracker();
		mActivity = parent;
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
		trackerPtr = 0;
		super.finalize();
	}
	

	@Override
	public boolean init() {	
        Log.d("SensorTracker","init");

		// Clip planes are near 1 and far 10000; the sensor service is looked up only when the
		// native init returns a positive value.
		if (initNative(1.0F, 10000.0F)>0) {
			sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
			return true;
		} return false;
	}
	
	@Override
	public void deinit() {
		// Dropping the manager first makes isInitialized false before the native teardown.
		sensorManager = null;
		deinitNative();
	}
	
	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
	}
	
	
	@Override
	public boolean isInitialized() {
		// sensorManager is set by a successful init() and dropped by deinit().
		if (sensorManager != null) {
			return true;
		}
		return false;
	}

	@Override
	public long getNativeTracker() {
		return trackerPtr;
	}


	@Override
	public boolean load(DAROContentManager cm) {
        Log.d("SensorTracker","load");

        String[] trackerPathsGPS = trackerInfo.getDataFile("gps_target");
        String[] trackerPathsCompass = trackerInfo.getDataFile("compass_target");

        // Succeeds when either data file list exists; loadNative is not called here, so nothing is
        // loaded natively.
        if (trackerPathsGPS==null && trackerPathsCompass==null) {
			return false;
		}

        return true;
	}

	@Override
	public void unload() {
        Log.d("SensorTracker","unload");
		
	}



}
