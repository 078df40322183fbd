package cameratracker;

import javax.microedition.khronos.opengles.GL10;

import uk.ac.alnerio.daro.core.data.DAROContentManager;
import uk.ac.alnerio.daro.plugin.tracker.Tracker;

/**
 * Stand-in for a camera tracker (the camera is a device), as a plugin subclass of PluginActivity
 * hands it in: it initialises and loads at once, tracks the environment with index 1 at a fixed
 * view, and keeps the focus mode it was given.
 */
public class CameraTracker implements Tracker {
	public int focusMode = -1;
	public void onSurfaceCreated() {}
	public void onSurfaceChanged(GL10 gl, int width, int height) {}
	public boolean init() { return true; }
	public void deinit() {}
	public void onResume() {}
	public void onPause() {}
	public boolean load(DAROContentManager cm) { return true; }
	public void unload() {}
	public boolean requiresAlpha() { return true; }
	public boolean isInitialized() { return true; }
	public float[] getEnvView(int env) { return new float[] {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,-500,1, 1}; }
	public boolean isEnvTracked(int env) { return env == 1; }
	public float[] getProjectionMatrix() { return new float[16]; }
	public long getNativeTracker() { return 0xCA3; }
	public boolean setFocusMode(int mode) { focusMode = mode; return true; }
}
